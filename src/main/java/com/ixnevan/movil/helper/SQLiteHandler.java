package com.ixnevan.movil.helper;

/**
 * Base de datos local de la app. DatosDia declara un campo de este tipo; ninguna pantalla la usa aun.
 */
public class SQLiteHandler {
}
