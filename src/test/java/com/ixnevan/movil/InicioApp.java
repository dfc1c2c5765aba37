/*
 * Boots the app from SplashActivity under Robolectric with native graphics, renders the screen and
 * its latest dialog into one PNG, and prints every text shown. The splash view is drawn first,
 * then the dialog window is drawn centred over it, as a dialog sits on screen.
 */
package com.ixnevan.movil;

import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.os.Looper;
import android.view.View;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowDialog;

import java.io.File;
import java.io.FileOutputStream;

/**
 * Arranque de la app bajo Robolectric (su anfitrion), contra el servidor ya iniciado con
 * "python3 stubs/servidor.py": abre SplashActivity, guarda target/inicio.png e imprime los textos
 * que muestra. No corre con las pruebas; el README da su comando.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class InicioApp {

    @Test
    public void iniciar() throws Exception {
        SplashActivity splash = Robolectric.buildActivity(SplashActivity.class).setup().get();
        // Runs posted work so the dialog and loaded texts are present before drawing.
        shadowOf(Looper.getMainLooper()).idle();
        View pantalla = splash.getWindow().getDecorView();
        Dialog dialogo = ShadowDialog.getLatestDialog();
        Bitmap imagen = Bitmap.createBitmap(pantalla.getWidth(), pantalla.getHeight(), Bitmap.Config.ARGB_8888);
        Canvas lienzo = new Canvas(imagen);
        pantalla.draw(lienzo);
        View ventana = dialogo.getWindow().getDecorView();
        // Centring offset: for a 1080-wide screen and an 800-wide dialog, the canvas moves 140
        // pixels right.
        lienzo.translate((pantalla.getWidth() - ventana.getWidth()) / 2f, (pantalla.getHeight() - ventana.getHeight()) / 2f);
        ventana.draw(lienzo);
        File archivo = new File("target/inicio.png");
        try (FileOutputStream salida = new FileOutputStream(archivo)) {
            imagen.compress(Bitmap.CompressFormat.PNG, 100, salida);
        }
        System.out.println("Pantalla guardada en " + archivo.getAbsolutePath());
        System.out.print(PruebaBase.textos(pantalla) + PruebaBase.textos(ventana));
    }
}
