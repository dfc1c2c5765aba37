/*
 * Shows one loan's installments and remaining balance, loaded from the server, and lets the user
 * pay the first unpaid installment. onCreate reads the loan, client and route ids from the intent
 * extras, shows a progress dialog and, when online, queues two GET requests. listarCuotas builds
 * the ObjectCuotas rows shown through CustomAdapterCuotas, and saldoPrestamo fills the balance
 * fields and stores the raw balance in SALDO_PRESTAMO_G. Tapping a pending row's icon opens a
 * payment dialog; its button checks the amount against SALDO_PRESTAMO_G and calls registrarPago,
 * which posts the payment and then reloads both lists. A toolbar item reveals a panel that opens
 * comments, payments or renewal screens. On leaving, prestamo_idpago goes back to the caller under
 * "id_prestamo".
 */
package com.ixnevan.movil;

import android.animation.Animator;
import android.animation.AnimatorListenerAdapter;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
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
import android.view.animation.AccelerateDecelerateInterpolator;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;

import cn.refactor.lib.colordialog.PromptDialog;

import com.android.volley.AuthFailureError;
import com.android.volley.DefaultRetryPolicy;
import com.android.volley.Request;
import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.android.volley.toolbox.JsonObjectRequest;
import com.desai.vatsal.mydynamictoast.MyDynamicToast;
import com.ixnevan.movil.app.AppConfig;
import com.ixnevan.movil.app.AppController;
import com.ixnevan.movil.helper.NumberTextWatcherForThousand;
import com.ixnevan.movil.helper.SessionManager;
import com.ixnevan.movil.helper.Utilidades;

import io.codetail.animation.SupportAnimator;
import io.codetail.animation.ViewAnimationUtils;

import java.util.HashMap;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Activity whose fields are shared by the Volley callbacks, the row adapter and the navigation
 * handlers, so every request callback reads and writes this state on the main thread.
 */
public class InfoPrestamo extends AppCompatActivity implements View.OnClickListener{

