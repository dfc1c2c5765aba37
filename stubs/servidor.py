"""Stand-in for the server of the app "Cobros móvil".

The app talks to its maker's server, which can't be had; this small server does the same work
against SQLite so that the app can be run and tested. It serves the paths of
app/AppConfig.java.

Run:  python3 stubs/servidor.py [port] [dbfile]
      listens on 127.0.0.1:port (default 8080); the data lives in memory unless dbfile is given.
It starts with one route ("Ruta Centro", id 1) and one collector: usuario "cobrador", clave "1234".
Every request needs the header Autorizacion (AppConfig.Autorizacion). Every reply is a JSON object:
{"estado": 1, "datos": ...} on success, otherwise {"estado": N, "mensaje": "..."}.
Amounts are kept in cents (whole numbers) and sent back as numbers.
"""
import calendar
import datetime
import json
import sqlite3
import sys
import threading
from http.server import BaseHTTPRequestHandler, ThreadingHTTPServer

AUTORIZACION = 'cobros-movil-2017'  # AppConfig.Autorizacion

ESQUEMA = """
CREATE TABLE IF NOT EXISTS ruta(id INTEGER PRIMARY KEY, nombre TEXT, t_interes INTEGER,
    t_maximo INTEGER, int_activo INTEGER);
CREATE TABLE IF NOT EXISTS usuario(id INTEGER PRIMARY KEY, nombre TEXT, usuario TEXT, clave TEXT,
    id_ruta INTEGER);
CREATE TABLE IF NOT EXISTS cliente(id INTEGER PRIMARY KEY, nombre TEXT, identificacion TEXT,
    direccion TEXT, telefono TEXT, id_ruta INTEGER);
CREATE TABLE IF NOT EXISTS prestamo(id INTEGER PRIMARY KEY, id_cliente INTEGER, id_ruta INTEGER,
    id_usuario INTEGER, posicion INTEGER DEFAULT 0, tipo_prestamo TEXT, dias_prestamo TEXT,
    inicio_cobro TEXT, valor_prestamo INTEGER, tasa_interes TEXT, valor_interes INTEGER,
    valor_total INTEGER, saldo INTEGER, num_cuotas INTEGER, valor_cuota INTEGER, fecha_registro TEXT);
CREATE TABLE IF NOT EXISTS cuota(id INTEGER PRIMARY KEY, id_prestamo INTEGER, num INTEGER,
    valor INTEGER, pagado INTEGER DEFAULT 0, vence TEXT);
CREATE TABLE IF NOT EXISTS pago(id INTEGER PRIMARY KEY AUTOINCREMENT, id_prestamo INTEGER, num_cuota INTEGER,
    valor INTEGER, fecha_pago TEXT, id_usuario INTEGER);
-- what each payment put into each installment, so that deleting it restores them exactly
CREATE TABLE IF NOT EXISTS aplicado(id_pago INTEGER, id_cuota INTEGER, valor INTEGER);
CREATE TABLE IF NOT EXISTS comentario(id INTEGER PRIMARY KEY, id_prestamo INTEGER, num_cuota INTEGER,
    descripcion TEXT, fecha_registro TEXT, id_usuario INTEGER);
-- tipo 'gasto' or 'retiro'
CREATE TABLE IF NOT EXISTS movimiento(id INTEGER PRIMARY KEY, tipo TEXT, fecha TEXT, valor INTEGER,
    concepto TEXT, id_usuario INTEGER);
INSERT OR IGNORE INTO ruta VALUES (1, 'Ruta Centro', 20, 1000000, 0);
INSERT OR IGNORE INTO usuario VALUES (1, 'Carlos Cobrador', 'cobrador', '1234', 1);
"""

# Columns holding amounts in cents; they are sent back as numbers.
MONTOS = {'valor_total', 'saldo_prestamo', 'valor_prestamo', 'valor_pago', 'total_cuota', 'saldo',
          'valor'}

