/*
 * Application subclass that keeps one lazily created Volley queue for the whole app and exposes
 * itself through a static instance set in onCreate. Screens add requests through one of two
 * methods. Reads get a fixed 10 s timeout with one retry, while writes keep whatever retry policy
 * the request already has, so a registration is not sent twice.
 */
package com.ixnevan.movil.app;

import android.app.Application;

import com.android.volley.DefaultRetryPolicy;
import com.android.volley.Request;
import com.android.volley.RequestQueue;
import com.android.volley.toolbox.Volley;

/**
 * Aplicacion: guarda la cola de peticiones Volley que usan todas las pantallas.
 */
public class AppController extends Application {

    public static final String TAG = AppController.class.getSimpleName();

    private RequestQueue mRequestQueue;

    private static AppController mInstance;

    @Override
    public void onCreate() {
        super.onCreate();
        mInstance = this;
    }

    /**
     * Returns null until the application's onCreate has run.
     */
    public static synchronized AppController getInstance() {
        return mInstance;
    }

    public RequestQueue getRequestQueue() {
        // Created on first use from the application context, so the queue is not tied to any
        // single activity.
        if (mRequestQueue == null) {
            mRequestQueue = Volley.newRequestQueue(getApplicationContext());
        }
        return mRequestQueue;
    }

    /**
     * Consultas: 10 s de espera y un reintento.
     */
    public <T> void addToRequestQueue(Request<T> req) {
        req.setTag(TAG);
        req.setRetryPolicy(new DefaultRetryPolicy(10000, 1, DefaultRetryPolicy.DEFAULT_BACKOFF_MULT));
        getRequestQueue().add(req);
    }

    /**
     * Registros: la peticion conserva su propia politica (sin reintentos), para no enviarse dos veces.
     */
    public <T> void addToRequestQueue2(Request<T> req) {
        req.setTag(TAG);
        getRequestQueue().add(req);
    }
}
