/*
 * Before each test, fixes the server port once per JVM, starts the Python server on it, and polls
 * until it accepts connections. It then logs in the session used by the screens; after each test
 * the server process is killed and awaited. Subclasses use the static helpers for three jobs.
 * esperar drives the main looper until Volley callbacks meet a condition. servidor seeds or reads
 * data over plain HTTP. The view-tree helpers read what dialogs and screens show.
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
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.TextView;

import com.ixnevan.movil.app.AppConfig;
import com.ixnevan.movil.helper.SessionManager;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.ServerSocket;
import java.net.Socket;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.time.LocalDate;
import java.util.function.BooleanSupplier;

/**
 * Base de las pruebas: cada prueba arranca el servidor de stubs/servidor.py (estado nuevo) en el
 * puerto que AppConfig toma de la propiedad "cobros.url", y deja la sesion del cobrador iniciada.
 */
@RunWith(RobolectricTestRunner.class)
public abstract class PruebaBase {

    private Process servidor;

    @Before
    public void arrancarServidor() throws Exception {
        // Antes del primer uso de AppConfig: la app apunta al servidor de la prueba.
        if (System.getProperty("cobros.url") == null) {
            try (ServerSocket s = new ServerSocket(0)) {
                System.setProperty("cobros.url", "http://127.0.0.1:" + s.getLocalPort() + "/");
            }
        }
        // Cada prueba arranca un servidor nuevo: sin conexiones guardadas del anterior.
        System.setProperty("http.keepAlive", "false");
        int puerto = Integer.parseInt(System.getProperty("cobros.url").replaceAll(".*:(\\d+)/$", "$1"));
        // The relative script path needs the project root as the working directory and python3 on
        // the PATH. Output is discarded so the child never blocks on an unread pipe.
        servidor = new ProcessBuilder("python3", "stubs/servidor.py", Integer.toString(puerto))
                .redirectErrorStream(true).redirectOutput(ProcessBuilder.Redirect.DISCARD).start();
        // Retries a TCP connect every 20 ms for up to 10 s, failing the test if the server never
        // listens.
        long fin = System.currentTimeMillis() + 10000;
        while (true) {
            try (Socket s = new Socket("127.0.0.1", puerto)) {
                break;
            } catch (Exception e) {
                assertTrue("el servidor no arranco", System.currentTimeMillis() < fin);
                Thread.sleep(20);
            }
        }
        SessionManager session = new SessionManager(RuntimeEnvironment.getApplication());
        // The fifth and sixth values are the rate "20" and maximum "1000000" that the other tests
        // rely on.
        session.setUsuario("1", "Carlos Cobrador", "1", "Ruta Centro", "20", "1000000", "0");
        session.setLogin(true);
    }

    @After
    public void detenerServidor() throws Exception {
        // waitFor makes sure the process has exited and freed the port before the next test starts
        // a server on it.
        servidor.destroy();
        servidor.waitFor();
    }

    /** Deja correr el hilo principal hasta que se cumpla la condicion (respuestas de Volley). */
    static void esperar(BooleanSupplier condicion) {
        // Each pass runs everything queued on the main looper, including responses posted from
        // Volley's threads, then checks the condition. If the condition already holds after the
        // first idle, it returns at once; otherwise it sleeps 25 ms and fails after 10 s.
        long fin = System.currentTimeMillis() + 10000;
        while (true) {
            shadowOf(Looper.getMainLooper()).idle();
            if (condicion.getAsBoolean()) {
                return;
            }
            assertTrue("tiempo agotado", System.currentTimeMillis() < fin);
            try {
                Thread.sleep(25);
            } catch (InterruptedException e) {
                throw new RuntimeException(e);
            }
        }
    }

    /** Peticion directa al servidor, para preparar datos o leer su estado. */
    static JSONObject servidor(String ruta, JSONObject cuerpo) throws Exception {
        // Uses the app's own base URL and Autorizacion header. Without a body this is a GET;
        // writing a body makes HttpURLConnection send a POST. A non-2xx status makes
        // getInputStream throw, so a failed request fails the test.
        HttpURLConnection c = (HttpURLConnection) new URL(AppConfig.URL_BASE + ruta).openConnection();
        c.setRequestProperty("Autorizacion", AppConfig.Autorizacion);
        c.setRequestProperty("Content-Type", "application/json");
        if (cuerpo != null) {
            c.setDoOutput(true);
            try (OutputStream o = c.getOutputStream()) {
                o.write(cuerpo.toString().getBytes(StandardCharsets.UTF_8));
            }
        }
        try (InputStream i = c.getInputStream()) {
            ByteArrayOutputStream b = new ByteArrayOutputStream();
            i.transferTo(b);
            return new JSONObject(b.toString("UTF-8"));
        }
    }