db = None
candado = threading.Lock()


class Error(Exception):
    def __init__(self, estado, mensaje):
        super().__init__(mensaje)
        self.estado, self.mensaje = estado, mensaje


def centavos(v):
    return round(float(v) * 100)


def monto(c):
    return c // 100 if c % 100 == 0 else c / 100


def hoy():
    return datetime.date.today().isoformat()


def ahora():
    return datetime.datetime.now().strftime('%Y-%m-%d %H:%M:%S')


def fecha_de_hoy(d, campo):
    """The posted date (or now, if none was posted); estado 19 when it is not today."""
    f = str(d.get(campo) or ahora())
    if f[:10] != hoy():
        raise Error(19, 'Fecha incorrecta')
    return f


def dias_desde(fecha):
    return (datetime.date.today() - datetime.date.fromisoformat(fecha)).days


def filas(sql, *args):
    return [{k: monto(r[k]) if k in MONTOS and r[k] is not None else r[k] for k in r.keys()}
            for r in db.execute(sql, args)]


def valor(sql, *args):
    return db.execute(sql, args).fetchone()[0]


def ruta_de(id_usuario):
    return valor('SELECT id_ruta FROM usuario WHERE id=?', int(id_usuario))


# --- loans ---------------------------------------------------------------------------------------

def mas_meses(f, k):
    a, m = divmod(f.month - 1 + k, 12)
    a, m = f.year + a, m + 1
    return datetime.date(a, m, min(f.day, calendar.monthrange(a, m)[1]))


def fechas_cuotas(inicio, tipo, dias, n):
    """Due dates of n installments from inicio; dias holds seven '1'/'0' flags, Monday..Sunday."""
    if tipo == 'Mensual':
        return [mas_meses(inicio, k) for k in range(n)]
    if tipo in ('Semanal', 'Quincenal'):
        paso = 7 if tipo == 'Semanal' else 15
        return [inicio + datetime.timedelta(days=paso * k) for k in range(n)]
    vale = {'Lunes a Viernes': lambda w: w < 5, 'Lunes a Sabado': lambda w: w < 6,
            'Lunes a Domingo': lambda w: True, 'Dominical': lambda w: w == 6,
            'Personalizado': lambda w: dias[w:w + 1] == '1'}[tipo]
    res, f = [], inicio
    while len(res) < n:
        if vale(f.weekday()):
            res.append(f)
        f += datetime.timedelta(days=1)
    return res


def ordenar(id_ruta, id_prestamo=None, posicion=0):
    """Numbers the route's active loans 1..n in their order; id_prestamo, if given, takes place
    `posicion` and the loans from there on move down one (0 or beyond the end: the end)."""
    ids = [r[0] for r in db.execute(
        'SELECT id FROM prestamo WHERE id_ruta=? AND saldo>0 AND id IS NOT ? ORDER BY posicion, id',
        (id_ruta, id_prestamo))]
    if id_prestamo is not None:
        ids.insert(posicion - 1 if 1 <= posicion <= len(ids) else len(ids), id_prestamo)
    db.executemany('UPDATE prestamo SET posicion=? WHERE id=?', [(i, x) for i, x in enumerate(ids, 1)])


