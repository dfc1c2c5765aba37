/*
 * Tests the new-loan form: input formatting, the amount cap and required fields, the schedule
 * types and the typed interest rate. abrir opens the form from the route list's menu, and llenar
 * and elegirTipo fill it. Pressing the register button opens a confirmation dialog that
 * confirmacion reads and confirmar sends. The stored result is then checked on the server, with
 * cuotas listing each installment's due date and value. The static helpers are shared with
 * NuevoPrestamoAntTest.
 */
package com.ixnevan.movil;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.DatePicker;
import android.widget.Spinner;
import android.widget.TextView;

import com.ixnevan.movil.helper.SessionManager;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.time.LocalDate;

public class NuevoPrestamoTest extends PruebaBase {

    @Test
    public void registraPrestamoConTotalesYVuelveALaLista() throws Exception {
        NuevoPrestamo p = abrir();
        // The route has no loans, so the new one gets position 1.
        assertEquals("1", texto(p, R.id.p_posicion));
        llenar(p, "100000", "10");
        // Thousands separators are added while typing.
        assertEquals("100,000", texto(p, R.id.p_valorprestamo));
        elegirTipo(p, "Lunes a Viernes");

        p.findViewById(R.id.btnRegisterPrestamo).performClick();
        // 100000 plus 20% is 120000, paid in 10 installments of 12000, starting tomorrow by
        // default.
        assertEquals("100,000|120,000|10|12,000.00|" + LocalDate.now().plusDays(1), confirmacion());
        confirmar(p);

        assertEquals("Prestamo registrado", ShadowToast.getTextOfLatestToast());
        Intent lista = siguiente(p);
        assertEquals(list_Prestamos.class.getName(), lista.getComponent().getClassName());
        assertEquals("1", lista.getStringExtra("id_ruta"));
        assertEquals("Ruta Centro", lista.getStringExtra("name_ruta"));
        JSONObject fila = servidor("clientes_ruta/1", null).getJSONArray("datos").getJSONObject(0);
        assertEquals("Ana Perez 1 120000 120000 Lunes a Viernes", fila.getString("nombre") + " "
                + fila.getInt("posicion") + " " + fila.getInt("valor_total") + " "
                + fila.getInt("saldo_prestamo") + " " + fila.getString("tipo_prestamo"));
        // Builds the expected schedule: the first 10 weekdays from tomorrow at 12000 each,
        // skipping ISO day values 6 and 7.
        StringBuilder esperadas = new StringBuilder();
        int n = 0;
        for (LocalDate f = LocalDate.now().plusDays(1); n < 10; f = f.plusDays(1)) {
            if (f.getDayOfWeek().getValue() <= 5) { // Monday to Friday
                esperadas.append(f).append(" 12000|");
                n++;
            }
        }
        assertEquals(esperadas.toString(), cuotas(fila.getInt("id")));
    }

    @Test
    public void montoSobreElMaximoYCamposFaltantesSeRechazan() {
        NuevoPrestamo p = abrir();
        // One over the route's 1000000 maximum.
        escribir(p, R.id.p_valorprestamo, "1000001");
        p.findViewById(R.id.btnRegisterPrestamo).performClick();
        assertTrue(textosDialogo(), textosDialogo().contains("No se puede registrar!\nEl total a prestar excede el maximo permitido."));
        // Pressing the error dialog's button closes it, so no dialog text remains.
        buscar(ShadowDialog.getLatestDialog().getWindow().getDecorView(), Button.class).performClick();
        assertEquals("", textosDialogo());

        // The maximum itself passes the cap; the missing name stops it at the required fields.
        llenar(p, "1000000", "10");
        escribir(p, R.id.p_nombre_cliente, "");
        p.findViewById(R.id.btnRegisterPrestamo).performClick();
        assertEquals("Ingrese todos los campos", ShadowToast.getTextOfLatestToast());
        assertEquals("", textosDialogo());

        // Zero installments is no installment count: nothing to confirm or send.
        llenar(p, "100000", "0");
        // The previous toast has the same text, so toasts are cleared to prove this press raised a
        // new one.
        ShadowToast.reset();
        p.findViewById(R.id.btnRegisterPrestamo).performClick();
        assertEquals("Ingrese todos los campos", ShadowToast.getTextOfLatestToast());
        assertEquals("", textosDialogo());
    }