    /** Texto de todas las vistas de texto de un arbol, para buscar lo que se muestra. */
    static String textos(View v) {
        StringBuilder sb = new StringBuilder();
        // Buttons and EditTexts are TextViews too, so their labels count; hidden views are
        // skipped. Texts come in depth-first order, one per line.
        if (v instanceof TextView && v.isShown()) {
            sb.append(((TextView) v).getText()).append('\n');
        }
        if (v instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++) {
                sb.append(textos(((ViewGroup) v).getChildAt(i)));
            }
        }
        return sb.toString();
    }

    /** La primera vista del tipo dado dentro de un arbol. */
    static <T extends View> T buscar(View v, Class<T> tipo) {
        // Depth-first pre-order, so the root itself is checked first; null when no view matches.
        if (tipo.isInstance(v)) {
            return tipo.cast(v);
        }
        if (v instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++) {
                T hallada = buscar(((ViewGroup) v).getChildAt(i), tipo);
                if (hallada != null) {
                    return hallada;
                }
            }
        }
        return null;
    }

    static String textosDialogo() {
        Dialog d = ShadowDialog.getLatestDialog();
        // Empty when no dialog was ever shown or the latest one is closed, so "" means no dialog
        // is open.
        return d == null || !d.isShowing() ? "" : textos(d.getWindow().getDecorView());
    }

    static Intent siguiente(Activity a) {
        // Pops the next started intent, so each call sees a later one; null when none was started.
        return shadowOf(a).getNextStartedActivity();
    }

    /**
     * Prestamo de la ruta 1 para un cliente nuevo, registrado en el servidor: valorPrestamo al 20 %
     * en numCuotas cuotas desde inicio; dias solo cuenta para "Personalizado". Devuelve su id.
     */
    static int prestamo(String nombre, String tipo, String dias, LocalDate inicio, int valorPrestamo, int numCuotas)
            throws Exception {
        // Integer math: 5000 gives 6000, interest 1000, and valor_cuota 6000 / 4 = 1500; uneven
        // totals are truncated. Every loan gets identificacion "1001", and the server's new id is
        // returned.
        int total = valorPrestamo * 120 / 100;
        JSONObject p = new JSONObject().put("posicion", 0).put("inicio_cobro", inicio.toString())
                .put("nombre", nombre).put("identificacion", "1001").put("id_usuario", 1)
                .put("direccion", "Calle 5").put("telefono", "3001234567").put("valor_prestamo", valorPrestamo)
                .put("tasa_interes", 20).put("valor_interes", total - valorPrestamo).put("tipo_prestamo", tipo)
                .put("dias_prestamo", dias).put("valor_total", total).put("num_cuotas", numCuotas)
                .put("id_ruta", 1).put("valor_cuota", total / numCuotas);
        return servidor("nuevo_prestamo", p).getJSONObject("datos").getInt("id");
    }

    /** Pago del cobrador al prestamo, desde la cuota dada. */
    static void pagar(int idPrestamo, int numCuota, int valor) throws Exception {
        servidor("nuevo_pago", new JSONObject().put("valor_pago", valor).put("num_cuota", numCuota)
                .put("id_prestamo", idPrestamo).put("id_usuario", 1));
    }

    /** La ruta como la abre LoginActivity. */
    static list_Prestamos ruta() {
        Intent i = new Intent(RuntimeEnvironment.getApplication(), list_Prestamos.class)
                .putExtra("id_ruta", "1").putExtra("name_ruta", "Ruta Centro");
        return Robolectric.buildActivity(list_Prestamos.class, i).setup().get();
    }

    /** Pulsa un elemento del menu y abre la pantalla que este inicia, con su intent. */
    static <T extends Activity> T abrir(Activity desde, int elemento, Class<T> pantalla) {
        // Fails if the menu item started a different screen, then builds that screen from the
        // exact intent it was given.
        shadowOf(desde).clickMenuItem(elemento);
        Intent i = siguiente(desde);
        assertEquals(pantalla.getName(), i.getComponent().getClassName());
        return Robolectric.buildActivity(pantalla, i).setup().get();
    }

    /** Borra el campo y escribe el texto tecla a tecla. */
    static void escribir(Activity a, int id, String texto) {
        EditText campo = a.findViewById(id);
        // Appending one character at a time fires text watchers on every keystroke, as typing
        // would.
        campo.setText("");
        for (char c : texto.toCharArray()) {
            campo.append(String.valueOf(c));
        }
    }

    /** El texto que muestra la vista. */
    static String texto(Activity a, int id) {
        return ((TextView) a.findViewById(id)).getText().toString();
    }

    /** Los extras de texto del intent, separados por espacios. */
    static String extras(Intent intent, String... claves) {
        StringBuilder sb = new StringBuilder();
        for (String c : claves) {
            // A missing extra shows as "null".
            sb.append(sb.length() > 0 ? " " : "").append(intent.getStringExtra(c));
        }
        return sb.toString();
    }
}