def nuevo_prestamo(d, id_cliente=None):
    fecha_de_hoy(d, 'fecha_hora')
    id_ruta, tipo = int(d['id_ruta']), d['tipo_prestamo']
    dias = str(d.get('dias_prestamo', '')).replace(',', '')
    if tipo == 'Personalizado' and '1' not in dias:
        raise Error(2, 'Seleccione un dia para su prestamo personalizado')
    if id_cliente is None:
        id_cliente = db.execute(
            'INSERT INTO cliente(nombre, identificacion, direccion, telefono, id_ruta) VALUES (?,?,?,?,?)',
            (d['nombre'], d['identificacion'], d['direccion'], d['telefono'], id_ruta)).lastrowid
    n, total, cuota = int(d['num_cuotas']), centavos(d['valor_total']), centavos(d['valor_cuota'])
    inicio = datetime.date(*map(int, str(d['inicio_cobro']).split(' ')[0].split('-')))
    id_prestamo = db.execute(
        'INSERT INTO prestamo(id_cliente, id_ruta, id_usuario, tipo_prestamo, dias_prestamo, inicio_cobro,'
        ' valor_prestamo, tasa_interes, valor_interes, valor_total, saldo, num_cuotas, valor_cuota,'
        ' fecha_registro) VALUES (?,?,?,?,?,?,?,?,?,?,?,?,?,?)',
        (id_cliente, id_ruta, int(d['id_usuario']), tipo, dias, inicio.isoformat(),
         centavos(d['valor_prestamo']), str(d['tasa_interes']), centavos(d['valor_interes']), total,
         centavos(d.get('saldo_prestamo', d['valor_total'])), n, cuota, ahora())).lastrowid
    # The last installment takes what rounding left over, so the installments add up to the total.
    db.executemany('INSERT INTO cuota(id_prestamo, num, valor, vence) VALUES (?,?,?,?)',
                   [(id_prestamo, i, cuota if i < n else total - cuota * (n - 1), f.isoformat())
                    for i, f in enumerate(fechas_cuotas(inicio, tipo, dias, n), 1)])
    ordenar(id_ruta, id_prestamo, int(d['posicion']))
    return {'id': id_prestamo}


def nuevo_prestamo_ant(d):
    return nuevo_prestamo(d, int(d['id_cliente']))


def cambiar_posicion(d):
    id_prestamo = int(d['id'])
    ordenar(valor('SELECT id_ruta FROM prestamo WHERE id=?', id_prestamo), id_prestamo, int(d['posicion']))
    return {}


# --- payments and comments -----------------------------------------------------------------------

def nuevo_pago(d):
    fecha = fecha_de_hoy(d, 'fecha_hora')
    id_prestamo, num, pago = int(d['id_prestamo']), int(d['num_cuota']), centavos(d['valor_pago'])
    id_ruta, saldo = db.execute('SELECT id_ruta, saldo FROM prestamo WHERE id=?', (id_prestamo,)).fetchone()
    if pago > saldo:
        raise Error(2, 'El pago es mayor al saldo del prestamo')
    id_pago = db.execute(
        'INSERT INTO pago(id_prestamo, num_cuota, valor, fecha_pago, id_usuario) VALUES (?,?,?,?,?)',
        (id_prestamo, num, pago, fecha, int(d['id_usuario']))).lastrowid
    resto = pago
    # installment num first, then the ones after it, then (if anything is left) earlier ones
    for id_cuota, debe in db.execute('SELECT id, valor-pagado FROM cuota WHERE id_prestamo=? AND pagado<valor'
                                     ' ORDER BY num<?, num', (id_prestamo, num)).fetchall():
        parte = min(resto, debe)
        if parte <= 0:
            break
        db.execute('UPDATE cuota SET pagado=pagado+? WHERE id=?', (parte, id_cuota))
        db.execute('INSERT INTO aplicado VALUES (?,?,?)', (id_pago, id_cuota, parte))
        resto -= parte
    db.execute('UPDATE prestamo SET saldo=saldo-? WHERE id=?', (pago, id_prestamo))
    if pago == saldo:  # paid off: it leaves the route's order
        ordenar(id_ruta)
    return {'id': id_pago}


