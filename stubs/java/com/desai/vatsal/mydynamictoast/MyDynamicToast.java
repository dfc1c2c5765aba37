/*
 * Each message kind shows a short toast of white text on its own background colour.
 */
package com.desai.vatsal.mydynamictoast;

import android.content.Context;
import android.graphics.Color;
import android.widget.TextView;
import android.widget.Toast;

/**
 * Stand-in for the MyDynamicToast library (no registry serves it): a toast whose background
 * colour tells the kind of message.
 */
public class MyDynamicToast {

    public static void informationMessage(Context context, String message) {
        mostrar(context, message, Color.rgb(0x15, 0x65, 0xC0));
    }

    public static void successMessage(Context context, String message) {
        mostrar(context, message, Color.rgb(0x2E, 0x7D, 0x32));
    }

    public static void warningMessage(Context context, String message) {
        mostrar(context, message, Color.rgb(0xE6, 0x51, 0x00));
    }

    public static void errorMessage(Context context, String message) {
        mostrar(context, message, Color.rgb(0xC6, 0x28, 0x28));
    }

    private static void mostrar(Context context, String message, int color) {
        Toast toast = Toast.makeText(context, message, Toast.LENGTH_SHORT);
        TextView vista = new TextView(context);
        vista.setText(message);
        vista.setTextColor(Color.WHITE);
        vista.setBackgroundColor(color);
        vista.setPadding(32, 16, 32, 16);
        toast.setView(vista);
        toast.show();
    }
}
