/*
 * Lists today's expenses for the logged-in user. onCreate sets up the toolbar, the list and a
 * non-cancelable progress dialog. When online it calls listarGastos with the session's user id.
 * That method GETs AppConfig.URL_GASTOS with the id appended, builds ObjectItemData from the
 * "datos" array, and hands it to CustomAdapterGastos, which draws the concept and the formatted
 * amount in each row. The client sends no date; the URL carries only the user id. Each outcome of
 * the request hides the dialog, and when offline it is hidden at once and the list stays empty.
 */
package com.ixnevan.movil;

import android.app.ProgressDialog;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.Toolbar;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ListView;
import android.widget.TextView;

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

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Lista los gastos del dia del usuario: concepto y valor.
 */
public class GastosList extends AppCompatActivity {

    public Menu menu;
    private SessionManager session;
    private ProgressDialog pDialog;
    ListView listGastos;
    /**
     * Null until a response with at least one expense; then it holds one entry per JSON element,
     * in the same order.
     */
    ObjectGastos[] ObjectItemData = null;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_gastos_list);

        Toolbar toolbar = (Toolbar) findViewById(R.id.toolbar);
        setSupportActionBar(toolbar);
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        getSupportActionBar().setTitle("Gastos del Día");

        listGastos = (ListView) findViewById(R.id.listGastos);
        session = new SessionManager(getApplicationContext());

        pDialog = new ProgressDialog(this);
        pDialog.setCancelable(false);
        pDialog.setMessage("Consultando ...");
        // Shown before the connectivity check, so the offline branch must hide it.
        showDialog();

        if (Utilidades.isOnline(getApplicationContext())) {
            // The user id comes from the session, not the intent, so this screen needs no extras.
            listarGastos(session.getIdUser());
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
        if (id == R.id.action_settings) {
            // Logout returns true so the superclass is skipped.
            logoutUser();
            return true;
        }
        if (id == android.R.id.home) {
            // The up arrow closes the screen, then falls through to the superclass.
            finish();
        }
        return super.onOptionsItemSelected(item);
    }

    /**
     * Desloguear Usuario
     * */
    private void logoutUser() {
        // Clearing the login flag makes LoginActivity show its form rather than jump to a route.
        session.setLogin(false);
        Intent intent = new Intent(this, LoginActivity.class);
        startActivity(intent);
        // Finished so that back from login does not return here.
        finish();
    }

    private void listarGastos(String id_usuario) {
        // A GET with a null body; the user id is concatenated straight onto the base URL.
        JsonObjectRequest strReq = new JsonObjectRequest(Request.Method.GET, AppConfig.URL_GASTOS + id_usuario, null, new Response.Listener<JSONObject>() {

            @Override
            public void onResponse(JSONObject response) {
                try {
                    // A missing "estado" throws into the catch, which only hides the dialog and
                    // logs.
                    int estado = response.getInt("estado");
                    if (estado == 1) {
                        JSONArray data = response.getJSONArray("datos");
                        // An empty array shows "Sin gastos registrados" and sets no adapter, so
                        // ObjectItemData stays null.
                        if (data.length() > 0) {
                            // Sized to the response; for example, two elements give two rows.
                            ObjectItemData = new ObjectGastos[data.length()];
                            for (int i = 0; i < data.length(); i++) {
                                JSONObject json = data.getJSONObject(i);
                                // All three keys are required; one missing key throws out of the
                                // loop into the catch, so no adapter is set.
                                ObjectItemData[i] = new ObjectGastos(json.getString("concepto"),
                                        json.getString("valor"), json.getString("fecha"));
                            }
                            // The adapter is built with the application context only to get its
                            // LayoutInflater.
                            listGastos.setAdapter(new CustomAdapterGastos(getApplicationContext(), ObjectItemData));
                        } else {
                            MyDynamicToast.informationMessage(getApplicationContext(), "Sin gastos registrados");
                        }
                        // Reached for both the filled and the empty case.
                        hideDialog();
                    } else {
                        // Any status other than 1 shows the "mensaje" text.
                        MyDynamicToast.informationMessage(getApplicationContext(), response.getString("mensaje"));
                        hideDialog();
                    }
                } catch (JSONException e) {
                    e.printStackTrace();
                    hideDialog();
                    Log.i("Websocket", "Error " + e.getMessage());
                }
            }
        }, new Response.ErrorListener() {

            @Override
            public void onErrorResponse(VolleyError error) {
                // Network and HTTP errors are only logged; the dialog closes and the list stays
                // empty.
                Log.i("Websocket", "Error " + error.getMessage());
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
        // Queuing returns immediately; results arrive through the listeners above.
        AppController.getInstance().addToRequestQueue(strReq);
    }

    private void showDialog() {
        // Guarded so that a second call does nothing.
        if (!pDialog.isShowing())
            pDialog.show();
    }

    private void hideDialog() {
        // Guarded so that paths with a closed dialog can still call it.
        if (pDialog.isShowing())
            pDialog.dismiss();
    }

    /**
     * One expense, with valor kept as the raw JSON string; formatting happens only when the row is
     * drawn.
     */
    public class ObjectGastos {
        public String concepto;
        public String valor;
        public String fecha;

        public ObjectGastos(String concepto, String valor, String fecha) {
            this.concepto = concepto;
            this.valor = valor;
            this.fecha = fecha;
        }
    }

    public class CustomAdapterGastos extends BaseAdapter {

        LayoutInflater mInflater;
        ObjectGastos[] data = null;

        public CustomAdapterGastos(Context ctx, ObjectGastos[] data) {
            mInflater = LayoutInflater.from(ctx);
            this.data = data;
        }

        @Override
        public int getCount() {
            // Needs a non-null array; listarGastos builds it only with at least one entry.
            return data.length;
        }

        @Override
        public Object getItem(int position) {
            // Returns the position, not the ObjectGastos.
            return position;
        }

        @Override
        public long getItemId(int position) {
            return position;
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            if (convertView == null) {
                // Rows are recycled, so both text views are rewritten on every call to replace the
                // previous expense's values.
                convertView = mInflater.inflate(R.layout.gasto_row, parent, false);
            }
            ((TextView) convertView.findViewById(R.id.gr_concepto)).setText(data[position].concepto);
            ((TextView) convertView.findViewById(R.id.gr_valor)).setText(Utilidades.formatNumber(data[position].valor));
            return convertView;
        }
    }
}
