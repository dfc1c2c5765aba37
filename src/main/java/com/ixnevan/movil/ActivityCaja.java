/*
 * Shows the day's cash figures for the logged-in user. onCreate sets up the toolbar, the session,
 * a non-cancelable progress dialog and the five amount views. If Utilidades.isOnline reports a
 * connection, it calls consultarCaja. That method POSTs the user id and the current day to
 * AppConfig.URL_CAJA on the shared AppController queue, and its listener fills the views from the
 * "datos" object or reports the status. Every way out of the request hides the dialog again:
 * success, status 19, any other status, bad JSON or a network error. When offline the dialog is
 * hidden at once and the views keep their layout text.
 */
package com.ixnevan.movil;

import android.app.ProgressDialog;
import android.content.Intent;
import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.Toolbar;
import android.util.Log;
import android.view.Menu;
import android.view.MenuItem;
import android.widget.TextView;

import cn.refactor.lib.colordialog.PromptDialog;

import com.android.volley.AuthFailureError;
import com.android.volley.Request;
import com.android.volley.Response;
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
 * Caja del dia en la ruta del usuario: cobrado, prestado, gastos, retiros y caja.
 */
public class ActivityCaja extends AppCompatActivity {

    public Menu menu;
    private SessionManager session;
    private ProgressDialog pDialog;
    /**
     * Written only by the status 1 branch of consultarCaja; until then they show whatever the
     * layout sets.
     */
    private TextView cj_cobrado, cj_prestado, cj_gastos, cj_retiros, cj_caja;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_caja);

        Toolbar toolbar = (Toolbar) findViewById(R.id.toolbar);
        setSupportActionBar(toolbar);
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        getSupportActionBar().setTitle("Caja");

        session = new SessionManager(getApplicationContext());
        pDialog = new ProgressDialog(this);
        // Not cancelable, so back or an outside touch cannot close it; it goes away only through
        // hideDialog, which every response path calls.
        pDialog.setCancelable(false);

        cj_cobrado = (TextView) findViewById(R.id.cj_cobrado);
        cj_prestado = (TextView) findViewById(R.id.cj_prestado);
        cj_gastos = (TextView) findViewById(R.id.cj_gastos);
        cj_retiros = (TextView) findViewById(R.id.cj_retiros);
        cj_caja = (TextView) findViewById(R.id.cj_caja);

        pDialog.setMessage("Consultando ...");
        // The dialog is shown before the connectivity check, so the offline branch below has to
        // hide it again.
        showDialog();

        if (Utilidades.isOnline(getApplicationContext())) {
            consultarCaja();
        } else {
            MyDynamicToast.informationMessage(getApplicationContext(), "No hay conexión a Internet");
            hideDialog();
        }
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
        // Logout returns true here, so the superclass handler is skipped for it.
        if (id == R.id.action_settings) {
            logoutUser();
            return true;
        }
        // The up arrow enabled in onCreate just closes this screen; the call then still falls
        // through to the superclass.
        if (id == android.R.id.home) {
            finish();
        }
        return super.onOptionsItemSelected(item);
    }

    /**
     * Desloguear Usuario
     * */
    private void logoutUser() {
        // Only the login flag is cleared; LoginActivity then finds isLoggedIn false and shows its
        // form instead of opening the saved route.
        session.setLogin(false);
        Intent intent = new Intent(this, LoginActivity.class);
        startActivity(intent);
        // Finishing here keeps back from the login screen from returning to this one.
        finish();
    }

    private void consultarCaja() {
        // The body is {"id_usuario": session user id, "fecha_dia": Utilidades.diaActual()}, so the
        // day comes from the device.
        JSONObject json = new JSONObject();
        try {
            json.put("id_usuario", session.getIdUser());
            json.put("fecha_dia", Utilidades.diaActual());
        } catch (JSONException e) {
            e.printStackTrace();
        }

        // A POST with the JSON body; Volley delivers both listeners on the main thread, which lets
        // them set the views directly.
        JsonObjectRequest strReq = new JsonObjectRequest(Request.Method.POST, AppConfig.URL_CAJA, json, new Response.Listener<JSONObject>() {

            @Override
            public void onResponse(JSONObject response) {
                try {
                    // A missing "estado" makes getInt throw, which goes to the catch, where the
                    // dialog is only hidden and the error logged.
                    int estado = response.getInt("estado");
                    // Each field is read with getString and passed through
                    // Utilidades.formatNumber. If a key is missing, the exception stops the
                    // sequence, so earlier views may be updated while later ones keep their old
                    // text.
                    if (estado == 1) {
                        JSONObject json = response.getJSONObject("datos");
                        cj_cobrado.setText(Utilidades.formatNumber(json.getString("cobrado")));
                        cj_prestado.setText(Utilidades.formatNumber(json.getString("prestado")));
                        cj_gastos.setText(Utilidades.formatNumber(json.getString("gastos")));
                        cj_retiros.setText(Utilidades.formatNumber(json.getString("retiros")));
                        cj_caja.setText(Utilidades.formatNumber(json.getString("caja")));
                        hideDialog();
                    } else if (estado == 19) {
                        hideDialog();
                        new PromptDialog(ActivityCaja.this)
                                .setDialogType(PromptDialog.DIALOG_TYPE_WARNING)
                                .setAnimationEnable(true)
                                .setTitleText("Fecha Incorrecta")
                                .setContentText("Por favor verifique la fecha de su dispositivo")
                                .setPositiveListener(getString(R.string.ok), new PromptDialog.OnPositiveListener() {
                                    @Override
                                    public void onClick(PromptDialog dialog) {
                                        dialog.dismiss();
                                    }
                                }).show();
                    } else {
                        // Any other status shows the "mensaje" text; if that key is missing, the
                        // catch below still hides the dialog.
                        MyDynamicToast.informationMessage(ActivityCaja.this, response.getString("mensaje"));
                        hideDialog();
                    }
                } catch (JSONException e) {
                    e.printStackTrace();
                    hideDialog();
                    Log.i("Ver", "Error " + e.getMessage());
                }
            }
        }, new Response.ErrorListener() {

            @Override
            public void onErrorResponse(VolleyError error) {
                // Network and HTTP failures are only logged; the user sees the dialog close and
                // the views unchanged.
                Log.i("Websocket", "Error " + error.getMessage());
                hideDialog();
            }
        }) {

            @Override
            public Map<String, String> getHeaders() throws AuthFailureError {
                HashMap<String, String> headers = new HashMap<String, String>();
                // Every request carries the fixed AppConfig.Autorizacion value in an
                // "Autorizacion" header.
                headers.put("Autorizacion", AppConfig.Autorizacion);
                return headers;
            }
        };
        // Queuing returns at once; the result arrives later through the listeners above.
        AppController.getInstance().addToRequestQueue(strReq);
    }

    private void showDialog() {
        // The isShowing check makes repeated calls do nothing.
        if (!pDialog.isShowing())
            pDialog.show();
    }

    private void hideDialog() {
        // The same guard lets hideDialog run on paths where the dialog is already closed.
        if (pDialog.isShowing())
            pDialog.dismiss();
    }
}
