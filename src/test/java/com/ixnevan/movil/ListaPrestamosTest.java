/*
 * Covers the route's loan list: row order and positions, opening a loan, the row context menu,
 * removal of loans collected today, the name filter and the overdue icon. The @Before method seeds
 * three daily loans, and abrir opens the list as after login and waits for its adapter. filas
 * reads name and position from the rows currently shown, so each assertion sees the filtered or
 * reordered state. The context menu is driven by calling onContextItemSelected with a hand-made
 * menu item.
 */
package com.ixnevan.movil;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.view.ContextMenu;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.NumberPicker;
import android.widget.TextView;

import org.junit.Before;
import org.junit.Test;
import org.robolectric.fakes.RoboMenuItem;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.time.LocalDate;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

public class ListaPrestamosTest extends PruebaBase {

    /**
     * Set by abrir and read by every helper.
     */
    private list_Prestamos lista;

    @Test
    public void listaTocarYMenuDeFila() throws Exception {
        abrir();
        // Rows come in position order, with positions 1 to 3 as created.
        assertEquals(Arrays.asList("Ana Lopez 1", "Beto Ruiz 2", "Carla Diaz 3"), filas());

        shadowOf(lista.listClientes).performItemClick(1);
        ShadowActivity.IntentForResult info = shadowOf(lista).getNextStartedActivityForResult();
        assertEquals(InfoPrestamo.class.getName(), info.intent.getComponent().getClassName());
        assertEquals(list_Prestamos.INFO_PRESTAMO_REQUEST_CODE, info.requestCode);
        // The extras are strings: loan 2, total and balance 1200 (1000 plus 20%), client 2, route
        // 1.
        assertEquals("2 Beto Ruiz 1200 1200 2 1", extras(info.intent, "id_prestamo", "nombre_cliente",
                "total_prestamo", "saldo_prestamo", "id_cliente", "id_ruta"));

        menuDeFila(R.id.updatePosicion, 2);
        Dialog dialogo = ShadowDialog.getLatestDialog();
        ((NumberPicker) dialogo.findViewById(R.id.numberpick)).setValue(1);
        dialogo.findViewById(R.id.btnChangePos).performClick();
        esperar(() -> filas().get(0).equals("Carla Diaz 1"));
        // The others shift down one place: Ana to 2 and Beto to 3.
        assertEquals(Arrays.asList("Carla Diaz 1", "Ana Lopez 2", "Beto Ruiz 3"), filas());

        menuDeFila(R.id.newPrestamo, 1);
        Intent nuevo = siguiente(lista);
        assertEquals(NuevoPrestamo.class.getName(), nuevo.getComponent().getClassName());
        // After the move, row 1 is Ana at position 2, so the new loan is offered position 2, and
        // the list then closes.
        assertEquals("2 1 Ruta Centro", extras(nuevo, "posicion", "id_ruta", "name_ruta"));
        assertTrue(lista.isFinishing());
    }

    @Test
    public void cobradosHoyQuedanFuera() throws Exception {
        // A payment today on Ana's loan removes it from the list.
        pagar(1, 1, 120);
        abrir();
        assertEquals(Arrays.asList("Beto Ruiz 2", "Carla Diaz 3"), filas());

        // InfoPrestamo devuelve "0" sin pago y el id del prestamo cobrado con pago
        shadowOf(lista.listClientes).performItemClick(0);
        Intent info = siguiente(lista);
        // A result of "0" means no payment, so the list stays as it was.
        shadowOf(lista).receiveResult(info, Activity.RESULT_OK, new Intent().putExtra("id_prestamo", "0"));
        assertEquals(Arrays.asList("Beto Ruiz 2", "Carla Diaz 3"), filas());
        // Loan 2 is removed once its screen reports a payment.
        shadowOf(lista).receiveResult(info, Activity.RESULT_OK, new Intent().putExtra("id_prestamo", "2"));
        assertEquals(Arrays.asList("Carla Diaz 3"), filas());
    }

