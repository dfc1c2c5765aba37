/*
 * Tests renewing a loan for a client already on the route. prestamoAnterior registers a first loan
 * and returns its client id. The renewal screen opens with that id and the route extras and
 * prefills type, amount and installment count from the earlier loan. After confirmation the test
 * checks the return to the list and the new loan and schedule stored on the server, reusing
 * NuevoPrestamoTest's confirmation and schedule helpers.
 */
package com.ixnevan.movil;

import static com.ixnevan.movil.NuevoPrestamoTest.confirmacion;
import static com.ixnevan.movil.NuevoPrestamoTest.confirmar;
import static com.ixnevan.movil.NuevoPrestamoTest.cuotas;
import static org.junit.Assert.assertEquals;

import android.content.Intent;
import android.widget.DatePicker;
import android.widget.Spinner;

import com.ixnevan.movil.helper.SessionManager;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowToast;

import java.time.LocalDate;

public class NuevoPrestamoAntTest extends PruebaBase {

    @Test
    public void renuevaConLosDatosDelUltimoPrestamoDelCliente() throws Exception {
        String cliente = prestamoAnterior("Semanal", 200000, 8);
        SessionManager.setPrefPosicion("1"); // list_Prestamos stores the tapped row's position
        NuevoPrestamoAnt p = Robolectric.buildActivity(NuevoPrestamoAnt.class, new Intent()
                .putExtra("id_ruta", "1").putExtra("name_ruta", "Ruta").putExtra("cliente_id", cliente))
                .setup().get();
        // The previous loan's data arrive asynchronously, and the amount field fills once they do.
        esperar(() -> !texto(p, R.id.p_valorprestamo).isEmpty());
        assertEquals("Semanal 200,000 8 1", ((Spinner) p.findViewById(R.id.p_tipoprestamo)).getSelectedItem()
                + " " + texto(p, R.id.p_valorprestamo) + " " + texto(p, R.id.p_numcuotas) + " " + texto(p, R.id.p_posicion));

        // Zero installments counts as a missing field, giving a toast and no confirmation dialog.
        escribir(p, R.id.p_numcuotas, "0");
        p.findViewById(R.id.btnRegisterPrestamoAnt).performClick();
        assertEquals("Ingrese todos los campos", ShadowToast.getTextOfLatestToast());
        assertEquals("", textosDialogo());

        escribir(p, R.id.p_numcuotas, "8");
        escribir(p, R.id.p_valorprestamo, "300000");
        LocalDate inicio = LocalDate.now().plusDays(1);
        ((DatePicker) p.findViewById(R.id.datePicker)).updateDate(inicio.getYear(), inicio.getMonthValue() - 1, inicio.getDayOfMonth());
        p.findViewById(R.id.btnRegisterPrestamoAnt).performClick();
        // 300000 at 20% is 360000, paid in 8 installments of 45000; the expected date is built
        // without zero padding.
        assertEquals("300,000|360,000|8|45,000.00|" + inicio.getYear() + "-" + inicio.getMonthValue() + "-"
                + inicio.getDayOfMonth(), confirmacion());
        confirmar(p);

        Intent lista = siguiente(p);
        assertEquals(list_Prestamos.class.getName(), lista.getComponent().getClassName());
        assertEquals("1 Ruta", lista.getStringExtra("id_ruta") + " " + lista.getStringExtra("name_ruta"));
        JSONArray previos = servidor("info_prestamo/" + cliente, null).getJSONArray("datos");
        // Both loans are kept for the client, with the newest first.
        assertEquals(2, previos.length());
        assertEquals("Semanal 300000 8", previos.getJSONObject(0).getString("tipo_prestamo") + " "
                + previos.getJSONObject(0).getInt("valor_prestamo") + " " + previos.getJSONObject(0).getInt("num_cuotas"));
        JSONObject nuevo = servidor("clientes_ruta/1", null).getJSONArray("datos").getJSONObject(0);
        // The route's first row is the new loan, under the same client.
        assertEquals(cliente + " 360000", nuevo.getString("id_cliente") + " " + nuevo.getInt("valor_total"));
        String semanas = cuotas(nuevo.getInt("id"));
        assertEquals(8, semanas.split("\\|").length);
        assertEquals(inicio + " 45000", semanas.split("\\|")[0]);
        // On the weekly schedule, installment 8 falls 7 weeks after the start date.
        assertEquals(inicio.plusWeeks(7) + " 45000", semanas.split("\\|")[7]);
    }

    /** A loan registered on the server for a new client of route 1; returns the client's id. */
    static String prestamoAnterior(String tipo, int valor, int numCuotas) throws Exception {
        prestamo("Luis Gomez", tipo, "0,0,0,0,0,0,0", LocalDate.now(), valor, numCuotas);
        // Row 0 of route 1 is taken as the new client, so the route must hold no earlier loans.
        return servidor("clientes_ruta/1", null).getJSONArray("datos").getJSONObject(0).getString("id_cliente");
    }
}
