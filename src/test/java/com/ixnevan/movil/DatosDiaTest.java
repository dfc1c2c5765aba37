/*
 * Robolectric tests for the day-summary screen and for how the data and form screens act offline
 * or with empty fields. They check the totals and rating label of the summary, the rating at each
 * band edge, and the wrong-date dialog shown when the device's day differs from the server's. They
 * also check that offline or incomplete forms show a toast, leave no progress dialog showing, keep
 * the screen open and send nothing.
 */
package com.ixnevan.movil;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;

import com.ixnevan.movil.helper.SessionManager;

import org.json.JSONObject;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.time.LocalDate;
import java.time.ZoneId;
import java.util.TimeZone;

/** Datos del dia, sus calificaciones y la fecha incorrecta; sin conexion y campos vacios. */
public class DatosDiaTest extends PruebaBase {

    @Test
    public void datosDelDiaDesdeLaRuta() throws Exception {
        pagar(prestamo("Ana Ruiz", "Lunes a Domingo", "", LocalDate.now(), 50000, 5), 1, 9000); // cuota de hoy: 12,000
        DatosDia datos = abrir(ruta(), R.id.loadDebCobrar, DatosDia.class);

        // 9,000 paid of a 12,000 installment is 75 %, inside the 70 to 89 % Bueno band, and 3,000
        // remains to collect.
        assertEquals("Bueno", calificacion(datos));
        assertEquals("12,000.00", texto(datos, R.id.dc_totaldia));
        assertEquals("9,000.00", texto(datos, R.id.dc_cobrado));
        assertEquals("3,000.00", texto(datos, R.id.dc_porcobrar));
    }

    @Test
    public void calificacionEnLosBordesDeCadaFranja() throws Exception {
        int id = prestamo("Ana Ruiz", "Lunes a Domingo", "", LocalDate.now(), 50000, 5);
        // Pagos acumulados sobre la cuota de hoy (12,000) y el avance que dan.
        int[] pagos = {5880, 120, 2280, 120, 2280, 120};
        String[] esperadas = {"Malo", "Regular", "Regular", "Bueno", "Bueno", "Muy Bueno"}; // 49, 50, 69, 70, 89, 90 %
        // Payments accumulate on one loan: the totals 5,880, 6,000, 8,280, 8,400, 10,680 and
        // 10,800 over 12,000 give 49, 50, 69, 70, 89 and 90 %.
        for (int k = 0; k < pagos.length; k++) {
            pagar(id, 1, pagos[k]);
            // A fresh screen is built after each payment so each rating reflects the new running
            // total.
            assertEquals("pago " + k, esperadas[k], calificacion(Robolectric.buildActivity(DatosDia.class).setup().get()));
        }
    }

    @Test
    public void fechaDelEquipoDistintaALaDelServidor() {
        TimeZone zona = TimeZone.getDefault();
        // Un equipo con la zona horaria mal puesta envia otra fecha que la del servidor.
        String otra = LocalDate.now(ZoneId.of("Etc/GMT-14")).equals(LocalDate.now()) ? "Etc/GMT+12" : "Etc/GMT-14";
        TimeZone.setDefault(TimeZone.getTimeZone(otra));
        // The default zone is restored in finally so a failed assertion does not leak the changed
        // zone into later tests.
        try {
            DatosDia datos = Robolectric.buildActivity(DatosDia.class).setup().get();
            esperar(() -> textosDialogo().contains("Fecha Incorrecta"));
            assertTrue(textosDialogo().contains("Por favor verifique la fecha de su dispositivo"));
            // The rating label stays empty while the date is wrong.
            assertEquals("", texto(datos, R.id.txtstate));
            buscar(ShadowDialog.getLatestDialog().getWindow().getDecorView(), Button.class).performClick();
            // After the dialog's button is pressed, no dialog text remains.
            assertEquals("", textosDialogo());
        } finally {
            TimeZone.setDefault(zona);
        }
    }

