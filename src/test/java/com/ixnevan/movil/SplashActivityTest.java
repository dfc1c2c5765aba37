/*
 * Checks the access code dialog SplashActivity shows at launch. A wrong code leaves a toast, keeps
 * the dialog open and starts nothing; AppConfig.CODE starts LoginActivity and finishes the splash.
 * The code field is the first EditText in the dialog's view tree.
 */
package com.ixnevan.movil;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.app.AlertDialog;
import android.widget.EditText;

import com.ixnevan.movil.app.AppConfig;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

public class SplashActivityTest extends PruebaBase {

    @Test
    public void codigoIncorrectoSeQuedaYCorrectoAbreLogin() {
        SplashActivity splash = Robolectric.buildActivity(SplashActivity.class).setup().get();
        AlertDialog dialogo = (AlertDialog) ShadowAlertDialog.getLatestAlertDialog();
        EditText codigo = buscar(dialogo.getWindow().getDecorView(), EditText.class);

        codigo.setText("1111");
        dialogo.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        assertEquals("Codigo Incorrecto", ShadowToast.getTextOfLatestToast());
        assertTrue(dialogo.isShowing());
        assertNull(siguiente(splash));

        codigo.setText(AppConfig.CODE);
        dialogo.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        assertEquals(LoginActivity.class.getName(), siguiente(splash).getComponent().getClassName());
        assertTrue(splash.isFinishing());
    }
}