def eliminar_pago(d):
    id_pago = int(d['id'])
    fila = db.execute('SELECT p.valor, p.fecha_pago, l.id, l.id_ruta, l.saldo, l.posicion FROM pago p'
                      ' JOIN prestamo l ON l.id=p.id_prestamo WHERE p.id=?', (id_pago,)).fetchone()
    if fila is None or valor('SELECT MAX(id) FROM pago WHERE id_prestamo=?', fila[2]) != id_pago:
        raise Error(2, 'Solo se puede eliminar el ultimo pago del prestamo')
    pago, fecha, id_prestamo, id_ruta, saldo, posicion = fila
    if fecha[:10] != hoy():
        raise Error(2, 'Solo se pueden eliminar pagos de hoy')
    db.execute('UPDATE cuota SET pagado=pagado-(SELECT valor FROM aplicado WHERE id_pago=? AND id_cuota=cuota.id)'
               ' WHERE id IN (SELECT id_cuota FROM aplicado WHERE id_pago=?)', (id_pago, id_pago))
    db.execute('DELETE FROM aplicado WHERE id_pago=?', (id_pago,))
    db.execute('DELETE FROM pago WHERE id=?', (id_pago,))
    db.execute('UPDATE prestamo SET saldo=saldo+? WHERE id=?', (pago, id_prestamo))
    if saldo == 0:  # active again: back to the place it had
        ordenar(id_ruta, id_prestamo, posicion)
    return {}


def nuevo_comentario(d):
    id_prestamo = int(d['id_prestamo'])
    num = valor('SELECT COALESCE(MIN(CASE WHEN pagado<valor THEN num END), MAX(num)) FROM cuota'
                ' WHERE id_prestamo=?', id_prestamo)
    return {'id': db.execute(
        'INSERT INTO comentario(id_prestamo, num_cuota, descripcion, fecha_registro, id_usuario)'
        ' VALUES (?,?,?,?,?)',
        (id_prestamo, num, d['descripcion'], d.get('fecha_hora') or ahora(), int(d['id_usuario']))).lastrowid}


def eliminar_comentario(d):
    db.execute('DELETE FROM comentario WHERE id=?', (int(d['id']),))
    return {}


# --- the day's money -----------------------------------------------------------------------------

def movimiento(tipo):
    def registrar(d):
        return {'id': db.execute('INSERT INTO movimiento(tipo, fecha, valor, concepto, id_usuario) VALUES (?,?,?,?,?)',
                                 (tipo, d['fecha'], centavos(d['valor']), d['concepto'], int(d['id_usuario']))).lastrowid}
    return registrar


def cobrado(id_ruta, dia):
    return valor('SELECT COALESCE(SUM(p.valor), 0) FROM pago p JOIN prestamo l ON l.id=p.id_prestamo'
                 ' WHERE l.id_ruta=? AND substr(p.fecha_pago, 1, 10)=?', id_ruta, dia)


def debido_cobrar(d):
    dia, id_ruta = fecha_de_hoy(d, 'fecha_dia')[:10], ruta_de(d['id_usuario'])
    debe = valor('SELECT COALESCE(SUM(q.valor-q.pagado), 0) FROM cuota q JOIN prestamo l ON l.id=q.id_prestamo'
                 ' WHERE l.id_ruta=? AND l.saldo>0 AND q.vence<=?', id_ruta, dia)
    return {'total_cobrar': monto(debe), 'cobrado': monto(cobrado(id_ruta, dia))}


def caja(d):
    dia, id_ruta = fecha_de_hoy(d, 'fecha_dia')[:10], ruta_de(d['id_usuario'])
    prestado = valor('SELECT COALESCE(SUM(valor_prestamo), 0) FROM prestamo'
                     ' WHERE id_ruta=? AND substr(fecha_registro, 1, 10)=?', id_ruta, dia)
    gastos, retiros = (valor('SELECT COALESCE(SUM(m.valor), 0) FROM movimiento m JOIN usuario u ON u.id=m.id_usuario'
                             ' WHERE m.tipo=? AND u.id_ruta=? AND substr(m.fecha, 1, 10)=?', t, id_ruta, dia)
                       for t in ('gasto', 'retiro'))
    entra = cobrado(id_ruta, dia)
    return {'cobrado': monto(entra), 'prestado': monto(prestado), 'gastos': monto(gastos),
            'retiros': monto(retiros), 'caja': monto(entra - prestado - gastos - retiros)}


