/*
 * Tests the com.solbera.pompygo NuevoPrestamo and NuevoPrestamoAnt screens, reusing the form,
 * confirmation and cuota helpers of NuevoPrestamoTest and NuevoPrestamoAntTest. Before each test,
 * the session's rate and maximum are set to values different from the server's. The confirmed
 * totals and rejections then show which source each screen used. The confirmation string reads
 * amount|total|cuotas|cuota value|first charge date. Cuota values are truncated to whole units.
 */
package com.ixnevan.movil;

import static com.ixnevan.movil.NuevoPrestamoAntTest.prestamoAnterior;
import static com.ixnevan.movil.NuevoPrestamoTest.confirmacion;
import static com.ixnevan.movil.NuevoPrestamoTest.confirmar;
import static com.ixnevan.movil.NuevoPrestamoTest.cuotas;
import static com.ixnevan.movil.NuevoPrestamoTest.elegirTipo;
import static com.ixnevan.movil.NuevoPrestamoTest.llenar;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.content.Intent;
import android.widget.DatePicker;

import com.ixnevan.movil.helper.SessionManager;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowToast;

import java.time.LocalDate;

/**
 * The other version's screens take the rate (20) and maximum (1000000) from the server once it
 * answers; until then, the session's (30 and 5000000).
 */
public class PompygoTest extends PruebaBase {

    @Before
    public void sesionConOtraTasa() {
        new SessionManager(RuntimeEnvironment.getApplication())
                .setUsuario("1", "Carlos Cobrador", "1", "Ruta Centro", "30", "5000000", "0");
    }

    @Test
    public void nuevoPrestamoConMontosEnteros() throws Exception {
        com.solbera.pompygo.NuevoPrestamo p = abrir();
        escribir(p, R.id.p_nombre_cliente, "Ana Perez");
        escribir(p, R.id.p_clienteId, "1020");
        escribir(p, R.id.p_direccion, "Calle 5");
        escribir(p, R.id.p_telefono, "3001234567");
        escribir(p, R.id.p_valorprestamo, "100000");
        escribir(p, R.id.p_numcuotas, "7");
        elegirTipo(p, "Lunes a Sabado");
        p.findViewById(R.id.btnRegisterPrestamo).performClick();
        // 100000 at 20 % is 120000. 120000 / 7 = 17142.86, shown truncated as 17,142. The first
        // charge defaults to tomorrow.
        assertEquals("100,000|120,000|7|17,142|" + LocalDate.now().plusDays(1), confirmacion());
        confirmar(p);

        Intent lista = siguiente(p);
        assertEquals(list_Prestamos.class.getName(), lista.getComponent().getClassName());
        assertEquals("1 Ruta Centro", lista.getStringExtra("id_ruta") + " " + lista.getStringExtra("name_ruta"));
        // The server starts empty, so the new loan is the first row of route 1.
        JSONObject fila = servidor("clientes_ruta/1", null).getJSONArray("datos").getJSONObject(0);
        assertEquals("Ana Perez 120000", fila.getString("nombre") + " " + fila.getInt("valor_total"));
        // cuotas returns "|"-separated entries, each ending in " value"; only the first cuota's
        // whole-unit value is checked.
        String[] cuotas = cuotas(fila.getInt("id")).split("\\|");
        assertEquals(7, cuotas.length);
        assertTrue(cuotas[0], cuotas[0].endsWith(" 17142"));
    }

    @Test
    public void montoSobreElMaximoDelServidorSeRechaza() {
        com.solbera.pompygo.NuevoPrestamo p = abrir();
        // 1000001 is one above the server's maximum but well under the session's 5000000. The
        // rejection with only the amount filled shows the server's limit is applied.
        escribir(p, R.id.p_valorprestamo, "1000001");
        p.findViewById(R.id.btnRegisterPrestamo).performClick();
        assertTrue(textosDialogo(), textosDialogo().contains("No se puede registrar!\nEl total a prestar excede el maximo permitido."));
    }

