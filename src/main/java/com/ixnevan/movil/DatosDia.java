/*
 * Shows the current user's collection figures for today: the total due, the amount collected, the
 * amount still to collect, a percentage and a rating. onCreate shows the progress dialog and, if
 * the device is online, DebidoCobrar posts the user id and today's date. A successful reply fills
 * the three figures, picks the rating text and starts a background thread that raises pStatus step
 * by step up to the percentage. Each step is posted to the main thread through handler. estado 19
 * opens a warning about the device date, and any other estado shows the server's message.
 */
package com.ixnevan.movil;

import android.app.ProgressDialog;
import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Bundle;
import android.os.Handler;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.Toolbar;
import android.util.Log;
import android.view.Menu;
import android.view.MenuItem;
import android.widget.Button;
import android.widget.ProgressBar;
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
import com.ixnevan.movil.helper.SQLiteHandler;
import com.ixnevan.movil.helper.SessionManager;
import com.ixnevan.movil.helper.Utilidades;

import java.util.HashMap;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

public class DatosDia extends AppCompatActivity {

    private ProgressDialog pDialog;
    private SessionManager session;

    public Menu menu;
    public Context mContext;
    private TextView dc_avance;
    private TextView dc_totaldia;
    private TextView txtstate;
    private TextView dc_cobrado;
    private TextView dc_porcobrar;
    private TextView txtProgress;
    private Button btnRBase;