def login(d):
    r = filas('SELECT u.id AS id_usuario, u.nombre, r.id AS id_ruta, r.nombre AS nombre_ruta, r.t_interes,'
              ' r.t_maximo, r.int_activo FROM usuario u JOIN ruta r ON r.id=u.id_ruta'
              ' WHERE u.usuario=? AND u.clave=?', d.get('usuario'), d.get('clave'))
    if not r:
        raise Error(2, 'Usuario o clave incorrectos')
    return r[0]


# --- lists (GET + id) ----------------------------------------------------------------------------

def clientes_ruta(id_ruta):
    res = filas('SELECT l.id, l.id_cliente, c.nombre, l.posicion, c.direccion, c.telefono, l.valor_total,'
                ' l.saldo AS saldo_prestamo, l.tipo_prestamo,'
                ' (SELECT MIN(vence) FROM cuota WHERE id_prestamo=l.id AND pagado<valor) AS vence'
                ' FROM prestamo l JOIN cliente c ON c.id=l.id_cliente WHERE l.id_ruta=? AND l.saldo>0'
                ' ORDER BY l.posicion', id_ruta)
    for r in res:  # days past the due date of the oldest unpaid installment, 0 if not yet due
        vence = r.pop('vence')
        r['dias_atraso'] = max(0, dias_desde(vence)) if vence else 0
    return res


def cobros_hoy(id_ruta):
    # loans with an installment due today that is unpaid, or that a payment of today went into
    return filas('SELECT l.id, c.nombre, l.posicion, c.direccion, c.telefono, l.valor_total,'
                 ' l.saldo AS saldo_prestamo, l.tipo_prestamo FROM prestamo l JOIN cliente c ON c.id=l.id_cliente'
                 ' WHERE l.id_ruta=? AND EXISTS (SELECT 1 FROM cuota q WHERE q.id_prestamo=l.id AND q.vence=?'
                 '  AND (q.pagado<q.valor OR EXISTS (SELECT 1 FROM aplicado a JOIN pago p ON p.id=a.id_pago'
                 '   WHERE a.id_cuota=q.id AND substr(p.fecha_pago, 1, 10)=?)))'
                 ' ORDER BY l.posicion', id_ruta, hoy(), hoy())


def cuotas_cobrar(id_prestamo):
    res = filas('SELECT num AS num_cuota, valor AS total_cuota, valor-pagado AS saldo, vence AS fecha_vencimiento'
                ' FROM cuota WHERE id_prestamo=? ORDER BY num', id_prestamo)
    for r in res:  # mora: days past the due date (negative before it), 0 once paid
        r['estado'] = 'Pagada' if r['saldo'] == 0 else 'Pendiente'
        r['mora'] = 0 if r['saldo'] == 0 else dias_desde(r['fecha_vencimiento'])
    return res


