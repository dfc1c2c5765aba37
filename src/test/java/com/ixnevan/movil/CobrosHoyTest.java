/*
 * Robolectric test of today's collections list. It seeds three loans with different schedules,
 * pays one installment on the first, and opens CobrosHoy from the route list's menu. It checks
 * which borrowers appear and which are marked paid. It then clicks a row and feeds back both kinds
 * of result InfoPrestamo returns, checking that only a real loan id flips that row to paid.
 */
package com.ixnevan.movil;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowActivity;

import java.time.LocalDate;

public class CobrosHoyTest extends PruebaBase {

    private CobrosHoy cobros;

    @Test
    public void cobrosDeHoyMarcadosYPagoDesdeElPrestamo() throws Exception {
        char[] hoy = "0000000".toCharArray(); // lunes..domingo: solo el dia de hoy
        // getDayOfWeek gives 1 for Monday through 7 for Sunday, so subtracting one indexes the
        // Monday-first mask; on a Wednesday the mask becomes 0010000.
        hoy[LocalDate.now().getDayOfWeek().getValue() - 1] = '1';
        prestamo("Ana Lopez", "Lunes a Domingo", "", LocalDate.now(), 1000, 10);
        // This monthly loan started ten days ago, and the expected list below leaves it out, so it
        // is not due today.
        prestamo("Beto Ruiz", "Mensual", "", LocalDate.now().minusDays(10), 1000, 10);
        prestamo("Carla Diaz", "Personalizado", new String(hoy), LocalDate.now(), 1000, 10);
        pagar(1, 1, 120);

        list_Prestamos lista = ruta();
        shadowOf(lista).clickMenuItem(R.id.loadCobrosHoy);
        Intent intent = siguiente(lista);
        assertEquals("1 Ruta Centro", extras(intent, "id_ruta", "name_ruta"));
        cobros = Robolectric.buildActivity(CobrosHoy.class, intent).setup().get();
        esperar(() -> cobros.listClientes.getAdapter() != null);
        // Only the daily loan and the custom loan flagged for today appear, and the first shows as
        // paid from the payment above.
        assertEquals("Ana Lopez pagado, Carla Diaz pendiente, ", filas());

        shadowOf(cobros.listClientes).performItemClick(1);
        ShadowActivity.IntentForResult info = shadowOf(cobros).getNextStartedActivityForResult();
        assertEquals(InfoPrestamo.class.getName(), info.intent.getComponent().getClassName());
        // Row 1 is the custom loan, whose id is 3; its total and balance match because nothing has
        // been paid on it.
        assertEquals("3 Carla Diaz 1200 1200", extras(info.intent,
                "id_prestamo", "nombre_cliente", "total_prestamo", "saldo_prestamo"));

        // InfoPrestamo devuelve "0" si no hubo pago, y el id del prestamo si lo hubo
        shadowOf(cobros).receiveResult(info.intent, Activity.RESULT_OK, new Intent().putExtra("id_prestamo", "0"));
        assertEquals("Ana Lopez pagado, Carla Diaz pendiente, ", filas());
        shadowOf(cobros).receiveResult(info.intent, Activity.RESULT_OK, new Intent().putExtra("id_prestamo", "3"));
        // Only the result carrying id 3 changes the row, while the earlier "0" left both rows as
        // they were.
        assertEquals("Ana Lopez pagado, Carla Diaz pagado, ", filas());
    }

    /** Nombre y marca (check o info) de cada fila. */
    private String filas() {
        ListView lv = cobros.listClientes;
        shadowOf(lv).populateItems();
        StringBuilder sb = new StringBuilder();
        for (int i = 0; i < lv.getChildCount(); i++) {
            ImageView icono = lv.getChildAt(i).findViewById(R.id.imageState);
            // Each row's state is read from the resource id its icon was created from; an
            // unexpected icon prints a question mark so the assertion shows it.
            int id = shadowOf(icono.getDrawable()).getCreatedFromResId();
            sb.append(((TextView) lv.getChildAt(i).findViewById(R.id.nombreCliente)).getText())
                    .append(id == R.drawable.ic_check_circle ? " pagado, " : id == R.drawable.ic_info ? " pendiente, " : " ?, ");
        }
        return sb.toString();
    }
}
