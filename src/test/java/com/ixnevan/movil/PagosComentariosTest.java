/*
 * Robolectric tests for deleting a loan's payments in PagosPrestamo and its comments in
 * ComentariosPrestamo. Each test seeds the fresh test server directly through PruebaBase helpers,
 * opens the screen, and uses esperar until the Volley load fills the list. It then clicks row
 * icons, answers the confirmation dialog, waits for the list to reload, and checks both the rows
 * shown and the server's own data. Payment rows carry a lock or delete icon. Only the newest
 * payment dated the device's current day gets the delete icon; any other click opens no dialog.
 */
package com.ixnevan.movil;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Looper;
import android.support.v7.app.AlertDialog;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.time.LocalDate;
import java.time.ZoneId;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.TimeZone;

public class PagosComentariosTest extends PruebaBase {

    @Test
    public void borrarElUltimoPagoDeHoyRecargaElPrestamo() throws Exception {
        // 5000 at 20 % gives 6000 in 4 cuotas of 1500, starting two days ago. As the first loan on
        // a new server it gets id 1, which the calls below hard-code. Paying 1500 and 1000 leaves
        // 6000 - 2500 = 3500.
        prestamo("Ana Lopez", "Lunes a Domingo", "", LocalDate.now().minusDays(2), 5000, 4);
        pagar(1, 1, 1500);
        pagar(1, 2, 1000);
        InfoPrestamo info = InfoPrestamoTest.abrirInfo();
        assertEquals("3,500.00", ((TextView) info.findViewById(R.id.total_saldo)).getText().toString());
        // The payments screen is started for a result, so its intent is captured and reused.
        // receiveResult below must get that same intent to deliver the result back to
        // InfoPrestamo.
        shadowOf(info).clickMenuItem(R.id.menu_prestamo);
        info.findViewById(R.id.btn_pagos).performClick();
        Intent intent = shadowOf(info).getNextStartedActivityForResult().intent;
        PagosPrestamo pagos = Robolectric.buildActivity(PagosPrestamo.class, intent).setup().get();
        // A non-null adapter means the payments response has arrived and been bound.
        esperar(() -> pagos.listPagos.getAdapter() != null);
        // solo el mas reciente se puede borrar
        assertEquals("1,500.00 lock, 1,000.00 borrar, ", filas(pagos.listPagos));

        // Clicking the lock icon on the older row must not open the delete confirmation.
        icono(pagos.listPagos, 0, R.id.eliminar_pago);
        assertEquals("", textosDialogo());
        borrarPago(pagos, 1);
        // Waits for both the result message and the reload to one row. The remaining 1500 payment
        // then becomes the newest and shows the delete icon.
        esperar(() -> textosDialogo().contains("Pago eliminado") && pagos.listPagos.getAdapter().getCount() == 1);
        assertEquals("1,500.00 borrar, ", filas(pagos.listPagos));
        assertEquals(1, servidor("pagos_prestamo/1", null).getJSONArray("datos").length());
        // borrado tambien el que queda, la lista queda vacia
        borrarPago(pagos, 0);
        // With no payments left, the screen shows this toast instead of rows.
        esperar(() -> "Sin cuotas por cobrar".equals(ShadowToast.getTextOfLatestToast()));
        assertEquals(0, textos(pagos.listPagos, R.id.p_valor).size());
        assertEquals(0, servidor("pagos_prestamo/1", null).getJSONArray("datos").length());

        // Leaving after deletions returns RESULT_OK with pago_eliminado "true". Passing that to
        // InfoPrestamo makes it reload, and the balance goes back to the full 6000.
        pagos.onBackPressed();
        assertEquals(Activity.RESULT_OK, shadowOf(pagos).getResultCode());
        Intent resultado = shadowOf(pagos).getResultIntent();
        assertEquals("true", resultado.getStringExtra("pago_eliminado"));
        shadowOf(info).receiveResult(intent, Activity.RESULT_OK, resultado);
        esperar(() -> ((TextView) info.findViewById(R.id.total_saldo)).getText().toString().equals("6,000.00"));
    }

    @Test
    public void pagoDeOtroDiaNoSePuedeBorrar() throws Exception {
        prestamo("Ana Lopez", "Lunes a Domingo", "", LocalDate.now().minusDays(2), 5000, 4);
        pagar(1, 1, 1500);
        // The default zone is saved and restored in finally so later tests keep the host zone.
        // Etc/GMT-14 is UTC+14 and Etc/GMT+12 is UTC-12, because Etc names invert the sign. These
        // two zones are 26 hours apart, so their dates always differ. If the device date matches
        // UTC+14, UTC-12 must be a day earlier; otherwise UTC+14 is a day later. Either way, the
        // server's "today" becomes another day on the device.
        TimeZone zona = TimeZone.getDefault();
        // En la fecha del equipo, el pago (de hoy en el servidor) es de otro dia.
        TimeZone.setDefault(TimeZone.getTimeZone(LocalDate.now(ZoneId.of("Etc/GMT-14")).equals(LocalDate.now())
                ? "Etc/GMT+12" : "Etc/GMT-14"));
        try {
            // Opens the payments screen directly with its extras, without going through
            // InfoPrestamo.
            Intent intent = new Intent(RuntimeEnvironment.getApplication(), PagosPrestamo.class)
                    .putExtra("id_prestamo", "1").putExtra("nombre_cliente", "Ana Lopez");
            PagosPrestamo pagos = Robolectric.buildActivity(PagosPrestamo.class, intent).setup().get();
            esperar(() -> pagos.listPagos.getAdapter() != null);
            assertEquals("1,500.00 lock, ", filas(pagos.listPagos));
            icono(pagos.listPagos, 0, R.id.eliminar_pago);
            assertEquals("", textosDialogo());
        } finally {
            TimeZone.setDefault(zona);
        }
    }

