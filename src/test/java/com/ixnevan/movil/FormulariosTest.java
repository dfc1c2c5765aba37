/*
 * Drives the smaller forms through Robolectric against the test server: a loan comment, a route
 * withdrawal, a daily expense, the day's cash summary and the previous-clients list. Each test
 * seeds data with the shared helpers and opens the screen the way its caller does, either by a
 * menu item on the route list or by an explicit intent. It then fills the fields, presses the
 * form's button and waits for the activity to finish. Finally it checks the toast, the next
 * intent, and what the server or a reopened list shows.
 */
package com.ixnevan.movil;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.Intent;
import android.widget.ListView;
import android.widget.TextView;

import org.json.JSONObject;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

import java.time.LocalDate;

/** Comentario, retiro, gasto, gastos del dia, caja y clientes anteriores. */
public class FormulariosTest extends PruebaBase {

    @Test
    public void comentarioNuevoVuelveALosComentariosEnLaCuotaPendiente() throws Exception {
        int id = prestamo("Ana Ruiz", "Lunes a Domingo", "", LocalDate.now(), 50000, 5);
        pagar(id, 1, 12000); // la cuota 1 queda pagada
        // Ids travel as strings, so the loan id is concatenated into a String extra, as the info
        // screen sends it.
        Intent desdeInfo = new Intent(RuntimeEnvironment.getApplication(), ComentariosPrestamo.class)
                .putExtra("id_prestamo", "" + id).putExtra("nombre_cliente", "Ana Ruiz");
        ComentariosPrestamo comentarios = Robolectric.buildActivity(ComentariosPrestamo.class, desdeInfo).setup().get();
        NuevoComentario nuevo = abrir(comentarios, R.id.newRg, NuevoComentario.class);
        escribir(nuevo, R.id.n_descripcion, "Paga el viernes");
        nuevo.findViewById(R.id.btnRegComentario).performClick();
        // Saving is asynchronous, so the toast and the return intent exist only once the form has
        // finished.
        esperar(nuevo::isFinishing);

        assertEquals("Comentario registrado", ShadowToast.getTextOfLatestToast());
        // The comment form returns by starting a fresh ComentariosPrestamo with the same loan id
        // and client name. A second activity is built from that intent to see the refreshed list.
        Intent vuelta = siguiente(nuevo);
        assertEquals(ComentariosPrestamo.class.getName(), vuelta.getComponent().getClassName());
        assertEquals("" + id, vuelta.getStringExtra("id_prestamo"));
        assertEquals("Ana Ruiz", vuelta.getStringExtra("nombre_cliente"));
        ComentariosPrestamo otra = Robolectric.buildActivity(ComentariosPrestamo.class, vuelta).setup().get();
        String fila = filas(otra.findViewById(R.id.listComents));
        // With installment 1 paid, the new comment is filed against the first unpaid installment,
        // number 2.
        assertTrue(fila, fila.contains("Paga el viernes") && fila.contains("CUOTA # 2"));
    }

    @Test
    public void retiroDesdeLaRutaSeRegistraSinComas() throws Exception {
        NuevoRetiro retiro = abrir(ruta(), R.id.newRt, NuevoRetiro.class);
        escribir(retiro, R.id.r_descripcion, "Entrega a la oficina");
        escribir(retiro, R.id.r_valor, "15000");
        // The amount field adds thousands separators while typing, so 15000 reads back as 15,000.
        assertEquals("15,000", ((TextView) retiro.findViewById(R.id.r_valor)).getText().toString());
        retiro.findViewById(R.id.btnRegRetiro).performClick();
        esperar(retiro::isFinishing);

        assertEquals("Retiro registrado", ShadowToast.getTextOfLatestToast());
        // The server stores the plain 15000 for withdrawals, so the separators are stripped before
        // sending.
        assertEquals(15000, caja().getInt("retiros"));
    }

    @Test
    public void gastoRegistradoApareceEnLosGastosDelDia() throws Exception {
        list_Prestamos ruta = ruta();
        abrir(ruta, R.id.loadGastos, GastosList.class);
        // With no expenses yet the list shows a toast instead of rows, and waiting for that toast
        // also confirms the first load finished.
        esperar(() -> "Sin gastos registrados".equals(ShadowToast.getTextOfLatestToast()));

        activity_gasto gasto = abrir(ruta, R.id.newGt, activity_gasto.class);
        escribir(gasto, R.id.g_concepto, "Gasolina");
        escribir(gasto, R.id.g_valor, "15000");
        gasto.findViewById(R.id.btnRegGasto).performClick();
        esperar(gasto::isFinishing);
        assertEquals("Gasto registrado", ShadowToast.getTextOfLatestToast());

        // A second GastosList is opened from the same route so the list loads again after the
        // save.
        String fila = filas(abrir(ruta, R.id.loadGastos, GastosList.class).findViewById(R.id.listGastos));
        assertTrue(fila, fila.contains("Gasolina") && fila.contains("15,000.00"));
    }