    @Test
    public void personalizadoPideUnDiaYCobraLosElegidos() throws Exception {
        NuevoPrestamo p = abrir();
        // 100000 gives a 120000 total, paid in three installments of 40000.
        llenar(p, "100000", "3");
        elegirTipo(p, "Personalizado");
        // Choosing Personalizado reveals the weekday checkboxes.
        assertEquals(View.VISIBLE, p.findViewById(R.id.div_checkbox).getVisibility());
        p.findViewById(R.id.btnRegisterPrestamo).performClick();
        assertEquals("Seleccione un dia para su prestamo personalizado!", ShadowToast.getTextOfLatestToast());
        assertEquals("", textosDialogo());

        p.findViewById(R.id.checkbox_lunes).performClick();
        p.findViewById(R.id.checkbox_jueves).performClick();
        ((DatePicker) p.findViewById(R.id.datePicker)).updateDate(2030, 2, 4); // a Monday
        p.findViewById(R.id.btnRegisterPrestamo).performClick();
        assertEquals("100,000|120,000|3|40,000.00|2030-3-4", confirmacion());
        confirmar(p);

        int id = servidor("clientes_ruta/1", null).getJSONArray("datos").getJSONObject(0).getInt("id");
        // Only Mondays and Thursdays are collected: 4 and 7 March, then Monday 11 March.
        assertEquals("2030-03-04 40000|2030-03-07 40000|2030-03-11 40000|", cuotas(id));
    }

    @Test
    public void conInteresActivoLaTasaEscritaEsObligatoriaYSeUsa() {
        // With these session values the form shows the interest field and uses the typed rate in
        // place of 20%.
        new SessionManager(RuntimeEnvironment.getApplication())
                .setUsuario("1", "Carlos Cobrador", "1", "Ruta Centro", "20", "1000000", "1");
        NuevoPrestamo p = abrir();
        assertEquals(View.VISIBLE, p.findViewById(R.id.p_valorinteres).getVisibility());
        llenar(p, "100000", "10");
        p.findViewById(R.id.btnRegisterPrestamo).performClick();
        // While the field is shown, leaving the rate empty counts as a missing field.
        assertEquals("Ingrese todos los campos", ShadowToast.getTextOfLatestToast());

        escribir(p, R.id.p_valorinteres, "10");
        p.findViewById(R.id.btnRegisterPrestamo).performClick();
        // A typed rate of 10 gives 110000, paid in installments of 11000.
        assertEquals("100,000|110,000|10|11,000.00|" + LocalDate.now().plusDays(1), confirmacion());
    }

    /** Opens the screen as list_Prestamos's menu item newRg does, once that list has loaded. */
    private NuevoPrestamo abrir() {
        list_Prestamos lista = ruta();
        // Waits until the latest dialog is no longer showing, so the menu item acts on a loaded
        // list.
        esperar(() -> !ShadowDialog.getLatestDialog().isShowing());
        shadowOf(lista).clickMenuItem(R.id.newRg);
        return Robolectric.buildActivity(NuevoPrestamo.class, siguiente(lista)).setup().get();
    }

    /**
     * Fills every required field, so a test can blank one to see it rejected.
     */
    static void llenar(Activity a, String monto, String cuotas) {
        escribir(a, R.id.p_nombre_cliente, "Ana Perez");
        escribir(a, R.id.p_clienteId, "1020");
        escribir(a, R.id.p_direccion, "Calle 5");
        escribir(a, R.id.p_telefono, "3001234567");
        escribir(a, R.id.p_valorprestamo, monto);
        escribir(a, R.id.p_numcuotas, cuotas);
    }

    @SuppressWarnings("unchecked")
    static void elegirTipo(Activity a, String tipo) {
        Spinner s = a.findViewById(R.id.p_tipoprestamo);
        s.setSelection(((ArrayAdapter<CharSequence>) s.getAdapter()).getPosition(tipo));
        // The spinner's selection is delivered through the main looper, and idling runs the
        // listener so dependent views such as the weekday checkboxes update.
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** Amount, total, installments, installment value and start date of the open confirmation. */
    static String confirmacion() {
        Dialog d = ShadowDialog.getLatestDialog();
        assertTrue(d.isShowing());
        StringBuilder sb = new StringBuilder();
        // Fields are joined with "|" in this fixed order, matching the expected strings in the
        // tests.
        for (int id : new int[]{R.id.p_valorprestado, R.id.p_valortotal, R.id.v_num_cuota, R.id.p_valorcuota, R.id.v_fecha_inicio}) {
            sb.append(sb.length() > 0 ? "|" : "").append(((TextView) d.findViewById(id)).getText());
        }
        return sb.toString();
    }

    /** Presses the confirmation's send button and waits for the screen to close on success. */
    static void confirmar(Activity a) {
        ShadowDialog.getLatestDialog().findViewById(R.id.btnRegisterPrestamo).performClick();
        // Sending is asynchronous, and success finishes the form.
        esperar(a::isFinishing);
    }

    /** Due date and value of each installment, as InfoPrestamo reads them. */
    static String cuotas(int idPrestamo) throws Exception {
        // Each installment becomes "date value|", so 10 installments give 10 segments, each ending
        // in "|".
        JSONArray datos = servidor("cuotas_cobrar/" + idPrestamo, null).getJSONArray("datos");
        StringBuilder sb = new StringBuilder();
        for (int i = 0; i < datos.length(); i++) {
            sb.append(datos.getJSONObject(i).getString("fecha_vencimiento")).append(' ')
                    .append(datos.getJSONObject(i).getInt("total_cuota")).append('|');
        }
        return sb.toString();
    }
}
