/*
 * Screen that records a new expense. The user types a concept and an amount, and the amount field
 * gets thousands commas as they type. The register button strips those commas and builds a JSON
 * body with today's date and the session user id. When the device is online, it posts that body
 * through the shared Volley queue with no retries. The progress dialog is shown before sending and
 * hidden in both the success and error listeners, and the activity finishes only when the server
 * answers with estado 1.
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
import com.ixnevan.movil.helper.NumberTextWatcherForThousand;
import com.ixnevan.movil.helper.SessionManager;
import com.ixnevan.movil.helper.Utilidades;

import java.util.HashMap;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Registra un gasto del usuario: fecha, valor, concepto e id de usuario.
 */
public class activity_gasto extends AppCompatActivity {

    /**
     * Holds the menu passed to onCreateOptionsMenu; it stays null until the framework builds the
     * options menu.
     */
    public Menu menu;
    private SessionManager session;
    /**
     * Created once in onCreate and made non-cancelable, so the user cannot dismiss it while the
     * POST is pending.
     */
    private ProgressDialog pDialog;
    private EditText g_concepto, g_valor;
    private Button btnGasto;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_gasto);

        Toolbar toolbar = (Toolbar) findViewById(R.id.toolbar);
        setSupportActionBar(toolbar);
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        getSupportActionBar().setTitle("Nuevo Gasto");

        session = new SessionManager(getApplicationContext());
        pDialog = new ProgressDialog(this);
        pDialog.setCancelable(false);
        g_concepto = findViewById(R.id.g_concepto);
        g_valor = findViewById(R.id.g_valor);
        // The watcher rewrites the field after every edit, so typing 15000 shows 15,000, and the
        // text read on submit can contain commas.
        g_valor.addTextChangedListener(new NumberTextWatcherForThousand(g_valor));

        btnGasto = findViewById(R.id.btnRegGasto);

        btnGasto.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // The concept is trimmed, so a concept made only of spaces counts as empty and is
                // rejected below.
                String concepto = g_concepto.getText().toString().trim();
                // Removes the commas added by the watcher: 1,500,000 becomes 1500000, while a
                // decimal part such as .5 is kept as typed; the amount is not trimmed.
                String valor = g_valor.getText().toString().replaceAll("\\,", "");

                // Both fields must be non-empty, otherwise nothing is sent and a warning toast is
                // shown while the screen stays open.
                if (!concepto.isEmpty() && !valor.isEmpty()) {

                    JSONObject json = new JSONObject();
                    try {
                        // The date comes from the device clock in yyyy-MM-dd form, and the amount
                        // is sent as a string, not as a number.
                        json.put("fecha", Utilidades.diaActual());
                        json.put("valor", valor);
                        json.put("concepto", concepto);
                        // Falls back to "0" when no user id has been saved in the session.
                        json.put("id_usuario", session.getIdUser());
                    } catch (JSONException e) {
                        e.printStackTrace();
                    }

                    // Connectivity is checked before the request is built, so when offline no
                    // progress dialog appears and the screen stays open.
                    if (Utilidades.isOnline(getApplicationContext())) {
                        registrarGasto(json);
                    } else {
                        MyDynamicToast.informationMessage(getApplicationContext(), "No hay conexión a Internet");
                    }

                } else {
                    MyDynamicToast.warningMessage(activity_gasto.this, "Ingrese todos los campos");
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
        // The toolbar back arrow, enabled in onCreate, closes the screen without sending anything;
        // the call still falls through to the superclass.
        if (id == android.R.id.home) {
            finish();
        }
        return super.onOptionsItemSelected(item);
    }

    /**
     * Desloguear Usuario
     * */
    private void logoutUser() {
        // Only the login flag is cleared; the stored user and route values remain in the
        // preferences until setUsuario overwrites them.
        session.setLogin(false);
        Intent intent = new Intent(this, LoginActivity.class);
        startActivity(intent);
        finish();
    }

    private void registrarGasto(JSONObject json) {
        // The dialog is shown before the request is queued, and each listener hides it, so it
        // never stays up after a reply or an error.
        pDialog.setMessage("Consultando ...");
        showDialog();

        JsonObjectRequest strReq = new JsonObjectRequest(Request.Method.POST,
                AppConfig.URL_REG_GASTO, json, new Response.Listener<JSONObject>() {

            @Override
            public void onResponse(JSONObject response) {
                hideDialog();
                try {
                    // The reply must carry an integer estado: 1 means saved, and any other value
                    // shows the server's mensaje and leaves the form filled for another try. A
                    // missing estado or mensaje throws JSONException, which is reported in a toast
                    // instead.
                    int estado = response.getInt("estado");
                    if (estado == 1) {
                        MyDynamicToast.successMessage(activity_gasto.this, "Gasto registrado");
                        // Closes the screen only after a confirmed save.
                        finish();
                    } else {
                        MyDynamicToast.errorMessage(activity_gasto.this, response.getString("mensaje"));
                    }
                } catch (JSONException e) {
                    e.printStackTrace();
                    MyDynamicToast.errorMessage(activity_gasto.this, "Intentelo nuevamente" + e.getMessage());
                }
            }
        }, new Response.ErrorListener() {
            @Override
            public void onErrorResponse(VolleyError error) {
                // Network failures, timeouts and HTTP error statuses all land here with one
                // generic message, and the screen stays open so the button can be pressed again.
                MyDynamicToast.errorMessage(activity_gasto.this, "Sin conexión");
                hideDialog();
            }
        }) {
            @Override
            public Map<String, String> getHeaders() throws AuthFailureError {
                HashMap<String, String> headers = new HashMap<String, String>();
                // Every request carries the authorization header whose value is kept in AppConfig.
                headers.put("Autorizacion", AppConfig.Autorizacion);
                return headers;
            }
        };
        // Sin reintentos, para no registrar el gasto dos veces.
        RetryPolicy policy = new DefaultRetryPolicy(DefaultRetryPolicy.DEFAULT_TIMEOUT_MS, 0, DefaultRetryPolicy.DEFAULT_BACKOFF_MULT);
        // The zero-retry policy set here survives queuing because addToRequestQueue2, unlike
        // addToRequestQueue, does not replace the request's policy.
        strReq.setRetryPolicy(policy);
        AppController.getInstance().addToRequestQueue2(strReq);
    }

    private void showDialog() {
        if (!pDialog.isShowing())
            pDialog.show();
    }

    private void hideDialog() {
        if (pDialog.isShowing())
            pDialog.dismiss();
    }
}