    @Test
    public void cajaDelDiaRestaPrestadoGastosYRetiros() throws Exception {
        // Paying 60000 on a 50000 loan gives 60000 collected and 50000 lent for today.
        pagar(prestamo("Ana Ruiz", "Lunes a Domingo", "", LocalDate.now(), 50000, 5), 1, 60000);
        // The expense and withdrawal are posted straight to the server, dated today by movimiento,
        // so only the summary screen is exercised.
        servidor("reg_gasto", movimiento(2000));
        servidor("reg_retiro", movimiento(3000));
        ActivityCaja caja = abrir(ruta(), R.id.loadCaja, ActivityCaja.class);
        TextView total = caja.findViewById(R.id.cj_caja);
        // The total reads 0.00 until the server answer arrives.
        esperar(() -> !"0.00".equals(total.getText().toString()));

        assertEquals("60,000.00", texto(caja, R.id.cj_cobrado));
        assertEquals("50,000.00", texto(caja, R.id.cj_prestado));
        assertEquals("2,000.00", texto(caja, R.id.cj_gastos));
        assertEquals("3,000.00", texto(caja, R.id.cj_retiros));
        // 60000 collected minus 50000 lent, 2000 in expenses and 3000 in withdrawals leaves 5000.
        assertEquals("5,000.00", total.getText().toString());
    }

    @Test
    public void clienteAnteriorAbreNuevoPrestamoParaElCliente() throws Exception {
        // Ana's loan receives 60000 while Beto's gets no payment, and only Ana then appears as a
        // previous client.
        pagar(prestamo("Ana Ruiz", "Lunes a Domingo", "", LocalDate.now(), 50000, 5), 1, 60000);
        prestamo("Beto Gil", "Lunes a Domingo", "", LocalDate.now(), 50000, 5);
        list_Prestamos ruta = ruta();
        ClientesAnt anteriores = abrir(ruta, R.id.loadAllCl, ClientesAnt.class);
        ListView lista = anteriores.findViewById(R.id.listClientesAnt);
        String fila = filas(lista);
        assertEquals(1, lista.getCount());
        assertTrue(fila, fila.contains("Ana Ruiz"));

        // A long press on the row opens the context menu as a dialog list with a single option.
        lista.getChildAt(0).showContextMenu();
        AlertDialog menu = (AlertDialog) ShadowAlertDialog.getLatestAlertDialog();
        assertEquals(1, menu.getListView().getCount());
        // populateItems creates the dialog list's rows so their text can be read and the item
        // clicked.
        shadowOf(menu.getListView()).populateItems();
        assertEquals("Nuevo préstamo\n", textos(menu.getListView()));
        shadowOf(menu.getListView()).performItemClick(0);
        Intent i = siguiente(anteriores);
        assertEquals(NuevoPrestamoAnt.class.getName(), i.getComponent().getClassName());
        // The new-loan intent carries route 1 and its name plus the tapped client's id.
        assertEquals("1", i.getStringExtra("id_ruta"));
        assertEquals("Ruta Centro", i.getStringExtra("name_ruta"));
        assertEquals("1", i.getStringExtra("cliente_id"));
    }

    /**
     * Waits for the asynchronous load to set an adapter, then materialises the rows before joining
     * their texts.
     */
    private static String filas(ListView lista) {
        esperar(() -> lista.getAdapter() != null);
        shadowOf(lista).populateItems();
        return textos(lista);
    }

    /**
     * Builds the body posted to reg_gasto and reg_retiro; today's date makes the movement count in
     * today's cash summary.
     */
    private static JSONObject movimiento(int valor) throws Exception {
        return new JSONObject().put("fecha", LocalDate.now().toString()).put("valor", valor)
                .put("concepto", "Varios").put("id_usuario", 1);
    }

    /**
     * Asks the server for user 1's cash figures and returns its datos object.
     */
    private static JSONObject caja() throws Exception {
        return servidor("caja", new JSONObject().put("id_usuario", 1)).getJSONObject("datos");
    }
}