    @Test
    public void sinConexionAvisaYNoEnviaNada() throws Exception {
        // With no active network, Utilidades.isOnline returns false for every screen built
        // afterwards.
        shadowOf((ConnectivityManager) RuntimeEnvironment.getApplication()
                .getSystemService(Context.CONNECTIVITY_SERVICE)).setActiveNetworkInfo(null);
        for (Class<? extends Activity> pantalla : java.util.List.of(DatosDia.class, GastosList.class,
                ActivityCaja.class, ClientesAnt.class)) {
            ShadowToast.reset();
            Robolectric.buildActivity(pantalla, conExtras(pantalla)).setup();
            assertEquals(pantalla.getName(), "No hay conexión a Internet", ShadowToast.getTextOfLatestToast());
            // Offline screens must not leave the progress dialog showing.
            assertFalse(ShadowDialog.getLatestDialog().isShowing());
        }
        new SessionManager(RuntimeEnvironment.getApplication()).setLogin(false);
        llenarYEnviar(LoginActivity.class, "No hay conexión a Internet", R.id.btnLogin, R.id.usuario, "cobrador", R.id.clave, "1234");
        llenarYEnviar(NuevoRetiro.class, "No hay conexión a Internet", R.id.btnRegRetiro,
                R.id.r_descripcion, "Entrega", R.id.r_valor, "15000");
        llenarYEnviar(activity_gasto.class, "No hay conexión a Internet", R.id.btnRegGasto,
                R.id.g_concepto, "Gasolina", R.id.g_valor, "15000");
        llenarYEnviar(NuevoComentario.class, "No hay conexión a Internet", R.id.btnRegComentario,
                R.id.n_descripcion, "Paga el viernes");

        // The server must hold zero retiros and gastos for user 1 and no comments for loan 1, so
        // none of the offline forms reached it.
        JSONObject caja = servidor("caja", new JSONObject().put("id_usuario", 1)).getJSONObject("datos");
        assertEquals(0, caja.getInt("retiros") + caja.getInt("gastos"));
        assertEquals(0, servidor("comentarios_prestamo/1", null).getJSONArray("datos").length());
    }

    @Test
    public void camposVaciosNoSeEnvian() throws Exception {
        // Each case fills only one of the two required fields; the comment case enters only
        // spaces, which must count as empty.
        llenarYEnviar(NuevoRetiro.class, "Ingrese todos los campos", R.id.btnRegRetiro, R.id.r_valor, "15000");
        llenarYEnviar(NuevoRetiro.class, "Ingrese todos los campos", R.id.btnRegRetiro, R.id.r_descripcion, "Entrega");
        llenarYEnviar(activity_gasto.class, "Ingrese todos los campos", R.id.btnRegGasto, R.id.g_valor, "15000");
        llenarYEnviar(activity_gasto.class, "Ingrese todos los campos", R.id.btnRegGasto, R.id.g_concepto, "Gasolina");
        llenarYEnviar(NuevoComentario.class, "Ingrese el comentario", R.id.btnRegComentario, R.id.n_descripcion, "   ");
    }

    /** Abre la pantalla como la abre su llamador, escribe los campos (id, texto, ...) y pulsa el boton. */
    private static void llenarYEnviar(Class<? extends Activity> pantalla, String aviso, int boton, Object... campos) {
        // Resetting first makes the assertion read this screen's toast, not one left from an
        // earlier call.
        ShadowToast.reset();
        Activity a = Robolectric.buildActivity(pantalla, conExtras(pantalla)).setup().get();
        // The fields must come as pairs of an id followed by its text.
        for (int k = 0; k < campos.length; k += 2) {
            ((EditText) a.findViewById((Integer) campos[k])).setText((String) campos[k + 1]);
        }
        a.findViewById(boton).performClick();
        assertEquals(pantalla.getName(), aviso, ShadowToast.getTextOfLatestToast());
        Dialog progreso = ShadowDialog.getLatestDialog();
        // Either no dialog was created or the last one is closed, and isFinishing false shows the
        // screen stayed open for a retry.
        assertTrue(pantalla.getName(), progreso == null || !progreso.isShowing());
        assertFalse(a.isFinishing());
    }

    private static Intent conExtras(Class<? extends Activity> pantalla) {
        // Carries route and loan extras so every screen under test opens with the values its
        // caller would pass.
        return new Intent(RuntimeEnvironment.getApplication(), pantalla).putExtra("id_ruta", "1")
                .putExtra("name_ruta", "Ruta Centro").putExtra("id_prestamo", "1").putExtra("nombre_cliente", "Ana Ruiz");
    }

    private static String calificacion(DatosDia datos) {
        TextView estado = datos.findViewById(R.id.txtstate);
        // Polls until the rating label is non-empty before reading it.
        esperar(() -> estado.length() > 0);
        return estado.getText().toString();
    }
}
