/*
 * Shows the payments of one loan: listarPagos fetches them by GET with the loan id appended to
 * AppConfig.URL_PAGOS_PRESTAMO and builds ObjectPagos rows, which CustomAdapterPagos renders into
 * listPagos. Only the last row can get a delete icon, and only when its payment date matches
 * today. Tapping that icon asks for confirmation, then eliminarPago posts the delete, reloads the
 * rows through listarPagosUpdate and sets pago_eliminado to "true". terminarActividad returns that
 * flag to the caller with setResult when the screen closes by the up arrow, the back key or
 * onBackPressed. Each request carries an "Autorizacion" header and goes through the shared
 * AppController queue, while pDialog is shown before the first load and hidden by the callbacks.
 */
package com.ixnevan.movil;

import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.Intent;
import android.os.Build;
import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.Toolbar;
import android.util.Log;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import cn.refactor.lib.colordialog.ColorDialog;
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

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class PagosPrestamo extends AppCompatActivity {
    public Menu menu;
    public Context mContext;
    /**
     * Rows from the last successful listing; a new array replaces it on each fetch, and the
     * adapter built from it holds the same reference.
     */
    ObjectPagos ObjectItemData[] = null;
    public CustomAdapterPagos cus;
    ListView listPagos;
    public Dialog dialogx;
    /**
     * Loan id taken from the "id_prestamo" extra; eliminarPago's success path reuses it to reload
     * the list.
     */
    public String ID_PRESTAMO_G;
    private ProgressDialog pDialog;
    private SessionManager session;
    /**
     * Kept as a string; it holds "false" until a delete succeeds and is sent back as the
     * "pago_eliminado" extra by terminarActividad.
     */
    public String pago_eliminado = "false";

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_pagos);
        initView();
        listPagos = (ListView) findViewById(R.id.listPagos);
        // Session manager
        session = new SessionManager(getApplicationContext());
        mContext = getApplicationContext();
        // The starting intent must carry extras with "id_prestamo" and "nombre_cliente"; without
        // extras getExtras returns null and the next line would throw.
        Bundle b = getIntent().getExtras();
        ID_PRESTAMO_G = b.getString("id_prestamo");
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        getSupportActionBar().setTitle(b.getString("nombre_cliente"));

        // Not cancelable, so the user cannot close it by hand; hideDialog in the request callbacks
        // is what removes it.
        pDialog = new ProgressDialog(this);
        pDialog.setCancelable(false);
        pDialog.setMessage("Consultando ...");
        showDialog();


        // When offline no request is made, so the dialog is hidden here; otherwise no callback
        // would ever close it.
        if (Utilidades.isOnline(getApplicationContext())) {
            listarPagos(ID_PRESTAMO_G);
        } else {
            MyDynamicToast.informationMessage(getApplicationContext(), "No hay conexión a Internet");
            hideDialog();
        }

        Log.e("FECHA HOY", Utilidades.diaActual());
        Log.e("FECHA ENVIADA", Utilidades.StringToDate("2017-05-12 14:49:58"));
    }

    private void initView() {
        Toolbar toolbar = (Toolbar) findViewById(R.id.toolbar);
        setSupportActionBar(toolbar);
    }

    //OPCIONES MENU
    public boolean onOptionsItemSelected(MenuItem item) {
        // The settings item logs out. The home (up arrow) item goes through terminarActividad so
        // the result is attached before delegating.
        int id = item.getItemId();
        if (id == R.id.action_settings) {//SALIR
            logoutUser();
            return true;
        } else if (id == android.R.id.home) {//FINISH
            terminarActividad();
            return super.onOptionsItemSelected(item);
        } else {
            return super.onOptionsItemSelected(item);
        }
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // menu_main is a shared menu, so every item that does not apply to this screen is hidden
        // after inflating.
        this.menu = menu;
        // Inflate the menu; this adds items to the action bar if it is present.
        getMenuInflater().inflate(R.menu.menu_main, menu);
        menu.findItem(R.id.newRg).setVisible(false);
        menu.findItem(R.id.newRt).setVisible(false);
        menu.findItem(R.id.loadCliente).setVisible(false);
        menu.findItem(R.id.menu_prestamo).setVisible(false);
        menu.findItem(R.id.loadCaja).setVisible(false);
        menu.findItem(R.id.loadGastos).setVisible(false);
        menu.findItem(R.id.loadAllCl).setVisible(false);
        menu.findItem(R.id.loadCobrosHoy).setVisible(false);
        menu.findItem(R.id.loadAllPrestamos).setVisible(false);
        return true;
    }

    /**
     * Clears the login flag in SessionManager, opens LoginActivity and finishes this screen so
     * that back does not return to it.
     */
    private void logoutUser() {
        session.setLogin(false);

        // Launching the login activity
        Intent intent = new Intent(this, LoginActivity.class);
        startActivity(intent);
        finish();
    }

    /**
     * Runs the same request and row building as listarPagos but is used after a delete. On an
     * empty result it also clears the adapter, it forces a redraw, and it sets no item click
     * listener.
     */
    private void listarPagosUpdate(String id_prestamo) {
        JsonObjectRequest strReq = new JsonObjectRequest(
                Request.Method.GET, (AppConfig.URL_PAGOS_PRESTAMO + id_prestamo),
                null, new Response.Listener<JSONObject>() {
            @Override
            public void onResponse(JSONObject response) {
                try {
                    // An "estado" of 1 means success; any other value shows the server's "mensaje"
                    // as a toast.
                    if (response.getInt("estado") == 1) {
                        JSONArray data = response.getJSONArray("datos");
                        if (data.length() > 0) {
                            ObjectItemData = null;
                            ObjectItemData = new ObjectPagos[data.length()];
                            for (int i = 0; i < data.length(); i++) {//JSON PAGOS
                                JSONObject json = data.getJSONObject(i);
                                // Only the final element can be deleted, and only if its date
                                // (converted by Utilidades.StringToDate) equals
                                // Utilidades.diaActual as strings. Example: with three payments
                                // where the last is dated today, rows 0 and 1 get "lock" and row 2
                                // gets "eliminar"; if the last is dated yesterday, all three get
                                // "lock".
                                if (i + 1 == data.length()) {
                                    if (Utilidades.diaActual().equals(Utilidades.StringToDate(json.getString("fecha_pago")))) {
                                        ObjectItemData[i] = new ObjectPagos(json.getString("id"), json.getString("num_cuota"), json.getString("valor_pago"), json.getString("fecha_pago"), json.getString("nombre"), "eliminar");
                                    } else {
                                        ObjectItemData[i] = new ObjectPagos(json.getString("id"), json.getString("num_cuota"), json.getString("valor_pago"), json.getString("fecha_pago"), json.getString("nombre"), "lock");
                                    }
                                } else {
                                    ObjectItemData[i] = new ObjectPagos(json.getString("id"), json.getString("num_cuota"), json.getString("valor_pago"), json.getString("fecha_pago"), json.getString("nombre"), "lock");
                                }
                            }
                            // A new adapter is built around the fresh array instead of changing
                            // the old one in place.
                            cus = new CustomAdapterPagos(getApplicationContext(), ObjectItemData);
                            listPagos.setAdapter(cus);
                            cus.notifyDataSetChanged();
                            listPagos.invalidateViews();
                        } else {
                            // The last payment was deleted: no row stays on screen.
                            listPagos.setAdapter(null);
                            MyDynamicToast.informationMessage(getApplicationContext(), "Sin cuotas por cobrar");
                        }
                        hideDialog();
                    } else {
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
                Log.i("Websocket", "Error " + error.getMessage());
                hideDialog();
            }
        }) {
            @Override
            public Map getHeaders() throws AuthFailureError {
                Map headers = new HashMap();
                headers.put("Autorizacion", AppConfig.Autorizacion);
                return headers;
            }
        };
        // Volley delivers responses on the main thread, which is why the callbacks can touch
        // listPagos directly.
        AppController.getInstance().addToRequestQueue(strReq);
    }

    /**
     * Initial load, called from onCreate. With no rows it only shows a toast and sets no adapter.
     */
    private void listarPagos(String id_prestamo) {
        JsonObjectRequest strReq = new JsonObjectRequest(
                Request.Method.GET, (AppConfig.URL_PAGOS_PRESTAMO + id_prestamo),
                null, new Response.Listener<JSONObject>() {
            @Override
            public void onResponse(JSONObject response) {
                try {
                    if (response.getInt("estado") == 1) {
                        JSONArray data = response.getJSONArray("datos");
                        if (data.length() > 0) {
                            // Rows are built by the same rule as in listarPagosUpdate: every row
                            // is "lock" except a last row dated today.
                            ObjectItemData = new ObjectPagos[data.length()];
                            for (int i = 0; i < data.length(); i++) {//JSON PAGOS
                                JSONObject json = data.getJSONObject(i);
                                if (i + 1 == data.length()) {
                                    if (Utilidades.diaActual().equals(Utilidades.StringToDate(json.getString("fecha_pago")))) {
                                        ObjectItemData[i] = new ObjectPagos(json.getString("id"), json.getString("num_cuota"), json.getString("valor_pago"), json.getString("fecha_pago"), json.getString("nombre"), "eliminar");
                                    } else {
                                        ObjectItemData[i] = new ObjectPagos(json.getString("id"), json.getString("num_cuota"), json.getString("valor_pago"), json.getString("fecha_pago"), json.getString("nombre"), "lock");
                                    }
                                } else {
                                    ObjectItemData[i] = new ObjectPagos(json.getString("id"), json.getString("num_cuota"), json.getString("valor_pago"), json.getString("fecha_pago"), json.getString("nombre"), "lock");
                                }
                            }
                            Log.e("JSON", "total " + ObjectItemData.length);
                            cus = new CustomAdapterPagos(getApplicationContext(), ObjectItemData);
                            listPagos.setAdapter(cus);
                            // Deletion is driven by the icon's own listener in getView, not by row
                            // clicks.
                            listPagos.setOnItemClickListener(new AdapterView.OnItemClickListener() {
                                @Override
                                public void onItemClick(AdapterView<?> adapterView, View view, int i, long l) {

                                }
                            });

                        } else {
                            MyDynamicToast.informationMessage(getApplicationContext(), "Sin cuotas por cobrar");
                        }
                        hideDialog();
                    } else {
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
                Log.i("Websocket", "Error " + error.getMessage());
                hideDialog();
            }
        }) {
            @Override
            public Map getHeaders() throws AuthFailureError {
                Map headers = new HashMap();
                headers.put("Autorizacion", AppConfig.Autorizacion);
                return headers;
            }
        };
        AppController.getInstance().addToRequestQueue(strReq);
    }

    /**
     * Builds a JSON body with the amount, installment number, loan id and the session's user id,
     * and posts it to AppConfig.NUEVO_PAGO. A JSONException while filling the body is only
     * printed, so the request still goes out with the fields added so far.
     */
    private void registrarPago(final String valor_pago, final String num_cuota, final String id_prestamo, int position) {
        pDialog.setMessage("Enviando ...");
        showDialog();
        JSONObject json = new JSONObject();
        try {
            json.put("valor_pago", valor_pago);
            json.put("num_cuota", num_cuota);
            json.put("id_prestamo", id_prestamo);
            json.put("id_usuario", session.getIdUser());
        } catch (JSONException e) {
            e.printStackTrace();
        }

        JsonObjectRequest strReq = new JsonObjectRequest(
                Request.Method.POST, AppConfig.NUEVO_PAGO, json, new Response.Listener<JSONObject>() {
            @Override
            public void onResponse(JSONObject response) {
                // Hidden first so that both the success branch and the error branch start with the
                // dialog closed.
                hideDialog();
                try {
                    if (response.getInt("estado") == 1) {
                        MyDynamicToast.successMessage(PagosPrestamo.this, "Pago registrado");
                        dialogx.dismiss();
                        showDialog();
                    } else {
                        MyDynamicToast.errorMessage(PagosPrestamo.this, response.getString("mensaje"));
                    }
                } catch (JSONException e) {
                    e.printStackTrace();
                    MyDynamicToast.errorMessage(PagosPrestamo.this, "Intentelo nuevamente" + e.getMessage());
                }

            }
        }, new Response.ErrorListener() {
            @Override
            public void onErrorResponse(VolleyError error) {
                MyDynamicToast.errorMessage(PagosPrestamo.this, error.getMessage());
                hideDialog();
            }
        }) {
            @Override
            public Map getHeaders() throws AuthFailureError {
                Map headers = new HashMap();
                headers.put("Autorizacion", AppConfig.Autorizacion);
                return headers;
            }
        };
        AppController.getInstance().addToRequestQueue(strReq);
    }

    private void hideDialog() {
        // The check means calling this while no dialog is showing has no effect.
        if (pDialog.isShowing()) {
            pDialog.dismiss();
        }
    }

    private void showDialog() {
        // The check keeps show from running again while the dialog is already visible.
        if (!pDialog.isShowing()) {
            pDialog.show();
        }
    }

    /**
     * Sends the payment id together with the current date-time from Utilidades.dateTimeActual to
     * AppConfig.URL_ELIMINAR_PAGO.
     */
    private void eliminarPago(String idpago) {
        JSONObject json = new JSONObject();
        try {
            json.put("id", idpago);
            json.put("fecha_hora", Utilidades.dateTimeActual());
        } catch (JSONException e) {
            e.printStackTrace();
        }
        JsonObjectRequest strReq = new JsonObjectRequest(
                Request.Method.POST, AppConfig.URL_ELIMINAR_PAGO, json, new Response.Listener<JSONObject>() {
            @Override
            public void onResponse(JSONObject response) {
                try {
                    int estado = response.getInt("estado");
                    if (estado == 1) {
                        // The success dialog only closes itself; the reload below starts without
                        // waiting for the user to press OK.
                        new PromptDialog(PagosPrestamo.this)
                                .setDialogType(PromptDialog.DIALOG_TYPE_SUCCESS)
                                .setAnimationEnable(true)
                                .setTitleText("Pago eliminado")
                                .setContentText("El pago se elimino con exito!")
                                .setPositiveListener(getString(R.string.ok), new PromptDialog.OnPositiveListener() {
                                    @Override
                                    public void onClick(PromptDialog dialog) {
                                        dialog.dismiss();
                                    }
                                }).show();

                        // Reloads the same loan so the next payment becomes the last row and is
                        // checked again for the delete icon. Example: with payments 1 to 3,
                        // deleting 3 leaves 1 and 2, and payment 2 gets "eliminar" only if it is
                        // also dated today.
                        listarPagosUpdate(ID_PRESTAMO_G);
                        // Marks that a payment was removed so the calling activity learns of it
                        // through terminarActividad.
                        pago_eliminado = "true";
                    } else {
                        // A non-1 "estado" leaves the list unchanged; only a toast is shown.
                        MyDynamicToast.informationMessage(getApplicationContext(), "No eliminado");
                    }
                } catch (JSONException e) {
                    e.printStackTrace();
                    hideDialog();
                }
            }
        }, new Response.ErrorListener() {
            @Override
            public void onErrorResponse(VolleyError error) {
                Log.i("Error", "Error " + error.getMessage());
                hideDialog();
            }
        }) {
            @Override
            public Map getHeaders() throws AuthFailureError {
                Map headers = new HashMap();
                headers.put("Autorizacion", AppConfig.Autorizacion);
                return headers;
            }
        };
        AppController.getInstance().addToRequestQueue(strReq);
    }

    /**
     * One list row, with every value kept as a string. op_eliminar is "lock" or "eliminar" and
     * chooses the icon and the tap behaviour in getView.
     */
    public class ObjectPagos {
        public String id_pago;
        public String num_cuota;
        public String valor;
        public String fecha_pago;
        public String cobrador;
        public String op_eliminar;

        public ObjectPagos(String id_pagop, String num_cuotap, String valorp, String fecha_pagop, String cobradorp, String op_eliminarp) {
            id_pago = id_pagop;
            num_cuota = num_cuotap;
            valor = valorp;
            fecha_pago = fecha_pagop;
            cobrador = cobradorp;
            op_eliminar = op_eliminarp;
        }
    }

    /**
     * Adapter over a fixed array; getCount reads data.length, so the array passed in must not be
     * null.
     */
    public class CustomAdapterPagos extends BaseAdapter {
        ObjectPagos data[] = null;
        LayoutInflater mInflater;

        public CustomAdapterPagos(Context context, ObjectPagos[] data) {
            mInflater = LayoutInflater.from(context);
            this.data = data;
        }

        public int getCount() {
            return data.length;
        }

        /**
         * Returns the position itself rather than the row object, just as getItemId does.
         */
        public Object getItem(int position) {
            return position;
        }

        public long getItemId(int position) {
            return position;
        }

        public View getView(final int position, View convertView, ViewGroup parent) {
            final ViewHolder holder;
            // View holder pattern: the row is inflated and its views looked up once, and recycled
            // views get them back from the tag.
            if (convertView == null) {
                holder = new ViewHolder();
                convertView = mInflater.inflate(R.layout.pago_row, parent, false);
                holder.txv_num_cuota = (TextView) convertView.findViewById(R.id.p_num_cuota);
                holder.txv_valor = (TextView) convertView.findViewById(R.id.p_valor);
                holder.txv_fecha = (TextView) convertView.findViewById(R.id.p_fecha);
                holder.txv_cobrador = (TextView) convertView.findViewById(R.id.p_cobrador);
                holder.ImV_eliminar = (ImageView) convertView.findViewById(R.id.eliminar_pago);
                convertView.setTag(holder);
            } else {
                holder = (ViewHolder) convertView.getTag();
            }
            ObjectPagos objectItem = data[position];
            Log.e("JSON", "Posicion" + position);

            holder.txv_num_cuota.setText(objectItem.num_cuota);
            // The payment id is stored on the installment text view's tag; the delete confirmation
            // reads it back to know which payment to delete.
            holder.txv_num_cuota.setTag(objectItem.id_pago);
            holder.txv_valor.setText(Utilidades.formatNumber(objectItem.valor));
            holder.txv_fecha.setText(objectItem.fecha_pago);
            holder.txv_cobrador.setText(objectItem.cobrador);
            holder.txv_num_cuota.setTag(objectItem.id_pago);
            // Icon and tag are reset on every bind, because a recycled view may still carry the
            // previous row's state.
            if (objectItem.op_eliminar.equals("lock")) {
                holder.ImV_eliminar.setImageResource(R.drawable.ic_lock);
                holder.ImV_eliminar.setTag("lock");
            } else {
                holder.ImV_eliminar.setImageResource(R.drawable.ic_delete_forever);
                holder.ImV_eliminar.setTag("eliminar");
            }

            // The listener is set again on each bind and captures this bind's holder. The icon tag
            // decides what a tap does, and a "lock" tap does nothing.
            holder.ImV_eliminar.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View arg0) {
                    if (holder.ImV_eliminar.getTag().equals("eliminar")) {
                        ColorDialog dialog = new ColorDialog(PagosPrestamo.this);
                        dialog.setTitle("¿Eliminar pago?");
                        dialog.setContentText("Si lo eliminas cambias los datos del prestamo!");
                        dialog.setPositiveListener(getString(R.string.ok), new ColorDialog.OnPositiveListener() {
                                    @Override
                                    public void onClick(ColorDialog dialog) {
                                        dialog.dismiss();
                                        // The request is sent only after confirmation; its reply
                                        // triggers the reload.
                                        eliminarPago(holder.txv_num_cuota.getTag().toString());
                                    }
                                }).setNegativeListener("Cancelar", new ColorDialog.OnNegativeListener() {
                            @Override
                            public void onClick(ColorDialog dialog) {
                                dialog.dismiss();

                            }
                        }).show();


                    }
                }
            });
            return convertView;
        }
    }

    /**
     * Caches the five views of a pago_row layout so getView does not call findViewById again on
     * reuse.
     */
    class ViewHolder {
        TextView txv_num_cuota;
        TextView txv_valor;
        TextView txv_fecha;
        TextView txv_cobrador;
        ImageView ImV_eliminar;
    }

    /**
     * Attaches pago_eliminado to a RESULT_OK intent and closes the screen. The up arrow, the back
     * key and onBackPressed all end here.
     */
    public void terminarActividad() {
        Intent databack = new Intent();
        databack.putExtra("pago_eliminado", pago_eliminado);
        setResult(RESULT_OK, databack);
        finish();
    }

    //BOTON FISICO ATRAS
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        //capturamos boton back
        if (Integer.parseInt(Build.VERSION.SDK) > 5
                && keyCode == KeyEvent.KEYCODE_BACK
                && event.getRepeatCount() == 0) {
            // On SDK levels above 5, a first back press (not an auto-repeat) is routed to
            // onBackPressed so the result gets set. Build.VERSION.SDK is a string, hence the
            // parse.
            onBackPressed();
            return true;
        }
        // Other keys, and repeated back events, keep the default handling.
        return super.onKeyDown(keyCode, event);
    }

    @Override
    public void onBackPressed() {
        // Overrides the default finish so the result intent is attached before closing.
        terminarActividad();
    }
}