    @Test
    public void renovacionConMontosEnteros() throws Exception {
        // Registers an earlier Mensual loan of 200000 in 7 cuotas and returns its client id for
        // the renewal screen.
        String cliente = prestamoAnterior("Mensual", 200000, 7);
        com.solbera.pompygo.NuevoPrestamoAnt p = Robolectric.buildActivity(com.solbera.pompygo.NuevoPrestamoAnt.class,
                new Intent().putExtra("id_ruta", "1").putExtra("name_ruta", "Ruta").putExtra("cliente_id", cliente))
                .setup().get();
        // Waits for the server maximum and for the amount field to be filled. The renewal reads
        // 200,000 without the test typing any amount.
        esperar(() -> "1000000".equals(p.g_t_max) && !texto(p, R.id.p_valorprestamo).isEmpty());
        ((DatePicker) p.findViewById(R.id.datePicker)).updateDate(2030, 0, 31);
        p.findViewById(R.id.btnRegisterPrestamoAnt).performClick();
        // 200000 at 20 % is 240000. 240000 / 7 = 34285.71, truncated to 34,285.
        assertEquals("200,000|240,000|7|34,285|2030-1-31", confirmacion());
        confirmar(p);

        assertEquals(list_Prestamos.class.getName(), siguiente(p).getComponent().getClassName());
        // The client now has the old loan and the renewal.
        JSONArray previos = servidor("info_prestamo/" + cliente, null).getJSONArray("datos");
        assertEquals(2, previos.length());
        JSONObject nuevo = servidor("clientes_ruta/1", null).getJSONArray("datos").getJSONObject(1);
        assertEquals(cliente + " 240000", nuevo.getString("id_cliente") + " " + nuevo.getInt("valor_total"));
        // Monthly cuotas from 31 January fall on 28 February, so each later date is clamped to the
        // month's last day.
        assertTrue(cuotas(nuevo.getInt("id")).startsWith("2030-01-31 34285|2030-02-28 34285|"));
    }

    @Test
    public void sinRespuestaDeTasaUsaLaDeLaSesionYCeroCuotasNoPasa() throws Exception {
        // With the server stopped, the rate request gets no answer and the session's 30 % applies.
        // 100000 becomes 130000, and 130000 / 7 = 18571.43 gives 18,571. 200000 becomes 260000,
        // and 260000 / 7 = 37142.86 gives 37,142.
        detenerServidor();
        com.solbera.pompygo.NuevoPrestamo p = Robolectric.buildActivity(com.solbera.pompygo.NuevoPrestamo.class,
                new Intent().putExtra("posicion", "0").putExtra("id_ruta", "1").putExtra("name_ruta", "Ruta Centro"))
                .setup().get();
        // Zero cuotas must be refused with a toast and no confirmation dialog.
        llenar(p, "100000", "0");
        p.findViewById(R.id.btnRegisterPrestamo).performClick();
        assertEquals("Ingrese todos los campos", ShadowToast.getTextOfLatestToast());
        assertEquals("", textosDialogo());
        escribir(p, R.id.p_numcuotas, "7");
        p.findViewById(R.id.btnRegisterPrestamo).performClick();
        assertEquals("100,000|130,000|7|18,571|" + LocalDate.now().plusDays(1), confirmacion());

        com.solbera.pompygo.NuevoPrestamoAnt a = Robolectric.buildActivity(com.solbera.pompygo.NuevoPrestamoAnt.class,
                new Intent().putExtra("id_ruta", "1").putExtra("name_ruta", "Ruta").putExtra("cliente_id", "1"))
                .setup().get();
        escribir(a, R.id.p_posicion, "1");
        escribir(a, R.id.p_valorprestamo, "200000");
        escribir(a, R.id.p_numcuotas, "0");
        // Clears the earlier identical toast so the next assertion can only pass on a new one.
        ShadowToast.reset();
        a.findViewById(R.id.btnRegisterPrestamoAnt).performClick();
        assertEquals("Ingrese todos los campos", ShadowToast.getTextOfLatestToast());
        escribir(a, R.id.p_numcuotas, "7");
        a.findViewById(R.id.btnRegisterPrestamoAnt).performClick();
        assertEquals("200,000|260,000|7|37,142|" + LocalDate.now().plusDays(1), confirmacion());
    }

    /**
     * Waits until g_t_max holds the server's maximum, so later checks exercise the server values
     * and not the session's.
     */
    private com.solbera.pompygo.NuevoPrestamo abrir() {
        com.solbera.pompygo.NuevoPrestamo p = Robolectric.buildActivity(com.solbera.pompygo.NuevoPrestamo.class,
                new Intent().putExtra("posicion", "0").putExtra("id_ruta", "1").putExtra("name_ruta", "Ruta Centro"))
                .setup().get();
        esperar(() -> "1000000".equals(p.g_t_max));
        return p;
    }
}
