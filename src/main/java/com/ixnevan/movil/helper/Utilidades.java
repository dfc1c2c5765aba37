/*
 * Static helpers for dates in the server's formats, a connectivity check and amount formatting.
 * Date strings follow the device clock and time zone, and a new SimpleDateFormat is made per call,
 * so only the shared symbol set is kept between calls.
 */
package com.ixnevan.movil.helper;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;

import java.text.DecimalFormat;
import java.text.DecimalFormatSymbols;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Locale;

/**
 * Fechas en el formato del servidor, conexion y formato de montos ("1,250.00"): comas de miles y
 * punto decimal sin importar el idioma del equipo, porque las pantallas quitan "," y ".00".
 */
public class Utilidades {

    private static final DecimalFormatSymbols SIMBOLOS = DecimalFormatSymbols.getInstance(Locale.US);

    public static boolean isOnline(Context context) {
        ConnectivityManager cm = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo netInfo = cm.getActiveNetworkInfo();
        // Returns false when there is no active network at all.
        return netInfo != null && netInfo.isAvailable() && netInfo.isConnected();
    }

    public static String diaActual() {
        return new SimpleDateFormat("yyyy-MM-dd", Locale.US).format(Calendar.getInstance().getTime());
    }

    public static String diaSiguiente() {
        Calendar c = Calendar.getInstance();
        // Adding a day rolls the month and year over, so the last day of December gives the first
        // of January.
        c.add(Calendar.DAY_OF_MONTH, 1);
        return new SimpleDateFormat("yyyy-MM-dd", Locale.US).format(c.getTime());
    }

    public static String dateTimeActual() {
        return new SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale.US).format(Calendar.getInstance().getTime());
    }

    /**
     * Parte de fecha de una fecha y hora: "2017-05-12 14:49:58" da "2017-05-12".
     */
    public static String StringToDate(String fechaHora) {
        // Keeps what comes before the first space after trimming; input without a space comes back
        // trimmed and whole.
        return fechaHora.trim().split(" ")[0];
    }

    public static String formatNumber(String numero) {
        // The input is parsed as a double, so it must not contain commas: 12000 gives 12,000.00,
        // and 1,000 throws NumberFormatException.
        return new DecimalFormat("#,##0.00", SIMBOLOS).format(Double.parseDouble(numero));
    }

    public static String formatNumberInt(String numero) {
        // Rounds with DecimalFormat's default half-even mode, so 2.5 gives 2.
        return new DecimalFormat("#,##0", SIMBOLOS).format(Double.parseDouble(numero));
    }
}
