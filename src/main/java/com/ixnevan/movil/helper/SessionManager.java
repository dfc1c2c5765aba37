/*
 * Stores the collector's login flag, user and route values in one private SharedPreferences file.
 * The preferences handle is a static field assigned by every constructor call. That lets the
 * static readers work without an instance, but only after some SessionManager has been built.
 * Writes use apply, so reads in the same process see new values at once while the disk write
 * happens later.
 */
package com.ixnevan.movil.helper;

import android.content.Context;
import android.content.SharedPreferences;

/**
 * Guarda la sesion del cobrador: si inicio sesion, su usuario y los valores de su ruta.
 * Los valores de la ruta se leen tanto de forma estatica como desde una instancia.
 */
public class SessionManager {

    private static final String PREF_NAME = "CobrosMovilLogin";
    private static final String KEY_IS_LOGGEDIN = "isLoggedIn";
    private static final String KEY_ID_USUARIO = "id_usuario";
    private static final String KEY_NOMBRE = "nombre";
    private static final String KEY_ID_RUTA = "id_ruta";
    private static final String KEY_NOMBRE_RUTA = "nombre_ruta";
    private static final String KEY_T_INTERES = "t_interes";
    private static final String KEY_T_MAXIMO = "t_maximo";
    private static final String KEY_INT_ACTIVO = "int_activo";
    private static final String KEY_POSICION = "posicion";

    private static SharedPreferences pref;

    public SessionManager(Context context) {
        // The application context is used, so the static field does not keep the creating activity
        // alive.
        pref = context.getApplicationContext().getSharedPreferences(PREF_NAME, Context.MODE_PRIVATE);
    }

    public void setLogin(boolean isLoggedIn) {
        pref.edit().putBoolean(KEY_IS_LOGGEDIN, isLoggedIn).apply();
    }

    public boolean isLoggedIn() {
        return pref.getBoolean(KEY_IS_LOGGEDIN, false);
    }

    /**
     * All seven values are written in one edit and saved together; the position key is stored
     * separately by setPrefPosicion.
     */
    public void setUsuario(String id_usuario, String nombre, String id_ruta, String nombre_ruta,
                           String t_interes, String t_maximo, String int_activo) {
        pref.edit().putString(KEY_ID_USUARIO, id_usuario).putString(KEY_NOMBRE, nombre)
                .putString(KEY_ID_RUTA, id_ruta).putString(KEY_NOMBRE_RUTA, nombre_ruta)
                .putString(KEY_T_INTERES, t_interes).putString(KEY_T_MAXIMO, t_maximo)
                .putString(KEY_INT_ACTIVO, int_activo).apply();
    }

    public String getIdUser() {
        // Ids and rates fall back to "0" and the route name to an empty string when nothing has
        // been stored.
        return pref.getString(KEY_ID_USUARIO, "0");
    }

    public String getIdRuta() {
        return pref.getString(KEY_ID_RUTA, "0");
    }

    public String getNombreRuta() {
        return pref.getString(KEY_NOMBRE_RUTA, "");
    }

    public static String getPrefIntRuta() {
        return pref.getString(KEY_T_INTERES, "0");
    }

    public static String getPrefMaxPrestamo() {
        return pref.getString(KEY_T_MAXIMO, "0");
    }

    public static String getPrefIntActivo() {
        return pref.getString(KEY_INT_ACTIVO, "0");
    }

    public static void setPrefPosicion(String posicion) {
        pref.edit().putString(KEY_POSICION, posicion).apply();
    }

    public static String getPosPrestamo() {
        return pref.getString(KEY_POSICION, "0");
    }
}