    /**
     * Opens the delete confirmation for a row and presses its first button in depth-first view
     * order. The label check makes sure that button really is OK before clicking.
     */
    private static void borrarPago(PagosPrestamo pagos, int fila) {
        icono(pagos.listPagos, fila, R.id.eliminar_pago);
        assertTrue(textosDialogo().contains("¿Eliminar pago?"));
        Button ok = buscar(ShadowDialog.getLatestDialog().getWindow().getDecorView(), Button.class);
        assertEquals(pagos.getString(R.string.ok), ok.getText().toString());
        ok.performClick();
    }

    @Test
    public void borrarComentarioTrasConfirmar() throws Exception {
        prestamo("Ana Lopez", "Lunes a Domingo", "", LocalDate.now().minusDays(2), 5000, 4);
        // Two comments for loan 1, posted straight to the server in this order; the list is
        // expected to show them in the same order.
        for (String texto : new String[] {"Cliente ausente", "Paga el viernes"}) {
            servidor("nuevo_comentario", new JSONObject().put("id_prestamo", 1).put("descripcion", texto).put("id_usuario", 1));
        }
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), ComentariosPrestamo.class)
                .putExtra("id_prestamo", "1").putExtra("nombre_cliente", "Ana Lopez");
        ComentariosPrestamo comentarios = Robolectric.buildActivity(ComentariosPrestamo.class, intent).setup().get();
        esperar(() -> comentarios.listComentarios.getAdapter() != null);
        assertEquals(Arrays.asList("Cliente ausente", "Paga el viernes"), textos(comentarios.listComentarios, R.id.c_descripcion));

        icono(comentarios.listComentarios, 0, R.id.eliminarComent);
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_NEGATIVE).performClick();
        // Runs the dismissal queued on the main looper before checking that no dialog remains.
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals("", textosDialogo()); // cerrado, y nada que enviar ("Enviando ...")
        assertEquals(2, textos(comentarios.listComentarios, R.id.c_descripcion).size());
        icono(comentarios.listComentarios, 0, R.id.eliminarComent);
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        // Deleting row 0 removes "Cliente ausente"; the reload to one row shows the deletion
        // finished.
        esperar(() -> comentarios.listComentarios.getAdapter().getCount() == 1);
        assertEquals("Comentario Eliminado", ShadowToast.getTextOfLatestToast());
        assertEquals(Arrays.asList("Paga el viernes"), textos(comentarios.listComentarios, R.id.c_descripcion));
        assertEquals("Paga el viernes", comentariosServidor().getJSONObject(0).getString("descripcion"));
        // borrado el ultimo, la lista queda vacia
        icono(comentarios.listComentarios, 0, R.id.eliminarComent);
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        // Deleting the last comment leaves an empty list, shown through this toast.
        esperar(() -> "No hay comentarios registrados".equals(ShadowToast.getTextOfLatestToast()));
        assertEquals(0, textos(comentarios.listComentarios, R.id.c_descripcion).size());
        assertEquals(0, comentariosServidor().length());
    }

    private static JSONArray comentariosServidor() throws Exception {
        return servidor("comentarios_prestamo/1", null).getJSONArray("datos");
    }

    /**
     * populateItems makes the ListView create its row views, since no real layout pass runs under
     * Robolectric. fila indexes those created children, so it must be below the number of rows.
     */
    private static void icono(ListView lv, int fila, int id) {
        shadowOf(lv).populateItems();
        lv.getChildAt(fila).findViewById(id).performClick();
    }

    /** Por fila: el valor del pago y su icono (lock o borrar). */
    private static String filas(ListView lv) {
        List<String> valores = textos(lv, R.id.p_valor);
        StringBuilder sb = new StringBuilder();
        for (int i = 0; i < valores.size(); i++) {
            // getCreatedFromResId gives the drawable resource the icon was set from; any other
            // resource shows as "?" in the result.
            int res = shadowOf(((ImageView) lv.getChildAt(i).findViewById(R.id.eliminar_pago)).getDrawable()).getCreatedFromResId();
            sb.append(valores.get(i)).append(res == R.drawable.ic_lock ? " lock, " : res == R.drawable.ic_delete_forever ? " borrar, " : " ?, ");
        }
        return sb.toString();
    }

    /**
     * One entry per created row, read from the TextView with the given id; an empty list gives an
     * empty result.
     */
    private static List<String> textos(ListView lv, int id) {
        shadowOf(lv).populateItems();
        List<String> r = new ArrayList<>();
        for (int i = 0; i < lv.getChildCount(); i++) {
            r.add(((TextView) lv.getChildAt(i).findViewById(id)).getText().toString());
        }
        return r;
    }
}