    private ProgressBar progressBar;
    /**
     * Current step of the progress animation; the worker thread reads and raises it in its loop,
     * starting from 0.
     */
    private int pStatus = 0;
    /**
     * Created on the main thread during field setup, so the runnables posted to it run on the UI
     * thread, where the views may be changed.
     */
    private Handler handler = new Handler();
    private SQLiteHandler db;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.datos_dia);

        Toolbar toolbar = (Toolbar) findViewById(R.id.toolbar);
        setSupportActionBar(toolbar);
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        getSupportActionBar().setTitle("Datos del Día");

        session = new SessionManager(getApplicationContext());
        pDialog = new ProgressDialog(this);
        pDialog.setCancelable(false);
        mContext = getApplicationContext();

        dc_totaldia = (TextView) findViewById(R.id.dc_totaldia);
        dc_cobrado = (TextView) findViewById(R.id.dc_cobrado);
        dc_porcobrar = (TextView) findViewById(R.id.dc_porcobrar);
        txtProgress = (TextView) findViewById(R.id.txtProgress);
        txtstate = (TextView) findViewById(R.id.txtstate);
        progressBar = (ProgressBar) findViewById(R.id.progressBar);


        pDialog.setMessage("Consultando ...");
        showDialog();

        // Offline, the dialog is hidden at once; online, it stays up until one of the DebidoCobrar
        // callbacks hides it.
        if (isOnline(mContext)) {
            DebidoCobrar();
        } else {
            MyDynamicToast.informationMessage(mContext, "No hay conexión a Internet");
            hideDialog();
        }

    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        int id = item.getItemId();
        if (id == R.id.action_settings) {
            logoutUser();
            return true;
        } else {
            // Unlike logout, these branches fall through to the superclass call and do not finish
            // this activity.
            if (id == R.id.newRg) {
                MyDynamicToast.informationMessage(DatosDia.this, "Nueva Ruta");
            }

            if (id == R.id.loadGastos) {
                Intent intent = new Intent(DatosDia.this, GastosList.class);
                startActivity(intent);
            }

            if (id == R.id.newGt) {
                Intent intent = new Intent(DatosDia.this, activity_gasto.class);
                startActivity(intent);
            }


            if (id == android.R.id.home) {
                finish();
            }

            return super.onOptionsItemSelected(item);
        }
    }

    private void logoutUser() {
        session.setLogin(false);
        Intent intent = new Intent(DatosDia.this, LoginActivity.class);
        startActivity(intent);
        finish();
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        this.menu = menu;
        // The ids hidden below must all exist in menu_main, because findItem returns null for an
        // unknown id.
        getMenuInflater().inflate(R.menu.menu_main, menu);

        MenuItem loadCliente = menu.findItem(R.id.loadCliente);
        loadCliente.setVisible(false);

        MenuItem newRg = menu.findItem(R.id.newRg);
        newRg.setVisible(false);

        MenuItem menu_prestamo = menu.findItem(R.id.menu_prestamo);
        menu_prestamo.setVisible(false);

        MenuItem loadAllCl = menu.findItem(R.id.loadAllCl);
        loadAllCl.setVisible(false);

        MenuItem loadGastos = menu.findItem(R.id.loadGastos);
        loadGastos.setVisible(false);

        MenuItem loadCaja = menu.findItem(R.id.loadCaja);
        loadCaja.setVisible(false);

        MenuItem newGt = menu.findItem(R.id.newGt);
        newGt.setVisible(false);

        MenuItem newRt = menu.findItem(R.id.newRt);
        newRt.setVisible(false);

        MenuItem loadCobrosHoy = menu.findItem(R.id.loadCobrosHoy);
        loadCobrosHoy.setVisible(false);

        MenuItem loadAllPrestamos = menu.findItem(R.id.loadAllPrestamos);
        loadAllPrestamos.setVisible(false);

        MenuItem loadDebCobrar = menu.findItem(R.id.loadDebCobrar);
        loadDebCobrar.setVisible(false);

        return true;
    }


    /**
     * Posts the session's user id and the date from Utilidades.diaActual. The reply's "datos"
     * object carries "total_cobrar" (still pending) and "cobrado" (collected) as strings.
     */
    private void DebidoCobrar() {
        JSONObject json = new JSONObject();
        //json data
        try {
            json.put("id_usuario", session.getIdUser());
            json.put("fecha_dia", Utilidades.diaActual());

        } catch (JSONException e) {
            e.printStackTrace();
        }

        JsonObjectRequest strReq = new JsonObjectRequest(Request.Method.POST, AppConfig.URL_DEBIDO_COBRAR, json, new Response.Listener<JSONObject>() {

            @Override
            public void onResponse(JSONObject response) {
                try {
                    int estado = response.getInt("estado");
                    if (estado == 1) {

                        JSONObject json = response.getJSONObject("datos");

                        // The day's total is the pending amount plus the collected amount: with
                        // total_cobrar "700" and cobrado "300", total_dia is 1000.
                        float total_dia = Float.parseFloat(json.getString("total_cobrar")) + Float.parseFloat(json.getString("cobrado"));
                        dc_totaldia.setText(Utilidades.formatNumber(Float.toString(total_dia)));
                        dc_cobrado.setText(Utilidades.formatNumber(json.getString("cobrado")));
                        dc_porcobrar.setText(Utilidades.formatNumber(json.getString("total_cobrar")));

                        // Percentage collected, cut toward zero by the int cast: 300 of 1000 gives
                        // 30.0, so avanceint is 30 and the rating below is "Malo".
                        float avance = (Float.parseFloat(json.getString("cobrado")) / total_dia) * 100;
                        int avanceint = (int) avance;
                        // Rating bands: below 50 is Malo, 50 to 69 Regular, 70 to 89 Bueno, and 90
                        // or more Muy Bueno.
                        if (avanceint < 50) {
                            txtstate.setText("Malo");
                        } else if (avanceint < 70) {
                            txtstate.setText("Regular");
                        } else if (avanceint < 90) {
                            txtstate.setText("Bueno");
                        } else {
                            txtstate.setText("Muy Bueno");
                        }
                        hideDialog();
                        // Counts from pStatus up to and including avanceint, one step every 30 ms,
                        // so 30 percent takes 31 posts and about one second. Each step copies
                        // pStatus into a final local because the posted runnable runs later, after
                        // pStatus has moved on.
                        new Thread(new Runnable() {
                            public void run() {
                                while (pStatus <= avanceint) {
                                    final int paso = pStatus;
                                    handler.post(new Runnable() {
                                        public void run() {
                                            progressBar.setProgress(paso);
                                            txtProgress.setText(paso + " %");
                                        }
                                    });
                                    try {
                                        Thread.sleep(30);
                                    } catch (InterruptedException e) {
                                        // An interruption is only printed, and the loop goes on.
                                        e.printStackTrace();
                                    }
                                    pStatus++;
                                }
                            }
                        }).start();


                    } else if (estado == 19) {
                        hideDialog();
                        new PromptDialog(DatosDia.this)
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
                        MyDynamicToast.informationMessage(DatosDia.this, response.getString("mensaje"));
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
                Log.i("Websocket", "Error " + error.getMessage());
                hideDialog();
            }
        }) {

            // Every request from this screen sends the "Autorizacion" header from AppConfig.
            @Override
            public Map<String, String> getHeaders() throws AuthFailureError {
                HashMap<String, String> headers = new HashMap<String, String>();
                headers.put("Autorizacion", AppConfig.Autorizacion);
                return headers;
            }
        };
        AppController.getInstance().addToRequestQueue(strReq);

    }


    /**
     * Both dialog helpers check isShowing first, so repeated calls have no extra effect.
     */
    private void showDialog() {
        if (!pDialog.isShowing())
            pDialog.show();
    }

    private void hideDialog() {
        if (pDialog.isShowing())
            pDialog.dismiss();

    }

    /**
     * Returns true only when an active network is both available and connected; having no active
     * network gives false.
     */
    public static boolean isOnline(Context context) {
        ConnectivityManager connectivity = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo netInfo = connectivity.getActiveNetworkInfo();
        if (netInfo != null && netInfo.isAvailable() && netInfo.isConnected()) {

            return true;
        } else {

            return false;
        }
    }

}
