/*
 * Holds the server endpoints, the authorization header value and the access code as static
 * constants. Every endpoint is the base URL with a path appended. The base is read once, when the
 * class is first initialized, from the cobros.url system property, so that property must be set
 * before any code touches AppConfig.
 */
package com.ixnevan.movil.app;

/**
 * Direcciones del servidor, clave de autorizacion y codigo de acceso.
 * La URL base se toma de la propiedad del sistema "cobros.url" (por defecto el servidor de este equipo).
 */
public class AppConfig {
    /**
     * The base must end with a slash, because each path is appended directly: base + "reg_gasto"
     * gives URL_REG_GASTO.
     */
    public static final String URL_BASE = System.getProperty("cobros.url", "http://127.0.0.1:8080/");

    /**
     * Sent as the value of the Autorizacion header, as registrarGasto in activity_gasto does.
     */
    public static final String Autorizacion = "cobros-movil-2017";
    // Codigo de acceso que pide SplashActivity
    public static final String CODE = "2468";

    public static final String URL_LOGIN = URL_BASE + "login";
    /**
     * Paths ending in a slash are prefixes to which an id is appended, as the test's
     * comentarios_prestamo/1 request shows; paths without one are used as they stand.
     */
    public static final String URL_COBROS_CURDATE = URL_BASE + "cobros_curdate/";
    public static final String URL_COBROS_HOY = URL_BASE + "cobros_hoy/";
    public static final String URL_CLIENTES_RUTA = URL_BASE + "clientes_ruta/";
    public static final String URL_CLIENTES_ANT = URL_BASE + "clientes_ant/";
    public static final String URL_CUOTAS_COBRAR = URL_BASE + "cuotas_cobrar/";
    public static final String SALDO_PRESTAMO = URL_BASE + "saldo_prestamo/";
    public static final String URL_PAGOS_PRESTAMO = URL_BASE + "pagos_prestamo/";
    public static final String URL_COMENTARIOS_PRESTAMO = URL_BASE + "comentarios_prestamo/";
    public static final String URL_INFO_PRESTAMO = URL_BASE + "info_prestamo/";
    public static final String URL_GASTOS = URL_BASE + "gastos/";
    public static final String URL_TASA_INTERES = URL_BASE + "tasa_interes";
    public static final String NUEVO_PAGO = URL_BASE + "nuevo_pago";
    public static final String URL_ELIMINAR_PAGO = URL_BASE + "eliminar_pago";
    public static final String URL_NUEVO_COMENTARIO = URL_BASE + "nuevo_comentario";
    public static final String URL_ELIMINAR_COMENTARIO = URL_BASE + "eliminar_comentario";
    public static final String URL_NUEVO_PRESTAMO = URL_BASE + "nuevo_prestamo";
    public static final String URL_NUEVO_PRESTAMO_ANT = URL_BASE + "nuevo_prestamo_ant";
    public static final String URL_CAMBIAR_POSICION = URL_BASE + "cambiar_posicion";
    public static final String URL_DEBIDO_COBRAR = URL_BASE + "debido_cobrar";
    public static final String URL_REG_RETIRO = URL_BASE + "reg_retiro";
    public static final String URL_REG_GASTO = URL_BASE + "reg_gasto";
    public static final String URL_CAJA = URL_BASE + "caja";
}
