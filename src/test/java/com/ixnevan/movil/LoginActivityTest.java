/*
 * Tests sign-in and sign-out. The stored session decides what LoginActivity does on start: with a
 * login it jumps straight to the route list and finishes, and without one it stays on its form.
 * The tests set that flag through SessionManager and log in through the form. They also open every
 * screen with one shared set of extras to check that its settings menu item signs out and returns
 * to the form.
 */
package com.ixnevan.movil;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;

import com.ixnevan.movil.helper.SessionManager;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.time.LocalDate;

/** Inicio de sesion y cierre de sesion desde el menu de cada pantalla. */
public class LoginActivityTest extends PruebaBase {

    @Test
    public void ingresaGuardaLaRutaYDespuesAbreLaRutaDeUnaVez() {
        // Equipo sin sesion, con valores de otra ruta guardados: el ingreso debe reemplazarlos.
        SessionManager sesion = new SessionManager(RuntimeEnvironment.getApplication());
        // Overwrites earlier route values so the test shows that signing in replaces them.
        sesion.setUsuario("0", "", "0", "", "0", "0", "0");
        sesion.setLogin(false);
        LoginActivity login = ingresar("cobrador", "1234");
        // Login is asynchronous, and success finishes the activity.
        esperar(login::isFinishing);

        Intent aRuta = siguiente(login);
        assertRuta(aRuta);
        // La tasa (20 %) y el maximo de la ruta, guardados en la sesion, rigen el nuevo prestamo.
        list_Prestamos ruta = Robolectric.buildActivity(list_Prestamos.class, aRuta).setup().get();
        shadowOf(ruta).clickMenuItem(R.id.newRg);
        NuevoPrestamo nuevo = Robolectric.buildActivity(NuevoPrestamo.class, siguiente(ruta)).setup().get();
        escribir(nuevo, R.id.p_nombre_cliente, "Ana Ruiz");
        escribir(nuevo, R.id.p_clienteId, "1001");
        escribir(nuevo, R.id.p_telefono, "3001234567");
        escribir(nuevo, R.id.p_direccion, "Calle 5");
        escribir(nuevo, R.id.p_valorprestamo, "500000");
        escribir(nuevo, R.id.p_numcuotas, "10");
        nuevo.findViewById(R.id.btnRegisterPrestamo).performClick();
        String confirmacion = textosDialogo();
        // 500000 at the route's 20% is 600000, split into 10 installments of 60000.
        assertTrue(confirmacion, confirmacion.contains("600,000") && confirmacion.contains("60,000.00"));

        // The saved login sends a fresh LoginActivity to the route at once.
        LoginActivity otra = Robolectric.buildActivity(LoginActivity.class).setup().get();
        assertRuta(siguiente(otra));
        assertTrue(otra.isFinishing());
    }

    @Test
    public void camposVaciosOClaveIncorrectaNoIngresan() {
        new SessionManager(RuntimeEnvironment.getApplication()).setLogin(false);
        // An empty password is rejected on the spot, without showing any dialog.
        LoginActivity login = ingresar("cobrador", "");
        assertEquals("Ingrese todos los campos", ShadowToast.getTextOfLatestToast());
        assertNull(ShadowDialog.getLatestDialog());

        escribir(login, R.id.clave, "9999");
        login.findViewById(R.id.btnLogin).performClick();
        // A wrong password is answered by the server, so the toast is awaited.
        esperar(() -> "Usuario o clave incorrectos".equals(ShadowToast.getTextOfLatestToast()));
        assertFalse(login.isFinishing());
        assertNull(siguiente(login));
        assertFormulario();
    }

    @Test
    public void cerrarSesionDesdeElMenuDeCadaPantallaVuelveAlFormulario() throws Exception {
        // El prestamo 1 (cliente 1) que muestran las pantallas de prestamo.
        prestamo("Ana Ruiz", "Lunes a Domingo", "", LocalDate.now(), 50000, 5);
        // One set of extras covers every screen: route, position, loan, client ids, name, total
        // and balance.
        Intent datos = new Intent().putExtra("id_ruta", "1").putExtra("name_ruta", "Ruta Centro")
                .putExtra("posicion", "0").putExtra("id_prestamo", "1").putExtra("id_cliente", "1")
                .putExtra("cliente_id", "1").putExtra("nombre_cliente", "Ana Ruiz")
                .putExtra("total_prestamo", "60000").putExtra("saldo_prestamo", "60000");
        Class<?>[] pantallas = {list_Prestamos.class, CobrosHoy.class, InfoPrestamo.class, PagosPrestamo.class,
                ComentariosPrestamo.class, NuevoComentario.class, NuevoPrestamo.class, NuevoPrestamoAnt.class,
                ClientesAnt.class, NuevoRetiro.class, activity_gasto.class, GastosList.class, ActivityCaja.class,
                DatosDia.class, com.solbera.pompygo.NuevoPrestamo.class, com.solbera.pompygo.NuevoPrestamoAnt.class};
        for (Class<?> clase : pantallas) {
            // The login flag is restored before each screen so every sign-out starts from a
            // signed-in session.
            new SessionManager(RuntimeEnvironment.getApplication()).setLogin(true);
            Activity pantalla = Robolectric.buildActivity(clase.asSubclass(Activity.class),
                    new Intent(datos).setClass(RuntimeEnvironment.getApplication(), clase)).setup().get();
            shadowOf(pantalla).clickMenuItem(R.id.action_settings);

            // The class name is the assertion message so a failure names the screen.
            assertEquals(clase.getName(), LoginActivity.class.getName(), siguiente(pantalla).getComponent().getClassName());
            assertTrue(clase.getName(), pantalla.isFinishing());
            // After signing out, a new LoginActivity must show the form again.
            assertFormulario();
        }
    }

    private static LoginActivity ingresar(String usuario, String clave) {
        LoginActivity login = Robolectric.buildActivity(LoginActivity.class).setup().get();
        escribir(login, R.id.usuario, usuario);
        escribir(login, R.id.clave, clave);
        login.findViewById(R.id.btnLogin).performClick();
        return login;
    }

    /** Una LoginActivity nueva muestra el formulario en vez de saltar a la ruta. */
    private static void assertFormulario() {
        LoginActivity login = Robolectric.buildActivity(LoginActivity.class).setup().get();
        // No intent means it did not jump to the route.
        assertNull(siguiente(login));
        assertFalse(login.isFinishing());
        assertNotNull(login.findViewById(R.id.btnLogin));
    }

    private static void assertRuta(Intent i) {
        assertEquals(list_Prestamos.class.getName(), i.getComponent().getClassName());
        assertEquals("1", i.getStringExtra("id_ruta"));
        assertEquals("Ruta Centro", i.getStringExtra("name_ruta"));
    }
}
