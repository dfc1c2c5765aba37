/*
 * Screen for recording a withdrawal: the button handler reads a description and an amount, builds
 * a JSON body with today's date and the session user's id, and passes it to registrarRetiro. That
 * method POSTs the body through Volley while a non-cancelable progress dialog is shown. Both
 * callbacks dismiss the dialog. A reply with estado 1 closes the screen, and any other reply shows
 * the server's mensaje. The options menu reuses the main menu with most items hidden, and its
 * settings item logs the user out.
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

public class NuevoRetiro extends AppCompatActivity {

    public Menu menu;
    private SessionManager session;
    private ProgressDialog pDialog;
    private EditText r_descripcion, r_valor;
    private Button btnRetiro;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_nuevo_retiro);

        Toolbar toolbar = (Toolbar) findViewById(R.id.toolbar);
        setSupportActionBar(toolbar);
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        getSupportActionBar().setTitle("Nuevo Retiro");

        session = new SessionManager(getApplicationContext());
        pDialog = new ProgressDialog(this);
        pDialog.setCancelable(false);
        r_descripcion = findViewById(R.id.r_descripcion);
        r_valor = findViewById(R.id.r_valor);
        // The click handler removes every comma from this field's text, so any thousands
        // separators in the field never reach the request body.
        r_valor.addTextChangedListener(new NumberTextWatcherForThousand(r_valor));

        btnRetiro = findViewById(R.id.btnRegRetiro);

        btnRetiro.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                String descripcion = r_descripcion.getText().toString().trim();
                // The description is trimmed but the amount is not, and the amount is sent as a
                // string; for example "12,500" becomes "12500".
                String valor = r_valor.getText().toString().replaceAll("\\,","");

                // Both fields must be non-empty; an amount containing only commas counts as empty
                // after the replacement.
                if (!descripcion.isEmpty() && !valor.isEmpty()) {

                    JSONObject json = new JSONObject();
                    // A JSONException is only printed, so the request still goes out with
                    // whichever fields were put before the failure.
                    try {
                        json.put("fecha",Utilidades.diaActual());
                        json.put("valor",valor);
                        json.put("concepto",descripcion);
                        json.put("id_usuario", session.getIdUser());
                    } catch (JSONException e) {
                        e.printStackTrace();
                    }

                    if(Utilidades.isOnline(getApplicationContext())){
                        registrarRetiro(json);
                    }else{
                        MyDynamicToast.informationMessage(getApplicationContext(),"No hay conexión a Internet");
                        // hideDialog checks isShowing, so this call does nothing when no request
                        // has shown the dialog.
                        hideDialog();
                    }

                } else {
                    MyDynamicToast.warningMessage(NuevoRetiro.this,"Ingrese todos los campos");
                }
            }
        });

    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        this.menu = menu;
        getMenuInflater().inflate(R.menu.menu_main, menu);
        // The shared menu_main is inflated and six entries are hidden; action_settings, newGt and
        // the home arrow are handled in onOptionsItemSelected.
        menu.findItem(R.id.loadCliente).setVisible(false);
        menu.findItem(R.id.newRg).setVisible(false);
        menu.findItem(R.id.newRt).setVisible(false);
        menu.findItem(R.id.menu_prestamo).setVisible(false);
        menu.findItem(R.id.loadCobrosHoy).setVisible(false);
        menu.findItem(R.id.loadAllPrestamos).setVisible(false);
        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        int id = item.getItemId();
        if (id == R.id.action_settings) {
            logoutUser();
            return true;
        } else {
            // Opening the gasto screen does not return early; the selection still falls through to
            // the superclass.
            if (id == R.id.newGt) {
                Intent intent = new Intent(this, activity_gasto.class);
                startActivity(intent);
            }
            if (id == android.R.id.home) {
                finish();
            }
            return super.onOptionsItemSelected(item);
        }
    }

    /**
     * Desloguear Usuario
     * */
    private void logoutUser() {
        // The login flag is cleared before LoginActivity starts, and finish removes this screen so
        // Back cannot return to it.
        session.setLogin(false);
        Intent intent = new Intent(this, LoginActivity.class);
        startActivity(intent);
        finish();
    }

    private void registrarRetiro(JSONObject json){
        pDialog.setMessage("Consultando ...");
        // The dialog was made non-cancelable in onCreate, so it stays until a callback calls
        // hideDialog.
        showDialog();

        JsonObjectRequest strReq = new JsonObjectRequest(Request.Method.POST,
                AppConfig.URL_REG_RETIRO, json, new Response.Listener<JSONObject>() {

            @Override
            public void onResponse(JSONObject response) {
                hideDialog();
                try {
                    // A missing "estado" or "mensaje" throws JSONException, which the catch below
                    // reports with the exception text.
                    int estado = response.getInt("estado");
                    if(estado == 1){
                        MyDynamicToast.successMessage(NuevoRetiro.this,"Retiro registrado");
                        // Closing on success returns the user to the previous screen.
                        finish();
                    }else{
                        MyDynamicToast.errorMessage(NuevoRetiro.this,response.getString("mensaje"));
                    }
                } catch (JSONException e) {
                    e.printStackTrace();
                    MyDynamicToast.errorMessage(NuevoRetiro.this,"Intentelo nuevamente"+e.getMessage());
                }
            }
        }, new Response.ErrorListener() {
            @Override
            public void onErrorResponse(VolleyError error) {
                // Any Volley failure shows the same no-connection message, including a timeout or
                // an HTTP error status.
                MyDynamicToast.errorMessage(NuevoRetiro.this,"Sin conexión");
                hideDialog();
            }
        }){
            @Override
            public Map getHeaders() throws AuthFailureError {
                Map headers = new HashMap();
                // Every request from this screen carries the configured value in an "Autorizacion"
                // header.
                headers.put("Autorizacion", AppConfig.Autorizacion);
                return headers;
            }
        };
        int socketTimeout = DefaultRetryPolicy.DEFAULT_TIMEOUT_MS;
        // With zero retries the POST is attempted once with Volley's default timeout, so the
        // backoff multiplier has no effect and a slow server goes straight to onErrorResponse.
        RetryPolicy policy = new DefaultRetryPolicy(socketTimeout, 0, DefaultRetryPolicy.DEFAULT_BACKOFF_MULT);
        strReq.setRetryPolicy(policy);
        // The request goes onto the application-wide queue held by AppController.
        AppController.getInstance().addToRequestQueue2(strReq);
    }

    private void showDialog() {
        // The isShowing guard makes repeated show calls harmless.
        if (!pDialog.isShowing())
            pDialog.show();
    }

    private void hideDialog() {
        if (pDialog.isShowing())
            pDialog.dismiss();
    }
}