    @Test
    public void filtroPorNombre() throws Exception {
        abrir();
        // Matching ignores case, so DIAZ finds Carla Diaz.
        lista.editsearch.setText("DIAZ");
        assertEquals(Arrays.asList("Carla Diaz 3"), filas());
        // la fila tocada es la filtrada
        shadowOf(lista.listClientes).performItemClick(0);
        // Row 0 of the filtered list maps to loan 3, not to the unfiltered row 0.
        assertEquals("3", siguiente(lista).getStringExtra("id_prestamo"));

        lista.editsearch.setText("r");
        // "r" matches inside Carla as well as Ruiz, so only Ana Lopez is hidden.
        assertEquals(Arrays.asList("Beto Ruiz 2", "Carla Diaz 3"), filas());
        lista.editsearch.setText("");
        // Clearing the text restores all three rows.
        assertEquals(3, filas().size());

        // sin conexion la ruta no carga, y escribir en el buscador no cierra la pantalla
        shadowOf((ConnectivityManager) lista.getSystemService(Context.CONNECTIVITY_SERVICE)).setActiveNetworkInfo(null);
        list_Prestamos sinRed = ruta();
        sinRed.editsearch.setText("DIAZ");
        assertEquals("No hay conexión a Internet", ShadowToast.getTextOfLatestToast());
        assertTrue(sinRed.editsearch.isShown());
    }

    @Test
    public void iconoSegunDiasDeAtraso() throws Exception {
        abrir();
        filas();
        // Expected icons for 8, 5 and 4 days overdue.
        int[] esperados = {R.drawable.ic_info_danger, R.drawable.ic_info_warning, R.drawable.ic_info_success};
        for (int i = 0; i < esperados.length; i++) {
            ImageView icono = lista.listClientes.getChildAt(i).findViewById(R.id.imageState);
            assertEquals(esperados[i], shadowOf(icono.getDrawable()).getCreatedFromResId());
        }
    }

    /** Tres prestamos diarios atrasados 8, 5 y 4 dias. */
    @Before
    public void datos() throws Exception {
        // Each loan is 1000 over 10 daily installments, and start dates 8, 5 and 4 days back give
        // the three overdue levels.
        prestamo("Ana Lopez", "Lunes a Domingo", "", LocalDate.now().minusDays(8), 1000, 10);
        prestamo("Beto Ruiz", "Lunes a Domingo", "", LocalDate.now().minusDays(5), 1000, 10);
        prestamo("Carla Diaz", "Lunes a Domingo", "", LocalDate.now().minusDays(4), 1000, 10);
    }

    /** La lista como la abre LoginActivity. */
    private void abrir() {
        lista = ruta();
        // The list loads asynchronously, and the adapter appears once the server answers.
        esperar(() -> lista.listClientes.getAdapter() != null);
    }

    /** Nombre y posicion de cada fila mostrada. */
    private List<String> filas() {
        ListView lv = lista.listClientes;
        // Rows become children only after populateItems.
        shadowOf(lv).populateItems();
        List<String> r = new ArrayList<>();
        for (int i = 0; i < lv.getChildCount(); i++) {
            View fila = lv.getChildAt(i);
            r.add(((TextView) fila.findViewById(R.id.nombreCliente)).getText() + " "
                    + ((TextView) fila.findViewById(R.id.pos_prestamo)).getText());
        }
        return r;
    }

    /** Pulsacion larga sobre la fila y eleccion de la opcion del menu contextual. */
    private void menuDeFila(int opcion, int posicion) {
        View fila = lista.listClientes.getChildAt(posicion);
        // Both the adapter position and the row id are set to the index.
        ContextMenu.ContextMenuInfo info = new AdapterView.AdapterContextMenuInfo(fila, posicion, posicion);
        // Calls the handler directly with a menu item whose getMenuInfo returns that row, skipping
        // the real long press.
        lista.onContextItemSelected(new RoboMenuItem(opcion) {
            @Override
            public ContextMenu.ContextMenuInfo getMenuInfo() {
                return info;
            }
        });
    }
}