    /**
     * Rows from the latest installments response; replaced by a new array sized to "datos" on
     * every load, and handed by reference to the adapter.
     */
    ObjectCuotas[] ObjectItemData = null;
    ListView listCuotas;
    public Context mContext;
    private ProgressDialog pDialog;
    private SessionManager session;
    public Menu menu;
    private LinearLayout mRevealView;
    private ImageButton comment_btn;
    private ImageButton btn_pagos;
    private ImageButton btn_renovar;
    /**
     * True while the reveal panel counts as hidden; set false when a reveal starts and true only
     * when a collapse animation ends or hideRevealView hides it at once.
     */
    private boolean hidden = true;
    /**
     * Passed with startActivityForResult to PagosPrestamo and matched again in onActivityResult to
     * decide whether to reload.
     */
    public static final int PAGOS_PRESTAMO_REQUEST_CODE = 1;
    /**
     * Raw, unformatted balance string from the last successful saldoPrestamo response; the payment
     * button parses it as a float to cap the amount. It stays null until that response arrives.
     */
    public String SALDO_PRESTAMO_G;
    /**
     * Loan id from the extras; appended to every request URL and forwarded to the child screens.
     */
    public String ID_PRESTAMO_G;
    public String ID_CLIENTE_G;
    public String TOTAL_PRESTAMO_G;
    public String nombre_cliente_g;
    public String ID_RUTA_G;
    TextView total_saldo_v;
    TextView cod_prestamo;
    TextView fec_prestamo;
    /**
     * Value returned to the caller as "id_prestamo": "0" by default and after a deleted payment,
     * the loan id after a payment registered here.
     */
    public String prestamo_idpago  = "0";
    /**
     * Adapter currently bound to listCuotas; a new one is built on every load.
     */
    public CustomAdapterCuotas cus;
    /**
     * Payment dialog most recently opened from a row; registrarPago's callbacks dismiss it, so it
     * must be set before registrarPago runs.
     */
    public Dialog dialogx;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_infoprestamo);
        // initView installs the toolbar as the action bar, so it has to run before
        // getSupportActionBar is used a few lines below.
        initView();
        listCuotas = (ListView) findViewById(R.id.listCuotas);
        session = new SessionManager(getApplicationContext());
        mContext = getApplicationContext();
        // The launching intent must carry these string extras; they are kept in fields because the
        // later callbacks and child screens need them.
        Bundle b = getIntent().getExtras();
        ID_PRESTAMO_G = b.getString("id_prestamo");
        ID_CLIENTE_G = b.getString("id_cliente");
        ID_RUTA_G = b.getString("id_ruta");
        TOTAL_PRESTAMO_G = b.getString("total_prestamo");
        nombre_cliente_g = b.getString("nombre_cliente");
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        getSupportActionBar().setTitle(b.getString("nombre_cliente"));
        // Non-cancelable progress dialog for the first load; it is dismissed by the installments
        // callbacks or by a balance request error, not by a successful balance response.
        pDialog = new ProgressDialog(this);
        pDialog.setCancelable(false);
        pDialog.setMessage("Consultando ...");
        showDialog();
        TextView total_prestamo_v = (TextView) findViewById(R.id.total_prestamo);
        // The total comes from the extras, so it shows at once; balance, code and date stay empty
        // until saldoPrestamo answers.
        total_prestamo_v.setText(Utilidades.formatNumber(TOTAL_PRESTAMO_G));
        total_saldo_v = (TextView) findViewById(R.id.total_saldo);
        cod_prestamo = (TextView) findViewById(R.id.cod_prestamo);
        fec_prestamo = (TextView) findViewById(R.id.fec_registro);

        // Both requests are queued independently, so their responses can arrive in either order;
        // offline, the progress dialog is closed straight away and nothing is loaded.
        if (isOnline(getApplicationContext())){
            listarCuotas(ID_PRESTAMO_G);
            saldoPrestamo(ID_PRESTAMO_G);
        }else{
            MyDynamicToast.informationMessage(getApplicationContext(), "No hay conexión a Internet");
            hideDialog();
        }
    }

    /**
     * Binds the toolbar and the reveal panel and routes its three buttons to this activity's
     * onClick. The panel starts GONE to match hidden = true.
     */
    private void initView(){
        Toolbar toolbar = (Toolbar) findViewById(R.id.toolbar);
        setSupportActionBar(toolbar);
        mRevealView = (LinearLayout) findViewById(R.id.reveal_items);
        mRevealView.setVisibility(View.GONE);
        comment_btn = (ImageButton) findViewById(R.id.btn_comment);
        btn_pagos = (ImageButton) findViewById(R.id.btn_pagos);
        btn_renovar = (ImageButton) findViewById(R.id.btn_renovar);
        comment_btn.setOnClickListener(this);
        btn_pagos.setOnClickListener(this);
        btn_renovar.setOnClickListener(this);
    }

    @Override
    public void onClick(View v){
        // Collapses the panel without animation before any navigation, so it is not left open when
        // the user returns.
        hideRevealView();
        switch (v.getId()) {
            case R.id.btn_comment: {
                Intent intent = new Intent(this, ComentariosPrestamo.class);
                Bundle b = new Bundle();
                b.putString("id_prestamo", ID_PRESTAMO_G);
                b.putString("nombre_cliente", nombre_cliente_g);
                intent.putExtras(b);
                startActivity(intent);
                break;
            }case R.id.btn_pagos: {
                Intent intent = new Intent(this, PagosPrestamo.class);
                Bundle b = new Bundle();
                b.putString("id_prestamo", ID_PRESTAMO_G);
                b.putString("nombre_cliente", nombre_cliente_g);
                intent.putExtras(b);
                startActivityForResult(intent, PAGOS_PRESTAMO_REQUEST_CODE);
                break;
            }case R.id.btn_renovar: {
                // Renewal passes the route id, a fixed route name "Ruta" and the client id under
                // the key "cliente_id".
                Intent intent = new Intent(this, NuevoPrestamoAnt.class);
                Bundle b = new Bundle();
                b.putString("id_ruta", ID_RUTA_G);
                b.putString("name_ruta", "Ruta");
                b.putString("cliente_id", ID_CLIENTE_G);
                intent.putExtras(b);
                startActivity(intent);
                // Finishing here skips terminarActividad, so no result extra is set for the caller
                // on this path.
                finish();
                break;
            }
        }
    }

    /**
     * Instant hide without animation; uses GONE, while the animated collapse leaves the panel
     * INVISIBLE.
     */
    private void hideRevealView() {
        if (mRevealView.getVisibility() == View.VISIBLE) {
            mRevealView.setVisibility(View.GONE);
            hidden = true;
        }
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item){
        int id = item.getItemId();
        if (id == R.id.action_settings) {
            logoutUser();
        } else {
            if (id == R.id.menu_prestamo) {
                // Reveal origin: x is the sum of the panel's left and right edges, y its top; the
                // radius is the larger side. Example: left 0, right 400, height 120 gives cx 400
                // and radius 400.
                int cx = (mRevealView.getLeft() + mRevealView.getRight());
                int cy = mRevealView.getTop();
                int radius = Math.max(mRevealView.getWidth(), mRevealView.getHeight());
                // Before Lollipop the io.codetail SupportAnimator is used; from Lollipop on, the
                // framework's circular reveal.
                if (Build.VERSION.SDK_INT < Build.VERSION_CODES.LOLLIPOP) {
                    SupportAnimator animator = ViewAnimationUtils.createCircularReveal(mRevealView, cx, cy, 0, radius);
                    animator.setInterpolator(new AccelerateDecelerateInterpolator());
                    animator.setDuration(700);
                    // The reverse animator is built from the same reveal up front but only started
                    // when collapsing.
                    SupportAnimator animator_reverse = animator.reverse();
                    if (hidden) {
                        // The panel is made visible before the animation starts so the growing
                        // circle is drawn.
                        mRevealView.setVisibility(View.VISIBLE);
                        animator.start();
                        hidden = false;
                    } else {
                        // hidden becomes true only when the reverse animation ends, so a tap
                        // during the collapse still sees the panel as shown.
                        animator_reverse.addListener(new SupportAnimator.AnimatorListener() {
                            @Override
                            public void onAnimationStart() {

                            }

                            @Override
                            public void onAnimationEnd() {
                                mRevealView.setVisibility(View.INVISIBLE);
                                hidden = true;
                            }

                            @Override
                            public void onAnimationCancel() {

                            }

                            @Override
                            public void onAnimationRepeat() {

                            }
                        });
                        animator_reverse.start();
                    }
                } else {
                    if (hidden) {
                        // Expanding grows the circle from radius 0 to the full radius.
                        Animator anim = android.view.ViewAnimationUtils.createCircularReveal(mRevealView, cx, cy, 0, radius);
                        mRevealView.setVisibility(View.VISIBLE);
                        anim.start();
                        hidden = false;
                    } else {
                        // Collapsing shrinks the circle from the full radius to 0, and the
                        // listener hides the panel once it finishes.
                        Animator anim = android.view.ViewAnimationUtils.createCircularReveal(mRevealView, cx, cy, radius, 0);
                        anim.addListener(new AnimatorListenerAdapter() {
                            @Override
                            public void onAnimationEnd(Animator animation) {
                                super.onAnimationEnd(animation);
                                mRevealView.setVisibility(View.INVISIBLE);
                                hidden = true;
                            }

                        });

                        anim.start();
                    }
                }
            } else {
                // Up navigation finishes through terminarActividad so the caller still gets the
                // result extra.
                if (id == android.R.id.home) {
                    terminarActividad();
                }
                return super.onOptionsItemSelected(item);
            }
        }
        return true;
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // Inflates the shared main menu and hides nine of its entries; every other entry in
        // menu_main stays as inflated.
        this.menu = menu;
        getMenuInflater().inflate(R.menu.menu_main, menu);
        MenuItem addit = menu.findItem(R.id.newRg);
        addit.setVisible(false);
        MenuItem addit_o = menu.findItem(R.id.loadCliente);
        addit_o.setVisible(false);
        MenuItem addit_b = menu.findItem(R.id.loadAllCl);
        addit_b.setVisible(false);
        MenuItem addit_c = menu.findItem(R.id.loadGastos);
        addit_c.setVisible(false);
        MenuItem addit_d = menu.findItem(R.id.newGt);
        addit_d.setVisible(false);
        MenuItem addit_e = menu.findItem(R.id.newRt);
        addit_e.setVisible(false);
        MenuItem addit_f = menu.findItem(R.id.loadCobrosHoy);
        addit_f.setVisible(false);
        MenuItem addit_g = menu.findItem(R.id.loadAllPrestamos);
        addit_g.setVisible(false);
        MenuItem addit_h = menu.findItem(R.id.loadDebCobrar);
        addit_h.setVisible(false);
        return true;
    }

    /**
     * Ejecuta proceso para cerrar sesion del usuario en la app
     */
    private void logoutUser() {
        // Clears the session login flag and replaces this screen with the login screen; finish
        // keeps back from returning here.
        session.setLogin(false);
        Intent intent = new Intent(this, LoginActivity.class);
        startActivity(intent);
        finish();
    }

    /**
     * Metodo para consultar saldo del prestamo
     * */
    private void saldoPrestamo(String id_prestamo) {
        // GET of the loan balance, with the loan id appended to AppConfig.SALDO_PRESTAMO. On
        // "estado" 1 only the first element of "datos" is read; any other estado shows the
        // server's "mensaje".
        JsonObjectRequest strReq = new JsonObjectRequest(Request.Method.GET, AppConfig.SALDO_PRESTAMO + id_prestamo, null,
                new Response.Listener<JSONObject>() {

                    @Override
                    public void onResponse(JSONObject response) {
                        try {
                            if (response.getInt("estado") == 1) {
                                JSONArray data = response.getJSONArray("datos");
                                Log.i("Ver error", "Ver " + data.toString());
                                // An empty "datos" only shows a toast and leaves SALDO_PRESTAMO_G
                                // as it was.
                                if (data.length() > 0) {
                                    JSONObject json = data.getJSONObject(0);
                                    // The screen shows the formatted balance, while the raw string
                                    // is kept separately for the numeric check.
                                    total_saldo_v.setText(Utilidades.formatNumber(json.getString("saldo_prestamo")));
                                    fec_prestamo.setText(json.getString("fecha_registro"));
                                    cod_prestamo.setText(ID_PRESTAMO_G);
                                    SALDO_PRESTAMO_G = json.getString("saldo_prestamo");
                                } else {
                                    MyDynamicToast.informationMessage(InfoPrestamo.this.getApplicationContext(), "Sin saldo por cobrar");
                                }
                            } else{
                                MyDynamicToast.informationMessage(InfoPrestamo.this.getApplicationContext(), response.getString("mensaje"));
                            }
                        } catch (JSONException e) {
                            // JSON error
                            e.printStackTrace();
                        }
                    }
                }, new Response.ErrorListener() {

            @Override
            public void onErrorResponse(VolleyError error) {
                // On a network error the progress dialog is closed; this is the only path where
                // this request closes it.
                Log.i("ERROR", "Error " + error.getMessage());
                hideDialog();
            }
        }) {

            /**
             * Passing header parameters
             */
            @Override
            public Map getHeaders() throws AuthFailureError {
                Map headers = new HashMap();
                // Every request in this activity sends the same "Autorizacion" header from
                // AppConfig.
                headers.put("Autorizacion", AppConfig.Autorizacion);
                return headers;
            }
        };

        // Adding request to request queue
        AppController.getInstance().addToRequestQueue(strReq);
    }

    /**
     * Metodo para actualizar las cuotas de un prestamos
     * */
    private void listarCuotasUpdate(String id_prestamo) {
        // Reload of the installments after a payment or a deletion. It builds rows the same way as
        // listarCuotas but sets no row-click listener, and it forces the list to redraw.
        JsonObjectRequest strReq = new JsonObjectRequest(Request.Method.GET, AppConfig.URL_CUOTAS_COBRAR + id_prestamo, null,
                new Response.Listener<JSONObject>() {

                    @Override
                    public void onResponse(JSONObject response) {
                        try {
                            if (response.getInt("estado") == 1) {
                                JSONArray data = response.getJSONArray("datos");
                                if (data.length() > 0) {
                                    ObjectItemData = null;
                                    ObjectItemData = new ObjectCuotas[data.length()];
                                    // Only the first unpaid installment can be paid. The first
                                    // non-"Pagada" row gets "pagar", and every later unpaid row
                                    // gets "lock". Example: Pagada, Pendiente, Pendiente, Pagada
                                    // gives check, pagar, lock, check.
                                    boolean op_pagar = false;
                                    for (int i = 0; i < data.length(); i++) {
                                        JSONObject json = data.getJSONObject(i);
                                        if (json.getString("estado").equals("Pagada")) {
                                            // Paid rows get "check" whatever the flag, so a paid
                                            // row after an unpaid one still shows as paid.
                                            ObjectItemData[i] = new ObjectCuotas(json.getString("num_cuota"), json.getString("mora"), json.getString("total_cuota"),
                                                    json.getString("saldo"), json.getString("estado"), json.getString("fecha_vencimiento"), "check");
                                        } else {
                                            if (op_pagar) {
                                                ObjectItemData[i] = new ObjectCuotas(json.getString("num_cuota"), json.getString("mora"), json.getString("total_cuota"),
                                                        json.getString("saldo"), json.getString("estado"), json.getString("fecha_vencimiento"), "lock");
                                            } else {
                                                ObjectItemData[i] = new ObjectCuotas(json.getString("num_cuota"), json.getString("mora"), json.getString("total_cuota"),
                                                        json.getString("saldo"), json.getString("estado"), json.getString("fecha_vencimiento"), "pagar");
                                            }
                                            op_pagar = true;
                                        }
                                    }
                                    // A fresh adapter over the new array replaces the old one, so
                                    // row positions always refer to the latest response.
                                    cus = new CustomAdapterCuotas(InfoPrestamo.this.getApplicationContext(), ObjectItemData);
                                    listCuotas.setAdapter(cus);
                                    cus.notifyDataSetChanged();
                                    listCuotas.invalidateViews();
                                } else {
                                    MyDynamicToast.informationMessage(InfoPrestamo.this.getApplicationContext(), "Sin cuotas por cobrar");
                                }
                                // The progress dialog shown by registrarPago or onCreate closes
                                // here whether or not rows came back.
                                hideDialog();
                            } else {
                                MyDynamicToast.informationMessage(InfoPrestamo.this.getApplicationContext(), response.getString("mensaje"));
                                hideDialog();
                            }
                        } catch (JSONException e) {
                            // JSON error
                            e.printStackTrace();
                            // A malformed response closes the progress dialog and logs the cause,
                            // leaving the previous rows in place.
                            hideDialog();
                            Log.i("ERROR", "Error " + e.getMessage());
                        }
                    }
                }, new Response.ErrorListener() {

            @Override
            public void onErrorResponse(VolleyError error) {
                Log.i("ERROR", "Error " + error.getMessage());
                hideDialog();
            }
        }) {

            /**
             * Passing header parameters
             */
            @Override
            public Map getHeaders() throws AuthFailureError {
                Map headers = new HashMap();
                headers.put("Autorizacion", AppConfig.Autorizacion);
                return headers;
            }
        };

        // Adding request to request queue
        AppController.getInstance().addToRequestQueue(strReq);
    }

    /**
     * Metodo para listar las cuotas de un prestamo
     * */
    private void listarCuotas(String id_prestamo) {
        // First load of the installments, called from onCreate. It uses the same URL and row rules
        // as listarCuotasUpdate and also installs a row-click listener.
        JsonObjectRequest strReq = new JsonObjectRequest(Request.Method.GET, AppConfig.URL_CUOTAS_COBRAR + id_prestamo, null,
                new Response.Listener<JSONObject>() {

                    @Override
                    public void onResponse(JSONObject response) {
                        try {
                            if (response.getInt("estado") == 1) {
                                JSONArray data = response.getJSONArray("datos");
                                if (data.length() > 0) {
                                    // Rows are marked check, pagar or lock as in
                                    // listarCuotasUpdate, so at most one row is payable.
                                    ObjectItemData = new ObjectCuotas[data.length()];
                                    boolean op_pagar = false;
                                    for (int i = 0; i < data.length(); i++) {
                                        JSONObject json = data.getJSONObject(i);
                                        if (json.getString("estado").equals("Pagada")) {
                                            ObjectItemData[i] = new ObjectCuotas(json.getString("num_cuota"), json.getString("mora"), json.getString("total_cuota"),
                                                    json.getString("saldo"), json.getString("estado"), json.getString("fecha_vencimiento"), "check");
                                        } else {
                                            if (op_pagar) {
                                                ObjectItemData[i] = new ObjectCuotas(json.getString("num_cuota"), json.getString("mora"), json.getString("total_cuota"),
                                                        json.getString("saldo"), json.getString("estado"), json.getString("fecha_vencimiento"), "lock");
                                            } else {
                                                ObjectItemData[i] = new ObjectCuotas(json.getString("num_cuota"), json.getString("mora"), json.getString("total_cuota"),
                                                        json.getString("saldo"), json.getString("estado"), json.getString("fecha_vencimiento"), "pagar");
                                            }
                                            op_pagar = true;
                                        }
                                    }
                                    cus = new CustomAdapterCuotas(InfoPrestamo.this.getApplicationContext(), ObjectItemData);
                                    listCuotas.setAdapter(cus);
                                    listCuotas.setOnItemClickListener(new AdapterView.OnItemClickListener() {
                                        @Override
                                        public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                                            final Dialog dialogInfo = new Dialog(InfoPrestamo.this);
                                            dialogInfo.setContentView(R.layout.info_view);
                                            dialogInfo.setTitle("Información Cliente");

                                        }
                                    });

                                } else {
                                    MyDynamicToast.informationMessage(InfoPrestamo.this.getApplicationContext(), "Sin cuotas por cobrar");
                                }
                                // Closes the progress dialog opened in onCreate once the list is
                                // handled, empty or not.
                                hideDialog();
                            } else {
                                MyDynamicToast.informationMessage(InfoPrestamo.this.getApplicationContext(), response.getString("mensaje"));
                                hideDialog();
                            }
                        } catch (JSONException e) {
                            // JSON error
                            e.printStackTrace();
                            hideDialog();
                            Log.i("ERROR", "Error " + e.getMessage());
                        }
                    }
                }, new Response.ErrorListener() {

            @Override
            public void onErrorResponse(VolleyError error) {
                Log.i("ERROR", "Error " + error.getMessage());
                hideDialog();
            }
        }) {

            /**
             * Passing header parameters
             */
            @Override
            public Map getHeaders() throws AuthFailureError {
                Map headers = new HashMap();
                headers.put("Autorizacion", AppConfig.Autorizacion);
                return headers;
            }
        };

        // Adding request to request queue
        AppController.getInstance().addToRequestQueue(strReq);
    }

    /**
     * Clase para tomar la informacion de cada cuota para luego presentarlas en el listado
     * */
    public class CustomAdapterCuotas extends BaseAdapter {
        LayoutInflater mInflater;
        ObjectCuotas[] data = null;

        public CustomAdapterCuotas(Context context, ObjectCuotas[] data) {
            // The inflater comes from the context given by the caller, which is the application
            // context here.
            mInflater = LayoutInflater.from(context);
            this.data = data;
        }

        @Override
        public int getCount() {
            // Callers build this adapter only when "datos" was non-empty, so the count is at least
            // one.
            return data.length;
        }

        @Override
        public Object getItem(int position) {
            return position;
        }

        @Override
        public long getItemId(int position) {
            return position;
        }

        @Override
        public View getView(final int position, View convertView, ViewGroup parent) {
            ViewHolder holder;
            if (convertView == null) {
                holder = new ViewHolder();
                convertView = mInflater.inflate(R.layout.cuota_row, parent, false);
                holder.txv_num_cuota = (TextView) convertView.findViewById(R.id.c_num_cuota);
                holder.txv_mora = (TextView) convertView.findViewById(R.id.c_mora);
                holder.txv_saldo = (TextView) convertView.findViewById(R.id.c_saldo);
                holder.txv_fecha_vencimiento = (TextView) convertView.findViewById(R.id.c_fechav);
                holder.txv_total_cuota= (TextView) convertView.findViewById(R.id.c_valor);
                holder.ImV_pagar = (ImageView)convertView.findViewById(R.id.pagar_cuota);

                convertView.setTag(holder);
            } else {
                holder = (ViewHolder) convertView.getTag();
            }
            final ObjectCuotas objectItem = data[position];
            holder.txv_num_cuota.setText(objectItem.num_cuota);
            // mora is parsed as an integer. Paid rows and negative values show "0". Example: "20"
            // on a Pendiente row shows "20", on a Pagada row "0", and "-5" shows "0".
            if (Integer.parseInt(objectItem.mora) >= 0) {
                if (objectItem.estado.equals("Pagada")) {
                    holder.txv_mora.setText("0");
                } else {
                    holder.txv_mora.setText(objectItem.mora);
                }
            } else{
                holder.txv_mora.setText("0");
            }
            holder.txv_saldo.setText(Utilidades.formatNumber(objectItem.saldo));
            holder.txv_fecha_vencimiento.setText(objectItem.fecha_vencimiento);
            holder.txv_total_cuota.setText(Utilidades.formatNumber(objectItem.total_cuota));
            holder.txv_num_cuota.setText(objectItem.num_cuota);
            // The raw installment number is kept in the view's tag so the payment dialog can read
            // it unformatted.
            holder.txv_num_cuota.setTag(objectItem.num_cuota);
            // op_pagar sets the icon and a tag string, and the click listener checks the tag:
            // "pagar" becomes "Pendiente", "check" becomes "Pagada", anything else "Bloqueada".
            if (objectItem.op_pagar.equals("check")) {
                holder.ImV_pagar.setImageResource(R.drawable.ic_check_circle);
                holder.ImV_pagar.setTag("Pagada");
            }else if(objectItem.op_pagar.equals("pagar")){
                holder.ImV_pagar.setImageResource(R.drawable.ic_p);
                holder.ImV_pagar.setTag("Pendiente");
            }else{
                holder.ImV_pagar.setImageResource(R.drawable.ic_lock);
                holder.ImV_pagar.setTag("Bloqueada");
            }
            // The listener is set again on every bind and captures this holder and position, so a
            // recycled row acts for the item it now shows.
            final ViewHolder holderRef = holder;
            holder.ImV_pagar.setOnClickListener(new View.OnClickListener() {
                public void onClick(View arg0) {
                    // Only the "Pendiente" row opens the dialog; taps on paid or locked icons do
                    // nothing.
                    if (holderRef.ImV_pagar.getTag().equals("Pendiente")){
                        // Kept in the activity field so registrarPago's callbacks can close it
                        // after the server answers.
                        dialogx = new Dialog(InfoPrestamo.this);
                        dialogx.setContentView(R.layout.pagar_view);
                        dialogx.setTitle("Pagar Cuota");
                        final Button pagarCuota = (Button) dialogx.findViewById(R.id.btnRegisterPago);
                        final EditText valor_pagar = (EditText) dialogx.findViewById(R.id.g_valor);
                        // Thousands formatting is applied while typing, so the amount is stripped
                        // of commas again before use.
                        valor_pagar.addTextChangedListener(new NumberTextWatcherForThousand(valor_pagar));
                        TextView nombreCliente = (TextView) dialogx.findViewById(R.id.d_nombre_cliente);
                        TextView num_cuota = (TextView) dialogx.findViewById(R.id.d_num_cuota);
                        nombreCliente.setText(nombre_cliente_g);
                        // The amount is prefilled from the row's displayed saldo, with commas and
                        // ".00" removed before formatting again. Example: "1,250.00" becomes
                        // "1250".
                        String value = holderRef.txv_saldo.getText().toString().replaceAll("\\,", "").replaceAll("\\.00","");
                        valor_pagar.setText(Utilidades.formatNumber(value));
                        num_cuota.setText(holderRef.txv_num_cuota.getTag().toString());
                        pagarCuota.setOnClickListener(new View.OnClickListener() {

                            @Override
                            public void onClick(View v) {
                                // Commas are removed so the text parses as a number. Example:
                                // "6,000" becomes "6000".
                                String valor = valor_pagar.getText().toString().trim().replaceAll("\\,", "");
                                if (!valor.isEmpty()){
                                    if (Utilidades.isOnline(InfoPrestamo.this.getApplicationContext())) {
                                        // The cap is the whole loan balance, not the installment's
                                        // saldo. Example: a balance of "5000" rejects "6000",
                                        // while exactly "5000" is sent.
                                        if(Float.parseFloat(valor) > Float.parseFloat(SALDO_PRESTAMO_G)){
                                            new PromptDialog(InfoPrestamo.this)
                                                    .setDialogType(PromptDialog.DIALOG_TYPE_WRONG)
                                                    .setAnimationEnable(true)
                                                    .setTitleText("No se puede registrar!")
                                                    .setContentText("El total del pago es mayor al saldo del prestamo.")
                                                    .setPositiveListener(getString(R.string.ok), new PromptDialog.OnPositiveListener() {
                                                        @Override
                                                        public void onClick(PromptDialog dialog) {
                                                            dialog.dismiss();
                                                        }
                                                    }).show();
                                            // The progress dialog is closed, and the payment
                                            // dialog stays open so the amount can be corrected.
                                            hideDialog();
                                        }else{
                                            // Sends the unformatted amount, the installment number
                                            // from the tag, the loan id and the row position.
                                            registrarPago(valor, holderRef.txv_num_cuota.getTag().toString(), ID_PRESTAMO_G, position);
                                        }
                                    }else {
                                        // Offline, nothing is sent, and the payment dialog stays
                                        // open for a later try.
                                        new PromptDialog(InfoPrestamo.this)
                                                .setDialogType(PromptDialog.DIALOG_TYPE_WRONG)
                                                .setAnimationEnable(true)
                                                .setTitleText("No registrado!")
                                                .setContentText("El dispositivo no esta conectado a Internet, registre el pago cuando tenga conexión!")
                                                .setPositiveListener(getString(R.string.ok), new PromptDialog.OnPositiveListener() {
                                                    @Override
                                                    public void onClick(PromptDialog dialog) {
                                                        dialog.dismiss();
                                                    }
                                                }).show();
                                        hideDialog();
                                    }
                                }else{
                                    // An empty amount is refused before any network check.
                                    MyDynamicToast.informationMessage(InfoPrestamo.this, "Ingrese todos los campos");
                                }
                            }
                        });
                        dialogx.show();
                    }
                }
            });
            return convertView;
        }
    }

    /**
     * Row views cached in each convertView's tag by getView.
     */
    class ViewHolder {
        TextView txv_num_cuota;
        TextView txv_mora;
        TextView txv_saldo;
        TextView txv_fecha_vencimiento;
        TextView txv_total_cuota;
        ImageView ImV_pagar;
    }

    /**
     * One installment as the strings from the JSON response. op_pagar holds "check", "pagar" or
     * "lock" as assigned in the listing methods.
     */
    public class ObjectCuotas {
        public String num_cuota;
        public String mora;
        public String saldo;
        public String estado;
        public String fecha_vencimiento;
        public String total_cuota;
        public String op_pagar;

        /**
         * Argument order differs from field order: the third argument is total_cuota and the
         * fourth is saldo, so callers must pass them in that order.
         */
        public ObjectCuotas(String num_cuotap, String mora_p, String total_cuotap, String saldop, String estadop, String fecha_vencimientop, String op_pagarp) {
            num_cuota = num_cuotap;
            mora = mora_p;
            total_cuota = total_cuotap;
            saldo = saldop;
            estado = estadop;
            fecha_vencimiento = fecha_vencimientop;
            op_pagar = op_pagarp;
        }
    }

    /**
     * Posts one payment to AppConfig.NUEVO_PAGO with the amount, installment number, loan id,
     * session user id and current date-time, and reacts to the response "estado".
     */
    private void registrarPago(final String valor_pago, final String num_cuota, final String id_prestamo, final int position) {
        pDialog.setMessage("Enviando ...");
        showDialog();
        JSONObject json = new JSONObject();
        // A failed put is only printed, and the request is still sent with whatever fields were
        // added.
        try {
            json.put("valor_pago", valor_pago);
            json.put("num_cuota", num_cuota);
            json.put("id_prestamo", id_prestamo);
            json.put("id_usuario", session.getIdUser());
            json.put("fecha_hora", Utilidades.dateTimeActual());
        } catch (JSONException e) {
            e.printStackTrace();
        }
        JsonObjectRequest strReq = new JsonObjectRequest(Request.Method.POST, AppConfig.NUEVO_PAGO, json,
                new Response.Listener<JSONObject>() {

                    @Override
                    public void onResponse(JSONObject response) {
                        // The progress dialog closes first; on success it is shown again for the
                        // reload, which listarCuotasUpdate then closes.
                        hideDialog();
                        try {
                            int estado = response.getInt("estado");
                            if (estado == 1) {
                                // On success the payment dialog closes, the installments and
                                // balance reload, and the loan id is recorded for the result sent
                                // to the caller.
                                dialogx.dismiss();
                                showDialog();
                                listarCuotasUpdate(ID_PRESTAMO_G);
                                saldoPrestamo(ID_PRESTAMO_G);
                                prestamo_idpago = id_prestamo;
                                new PromptDialog(InfoPrestamo.this)
                                        .setDialogType(PromptDialog.DIALOG_TYPE_SUCCESS)
                                        .setAnimationEnable(true)
                                        .setTitleText("Pago Registrado")
                                        .setContentText("El pago se registro con exito!")
                                        .setPositiveListener(getString(R.string.ok), new PromptDialog.OnPositiveListener() {
                                            @Override
                                            public void onClick(PromptDialog dialog) {
                                                dialog.dismiss();
                                            }
                                        }).show();
                            } else if(estado == 19) {
                                // Status 19 shows a warning about the device's date and leaves the
                                // payment dialog open, so the user can correct the date and press
                                // the button again.
                                new PromptDialog(InfoPrestamo.this)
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
                            }else{
                                // Any other status closes the payment dialog and shows the
                                // server's "mensaje".
                                dialogx.dismiss();
                                MyDynamicToast.errorMessage(InfoPrestamo.this, response.getString("mensaje"));
                            }
                        } catch (JSONException e) {
                            e.printStackTrace();
                            // An unreadable response leaves the payment dialog open and shows the
                            // parse error in a toast.
                            MyDynamicToast.errorMessage(InfoPrestamo.this, "Intentelo nuevamente"+e.getMessage());
                        }
                    }
                }, new Response.ErrorListener() {

            @Override
            public void onErrorResponse(VolleyError error) {
                // On a network error the payment dialog closes, and the message tells the user to
                // check whether the payment was stored, since the server may have handled it.
                dialogx.dismiss();
                new PromptDialog(InfoPrestamo.this)
                        .setDialogType(PromptDialog.DIALOG_TYPE_WRONG)
                        .setAnimationEnable(true)
                        .setTitleText("Error en la conexión!")
                        .setContentText("No se pudo leer respuesta del servidor, asegurese de que el pago si este registrado!")
                        .setPositiveListener(getString(R.string.ok), new PromptDialog.OnPositiveListener() {
                            @Override
                            public void onClick(PromptDialog dialog) {
                                dialog.dismiss();
                            }
                        }).show();
                hideDialog();
            }
        }) {

            /**
             * Passing header parameters
             */
            @Override
            public Map getHeaders() throws AuthFailureError {
                Map headers = new HashMap();
                headers.put("Autorizacion", AppConfig.Autorizacion);
                return headers;
            }
        };

        // Zero retries, so Volley does not resend this POST after a timeout, which could otherwise
        // register the same payment twice.
        strReq.setRetryPolicy(new DefaultRetryPolicy(DefaultRetryPolicy.DEFAULT_TIMEOUT_MS, 0, DefaultRetryPolicy.DEFAULT_BACKOFF_MULT));
        // Adding request to request queue
        AppController.getInstance().addToRequestQueue2(strReq);
    }


    /**
     * The isShowing check lets several callbacks call this without failing when the dialog is
     * already closed.
     */
    private void hideDialog() {
        if (pDialog.isShowing())
            pDialog.dismiss();
    }

    private void showDialog() {
        // The guard keeps a second show from stacking on an already visible progress dialog.
        if (!pDialog.isShowing())
            pDialog.show();
    }

    /**
     * True only when there is an active network that is both available and connected; a null
     * network info means offline.
     */
    public static boolean isOnline(Context c) {
        ConnectivityManager cm = (ConnectivityManager) c.getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo netInfo = cm.getActiveNetworkInfo();
        return netInfo != null && netInfo.isAvailable() && netInfo.isConnected();
    }

    /**
     * Returns RESULT_OK with "id_prestamo" set to prestamo_idpago, so "0" tells the caller that no
     * payment from this visit remains.
     */
    public void terminarActividad(){
        Intent databack = new Intent();
        databack.putExtra("id_prestamo", prestamo_idpago);
        setResult(RESULT_OK, databack);
        finish();
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event)
    {
        // The SDK string is parsed to compare versions. Only the first, non-repeated back press
        // goes to onBackPressed, so holding the key does not fire it again.
        if (Integer.parseInt(android.os.Build.VERSION.SDK) > 5
                && keyCode == KeyEvent.KEYCODE_BACK
                && event.getRepeatCount() == 0) {
            Log.d("CDA", "onKeyDown Called");
            onBackPressed();
            return true;
        }else {
            return super.onKeyDown(keyCode, event);
        }
    }
    @Override
    public void onBackPressed() {
        // Back always finishes through terminarActividad, so the caller gets the result extra
        // instead of a plain finish.
        terminarActividad();
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        // Only a RESULT_OK from the payments screen is handled; its "pago_eliminado" extra is
        // compared with "true".
        super.onActivityResult(requestCode, resultCode, data);
        //procesamos los datos:
        if(requestCode==PAGOS_PRESTAMO_REQUEST_CODE && resultCode==RESULT_OK){
            String result = data.getStringExtra("pago_eliminado");
            if(result.equals("true")) {
                Log.e("RESPUESTA","RESPUESTA PAGOS "+result);
                // After a deletion both lists reload without a progress dialog, and
                // prestamo_idpago goes back to "0".
                listarCuotasUpdate(ID_PRESTAMO_G);
                saldoPrestamo(ID_PRESTAMO_G);
                prestamo_idpago = "0";
            }
        }
    }
}
