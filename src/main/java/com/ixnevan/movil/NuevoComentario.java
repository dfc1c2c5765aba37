/*
 * Sends a single comment for the loan whose id arrives as the "id_prestamo" extra. onCreate reads
 * that extra and sets up the form. The button handler builds a JSON body with the loan id, the
 * trimmed text, the session user id and Utilidades.dateTimeActual, then calls registrarComentario
 * when online. That method POSTs the body to AppConfig.URL_NUEVO_COMENTARIO with retries turned
 * off, through AppController's addToRequestQueue2. On status 1 it starts ComentariosPrestamo with
 * the same extras this screen received, then finishes. ID_PRESTAMO_G is the only state carried
 * from setup to the click handler.
 */
package com.ixnevan.movil;

import android.app.ProgressDialog;
import android.content.Intent;
import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.Toolbar;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;

import com.android.volley.AuthFailureError;
import com.android.volley.DefaultRetryPolicy;
import com.android.volley.Request;
import com.android.volley.Response;
import com.android.volley.RetryPolicy;
import com.android.volley.VolleyError;
import com.android.volley.toolbox.JsonObjectRequest;
import com.desai.vatsal.mydynamictoast.MyDynamicToast;
import com.ixnevan.movil.app.AppConfig;
import com.ixnevan.movil.app.AppController;
import com.ixnevan.movil.helper.SessionManager;
import com.ixnevan.movil.helper.Utilidades;

import java.util.HashMap;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Registra un comentario en el prestamo recibido ("id_prestamo") y vuelve a la lista de
 * comentarios de ese prestamo, que se cerro al abrir esta pantalla.
 */
public class NuevoComentario extends AppCompatActivity {