GETS = {
    'cobros_curdate': lambda i: filas('SELECT DISTINCT p.id_prestamo FROM pago p JOIN prestamo l ON l.id=p.id_prestamo'
                                      ' WHERE l.id_ruta=? AND substr(p.fecha_pago, 1, 10)=?', i, hoy()),
    'cobros_hoy': cobros_hoy,
    'clientes_ruta': clientes_ruta,
    'cuotas_cobrar': cuotas_cobrar,
    'saldo_prestamo': lambda i: filas('SELECT saldo AS saldo_prestamo, fecha_registro FROM prestamo WHERE id=?', i),
    'pagos_prestamo': lambda i: filas('SELECT p.id, p.num_cuota, p.valor AS valor_pago, p.fecha_pago, u.nombre'
                                      ' FROM pago p JOIN usuario u ON u.id=p.id_usuario WHERE p.id_prestamo=?'
                                      ' ORDER BY p.id', i),
    'comentarios_prestamo': lambda i: filas('SELECT c.id, c.num_cuota, c.descripcion, c.fecha_registro, u.nombre'
                                            ' FROM comentario c JOIN usuario u ON u.id=c.id_usuario'
                                            ' WHERE c.id_prestamo=? ORDER BY c.id', i),
    'info_prestamo': lambda i: filas('SELECT tipo_prestamo, valor_prestamo, num_cuotas FROM prestamo'
                                     ' WHERE id_cliente=? ORDER BY id DESC', i),
    'clientes_ant': lambda i: filas('SELECT id, nombre, direccion, telefono FROM cliente c WHERE id_ruta=?'
                                    ' AND NOT EXISTS (SELECT 1 FROM prestamo WHERE id_cliente=c.id AND saldo>0)'
                                    ' ORDER BY nombre', i),
    'gastos': lambda i: filas("SELECT concepto, valor, fecha FROM movimiento WHERE tipo='gasto' AND id_usuario=?"
                              " AND substr(fecha, 1, 10)=? ORDER BY id", i, hoy()),
}

POSTS = {
    'login': login, 'nuevo_pago': nuevo_pago, 'eliminar_pago': eliminar_pago,
    'nuevo_comentario': nuevo_comentario, 'eliminar_comentario': eliminar_comentario,
    'nuevo_prestamo': nuevo_prestamo, 'nuevo_prestamo_ant': nuevo_prestamo_ant,
    'cambiar_posicion': cambiar_posicion, 'debido_cobrar': debido_cobrar,
    'reg_retiro': movimiento('retiro'), 'reg_gasto': movimiento('gasto'), 'caja': caja,
}


def atender(metodo, ruta, cuerpo):
    partes = ruta.split('?')[0].strip('/').split('/')
    if metodo == 'GET' and partes == ['tasa_interes']:  # the one route's rate and maximum
        return filas('SELECT t_interes, t_maximo FROM ruta WHERE id=1')[0]
    if metodo == 'GET' and len(partes) == 2 and partes[0] in GETS:
        return GETS[partes[0]](int(partes[1]))
    if metodo == 'POST' and len(partes) == 1 and partes[0] in POSTS:
        return POSTS[partes[0]](json.loads(cuerpo or b'{}'))
    raise Error(0, 'Servicio no encontrado')


class Manejador(BaseHTTPRequestHandler):
    def do_GET(self):
        self.responder('GET', b'')

    def do_POST(self):
        self.responder('POST', self.rfile.read(int(self.headers.get('Content-Length') or 0)))

    def responder(self, metodo, cuerpo):
        try:
            if self.headers.get('Autorizacion') != AUTORIZACION:
                raise Error(0, 'No autorizado')
            with candado, db:
                r = {'estado': 1, 'datos': atender(metodo, self.path, cuerpo)}
        except Error as e:
            r = {'estado': e.estado, 'mensaje': e.mensaje}
        except Exception as e:
            r = {'estado': 0, 'mensaje': 'Error en el servidor: %s' % e}
        texto = json.dumps(r).encode()
        self.send_response(200)
        self.send_header('Content-Type', 'application/json; charset=utf-8')
        self.send_header('Content-Length', str(len(texto)))
        self.end_headers()
        self.wfile.write(texto)

    def log_message(self, formato, *args):
        pass


if __name__ == '__main__':
    puerto = int(sys.argv[1]) if len(sys.argv) > 1 else 8080
    db = sqlite3.connect(sys.argv[2] if len(sys.argv) > 2 else ':memory:', check_same_thread=False)
    db.row_factory = sqlite3.Row
    db.executescript(ESQUEMA)
    print('Servidor de prueba de Cobros movil en http://127.0.0.1:%d/' % puerto, flush=True)
    ThreadingHTTPServer(('127.0.0.1', puerto), Manejador).serve_forever()