    public Menu menu;
    private SessionManager session;
    private ProgressDialog pDialog;
    private EditText n_descripcion;
    private Button btnComentario;
    /**
     * Set once in onCreate from the intent and read in the click handler for each send.
     */
    public String ID_PRESTAMO_G;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_nuevo_comentario);

        Toolbar toolbar = (Toolbar) findViewById(R.id.toolbar);
        setSupportActionBar(toolbar);
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        getSupportActionBar().setTitle("Nuevo Comentario");

        Bundle b = getIntent().getExtras();
        // The caller must include "id_prestamo" in the extras; the whole Bundle is also reused
        // when returning.
        ID_PRESTAMO_G = b.getString("id_prestamo");

        session = new SessionManager(getApplicationContext());
        pDialog = new ProgressDialog(this);
        pDialog.setCancelable(false);
        n_descripcion = findViewById(R.id.n_descripcion);
        btnComentario = findViewById(R.id.btnRegComentario);

        btnComentario.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Trimmed, so text made only of spaces counts as empty.
                String descripcion = n_descripcion.getText().toString().trim();

                // Empty text shows a warning and sends nothing.
                if (!descripcion.isEmpty()) {

                    JSONObject json = new JSONObject();
                    try {
                        json.put("id_prestamo", ID_PRESTAMO_G);
                        json.put("descripcion", descripcion);
                        json.put("id_usuario", session.getIdUser());
                        // The timestamp is taken when the button is pressed, not when the screen
                        // opened.
                        json.put("fecha_hora", Utilidades.dateTimeActual());
                    } catch (JSONException e) {
                        e.printStackTrace();
                    }

                    // Offline only shows a toast; the text stays for another try.
                    if (Utilidades.isOnline(getApplicationContext())) {
                        registrarComentario(json);
                    } else {
                        MyDynamicToast.informationMessage(getApplicationContext(), "No hay conexión a Internet");
                    }

                } else {
                    MyDynamicToast.warningMessage(NuevoComentario.this, "Ingrese el comentario");
                }
            }
        });
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        this.menu = menu;
        getMenuInflater().inflate(R.menu.menu_main, menu);
        // Solo queda action_settings (cerrar sesion).
        menu.findItem(R.id.loadCliente).setVisible(false);
        menu.findItem(R.id.newRg).setVisible(false);
        menu.findItem(R.id.newRt).setVisible(false);
        menu.findItem(R.id.menu_prestamo).setVisible(false);
        menu.findItem(R.id.loadCobrosHoy).setVisible(false);
        menu.findItem(R.id.loadAllPrestamos).setVisible(false);
        menu.findItem(R.id.loadAllCl).setVisible(false);
        menu.findItem(R.id.loadGastos).setVisible(false);
        menu.findItem(R.id.loadCaja).setVisible(false);
        menu.findItem(R.id.newGt).setVisible(false);
        menu.findItem(R.id.loadDebCobrar).setVisible(false);
        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        int id = item.getItemId();
        if (id == R.id.action_settings) {
            logoutUser();
            return true;
        }
        if (id == android.R.id.home) {
            finish();
        }
        return super.onOptionsItemSelected(item);
    }

    /**
     * Desloguear Usuario
     * */
    private void logoutUser() {
        session.setLogin(false);
        Intent intent = new Intent(this, LoginActivity.class);
        startActivity(intent);
        finish();
    }

    private void registrarComentario(JSONObject json) {
        pDialog.setMessage("Enviando ...");
        // The dialog is not cancelable, so it blocks further presses until a response or error
        // closes it.
        showDialog();

        JsonObjectRequest strReq = new JsonObjectRequest(Request.Method.POST,
                AppConfig.URL_NUEVO_COMENTARIO, json, new Response.Listener<JSONObject>() {

            @Override
            public void onResponse(JSONObject response) {
                // Hidden before parsing, so every branch runs with the dialog closed.
                hideDialog();
                try {
                    int estado = response.getInt("estado");
                    if (estado == 1) {
                        MyDynamicToast.successMessage(NuevoComentario.this, "Comentario registrado");
                        // Vuelve a los comentarios del mismo prestamo con los extras recibidos.
                        Intent intent = new Intent(NuevoComentario.this, ComentariosPrestamo.class);
                        // Reuses the whole incoming Bundle, so any extras ComentariosPrestamo
                        // needs besides "id_prestamo" must have been passed into this screen.
                        intent.putExtras(getIntent().getExtras());
                        startActivity(intent);
                        // Finished so that back from the comment list does not reopen this form.
                        finish();
                    } else {
                        // Any status other than 1 shows the "mensaje" text, and the form keeps
                        // what was typed.
                        MyDynamicToast.errorMessage(NuevoComentario.this, response.getString("mensaje"));
                    }
                } catch (JSONException e) {
                    e.printStackTrace();
                    // The exception message is appended directly after "Intentelo nuevamente".
                    MyDynamicToast.errorMessage(NuevoComentario.this, "Intentelo nuevamente" + e.getMessage());
                }
            }
        }, new Response.ErrorListener() {
            @Override
            public void onErrorResponse(VolleyError error) {
                // With retries off, a single timeout ends here too, and whether the server stored
                // the comment is then unknown.
                MyDynamicToast.errorMessage(NuevoComentario.this, "Sin conexión");
                hideDialog();
            }
        }) {
            @Override
            public Map<String, String> getHeaders() throws AuthFailureError {
                HashMap<String, String> headers = new HashMap<String, String>();
                // The fixed AppConfig.Autorizacion value goes in an "Autorizacion" header.
                headers.put("Autorizacion", AppConfig.Autorizacion);
                return headers;
            }
        };
        // Sin reintentos, para no registrar el comentario dos veces.
        RetryPolicy policy = new DefaultRetryPolicy(DefaultRetryPolicy.DEFAULT_TIMEOUT_MS, 0, DefaultRetryPolicy.DEFAULT_BACKOFF_MULT);
        // The arguments are (timeout, retries, backoff multiplier). Zero retries means exactly one
        // attempt with the default timeout, so the multiplier never applies.
        strReq.setRetryPolicy(policy);
        // Sent through addToRequestQueue2 rather than the addToRequestQueue entry point the list
        // screens use.
        AppController.getInstance().addToRequestQueue2(strReq);
    }

    private void showDialog() {
        // Guarded so that repeated calls do nothing.
        if (!pDialog.isShowing())
            pDialog.show();
    }

    private void hideDialog() {
        // Guarded so that paths where the dialog is already closed can still call it.
        if (pDialog.isShowing())
            pDialog.dismiss();
    }
}
