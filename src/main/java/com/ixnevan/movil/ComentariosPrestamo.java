/*
 * Shows the comments recorded for one loan in a list, with a delete icon on each row; the loan id
 * and client name arrive as intent extras. onCreate shows the progress dialog and, when a network
 * is available, listarComentarios fetches the comments with a GET request that carries the
 * authorization header. The JSON "datos" array of the reply becomes an ObjectComents array, which
 * CustomAdapterComents binds to the rows. Tapping a row's delete icon asks for confirmation, then
 * eliminarComentario posts that comment's id, and on success listarComentariosUpdate fetches the
 * list again and replaces the adapter.
 */
package com.ixnevan.movil;

import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Bundle;
import android.support.v7.app.AlertDialog;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.Toolbar;
import android.util.Log;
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

import com.android.volley.AuthFailureError;
import com.android.volley.Request;
import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.android.volley.toolbox.JsonObjectRequest;
import com.desai.vatsal.mydynamictoast.MyDynamicToast;
import com.ixnevan.movil.app.AppConfig;
import com.ixnevan.movil.app.AppController;
import com.ixnevan.movil.helper.SessionManager;

import java.util.HashMap;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class ComentariosPrestamo extends AppCompatActivity {

    /**
     * One progress dialog serves both loading and deleting; its message is set again before each
     * show.
     */
    private ProgressDialog pDialog;

    public CustomAdapterComents cus;
    ListView listComentarios;

    /**
     * Rows from the latest successful response; each list call replaces the whole array and builds
     * a new adapter over it.
     */
    ObjectComents[] ObjectItemData = null;
    public Menu menu;

    /**
     * Loan id read from the "id_prestamo" extra in onCreate; it is passed on to NuevoComentario
     * and reused for the reload after a deletion.
     */
    public String ID_PRESTAMO_G;
    private SessionManager session;
    public Dialog dialogx;


    public Context mContext;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);


        setContentView(R.layout.activity_coments);
        initView();
        listComentarios = (ListView) findViewById(R.id.listComents);
        session = new SessionManager(getApplicationContext());


        mContext = getApplicationContext();

        // The launching intent must carry extras with "id_prestamo" and "nombre_cliente";
        // getExtras returns null when there are none, and the getString call would then throw.
        Bundle b = getIntent().getExtras();
        ID_PRESTAMO_G = b.getString("id_prestamo");


        // getSupportActionBar returns the toolbar only because initView installed it as the action
        // bar just before.
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        getSupportActionBar().setTitle(b.getString("nombre_cliente"));

        pDialog = new ProgressDialog(this);
        pDialog.setCancelable(false);
        pDialog.setMessage("Consultando ...");
        // The dialog is shown before the connectivity check so that both branches end by hiding
        // it: the offline branch at once, the online one from the request callbacks.
        showDialog();

        if (isOnline(getApplicationContext())) {
            listarComentarios(ID_PRESTAMO_G);
        } else {
            MyDynamicToast.informationMessage(getApplicationContext(), "No hay conexión a Internet");
            hideDialog();
        }


    }

    private void initView() {
        Toolbar toolbar = (Toolbar) findViewById(R.id.toolbar);
        setSupportActionBar(toolbar);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        int id = item.getItemId();
        if (id == R.id.action_settings) {
            logoutUser();
            return true;
        } else {
            // Opens NuevoComentario with the same loan id and client name, and finishes this
            // screen instead of leaving it under the new one.
            if (id == R.id.newRg) {

                Intent intent = new Intent(this, NuevoComentario.class);
                Bundle b = new Bundle();
                b.putString("id_prestamo", ID_PRESTAMO_G);
                b.putString("nombre_cliente", getIntent().getExtras().getString("nombre_cliente"));
                intent.putExtras(b);
                startActivity(intent);
                finish();
            }

            // Up navigation only closes this activity, returning to whatever screen lies below it.
            if (id == android.R.id.home) {
                finish();
            }

            // Every item except logout reaches this call, including the items handled above.
            return super.onOptionsItemSelected(item);
        }
    }


    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        this.menu = menu;
        // The shared main menu is inflated and the items unrelated to this screen are hidden;
        // findItem returns null for an id missing from menu_main, so each id hidden here must
        // exist in that resource.
        getMenuInflater().inflate(R.menu.menu_main, menu);

        MenuItem loadCliente = menu.findItem(R.id.loadCliente);
        loadCliente.setVisible(false);

        MenuItem menu_prestamo = menu.findItem(R.id.menu_prestamo);
        menu_prestamo.setVisible(false);

        MenuItem loadCaja = menu.findItem(R.id.loadCaja);
        loadCaja.setVisible(false);

        MenuItem loadGastos = menu.findItem(R.id.loadGastos);
        loadGastos.setVisible(false);

        MenuItem loadAllCl = menu.findItem(R.id.loadAllCl);
        loadAllCl.setVisible(false);

        MenuItem loadCobrosHoy = menu.findItem(R.id.loadCobrosHoy);
        loadCobrosHoy.setVisible(false);

        MenuItem loadAllPrestamos = menu.findItem(R.id.loadAllPrestamos);
        loadAllPrestamos.setVisible(false);

        MenuItem newRt = menu.findItem(R.id.newRt);
        newRt.setVisible(false);

        return true;
    }


    /**
     * Clears the session login flag before opening LoginActivity, and finishes this screen so Back
     * does not return to it.
     */
    private void logoutUser() {
        session.setLogin(false);
        Intent intent = new Intent(ComentariosPrestamo.this, LoginActivity.class);
        startActivity(intent);
        finish();
    }


    /**
     * Reload used after a deletion, called with the loan id.
     * Unlike listarComentarios, it never shows the progress dialog, which eliminarComentario has
     * already hidden. It also attaches no item click listener.
     */
    private void listarComentariosUpdate(String id_prestamo) {
        // The request URL is the base URL with the loan id appended as is.
        JsonObjectRequest strReq = new JsonObjectRequest(Request.Method.GET, AppConfig.URL_COMENTARIOS_PRESTAMO + id_prestamo, null, new Response.Listener<JSONObject>() {

            @Override
            public void onResponse(JSONObject response) {
                try {
                    int estado = response.getInt("estado");
                    if (estado == 1) {
                        JSONArray data_comentarios = response.getJSONArray("datos");
                        if (data_comentarios.length() > 0) {
                            ObjectItemData = null;
                            ObjectItemData = new ObjectComents[data_comentarios.length()];

                            for (int i = 0; i < data_comentarios.length(); i++) {
                                JSONObject json = data_comentarios.getJSONObject(i);

                                ObjectItemData[i] = new ObjectComents(
                                        json.getString("id"),
                                        json.getString("num_cuota"),
                                        json.getString("descripcion"),
                                        json.getString("fecha_registro"),
                                        json.getString("nombre")
                                );
                            }
                            Log.e("JSON", "total " + ObjectItemData.length);

                            // Each reload builds a new adapter over the new array rather than
                            // changing the old one.
                            cus = new CustomAdapterComents(getApplicationContext(), ObjectItemData);

                            listComentarios.setAdapter(cus);
                            cus.notifyDataSetChanged();
                            listComentarios.invalidateViews();
                        } else {
                            // The last comment was deleted: no row stays on screen.
                            listComentarios.setAdapter(null);
                            MyDynamicToast.informationMessage(getApplicationContext(), "No hay comentarios registrados");
                        }

                        // Calling hideDialog here does nothing when the dialog is already hidden,
                        // because it checks isShowing first.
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
            public Map<String, String> getHeaders() throws AuthFailureError {
                HashMap<String, String> headers = new HashMap<String, String>();
                headers.put("Autorizacion", AppConfig.Autorizacion);
                return headers;
            }
        };
        AppController.getInstance().addToRequestQueue(strReq);
    }


    /**
     * Initial load, called from onCreate while the progress dialog is up; every callback path,
     * including parse and network errors, ends by hiding it. A reply whose estado is not 1 shows
     * the server's "mensaje" in a toast. With an empty "datos" array, the list stays as it was and
     * a toast says there are no comments.
     */
    private void listarComentarios(String id_prestamo) {
        JsonObjectRequest strReq = new JsonObjectRequest(Request.Method.GET, AppConfig.URL_COMENTARIOS_PRESTAMO + id_prestamo, null, new Response.Listener<JSONObject>() {

            @Override
            public void onResponse(JSONObject response) {
                try {
                    int estado = response.getInt("estado");
                    if (estado == 1) {
                        JSONArray data_comentarios = response.getJSONArray("datos");
                        if (data_comentarios.length() > 0) {
                            // Example: a "datos" array of three objects gives an array of length
                            // 3, where index i holds the id, num_cuota, descripcion,
                            // fecha_registro and nombre of the i-th object. A missing key throws
                            // JSONException, which drops the whole list.
                            ObjectItemData = new ObjectComents[data_comentarios.length()];

                            for (int i = 0; i < data_comentarios.length(); i++) {
                                JSONObject json = data_comentarios.getJSONObject(i);

                                ObjectItemData[i] = new ObjectComents(
                                        json.getString("id"),
                                        json.getString("num_cuota"),
                                        json.getString("descripcion"),
                                        json.getString("fecha_registro"),
                                        json.getString("nombre")
                                );
                            }
                            Log.e("JSON", "total " + ObjectItemData.length);

                            cus = new CustomAdapterComents(getApplicationContext(), ObjectItemData);

                            listComentarios.setAdapter(cus);

                            listComentarios.setOnItemClickListener(new AdapterView.OnItemClickListener() {
                                @Override
                                public void onItemClick(AdapterView<?> adapterView, View view, int i, long l) {

                                }
                            });
                        } else {
                            MyDynamicToast.informationMessage(getApplicationContext(), "Sin Comentarios");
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

            // Each request in this class sends the same "Autorizacion" header value from
            // AppConfig.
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
     * Posts {"id": id} to the delete endpoint after switching the dialog message to "Enviando
     * ...". The dialog is hidden as soon as a reply arrives, before the reply is parsed, so
     * listarComentariosUpdate runs with no dialog showing.
     */
    private void eliminarComentario(String id) {
        pDialog.setMessage("Enviando ...");
        showDialog();

        JSONObject json = new JSONObject();
        try {
            json.put("id", id);
        } catch (JSONException e) {
            e.printStackTrace();
        }


        JsonObjectRequest strReq = new JsonObjectRequest(Request.Method.POST, AppConfig.URL_ELIMINAR_COMENTARIO, json, new Response.Listener<JSONObject>() {
            @Override
            public void onResponse(JSONObject response) {
                hideDialog();
                try {
                    if (response.getInt("estado") == 1) {
                        // These toasts use the activity as their context, while the list methods
                        // use the application context.
                        MyDynamicToast.successMessage(ComentariosPrestamo.this, "Comentario Eliminado");

                        listarComentariosUpdate(ID_PRESTAMO_G);
                    } else {
                        MyDynamicToast.errorMessage(ComentariosPrestamo.this, response.getString("mensaje"));
                    }
                } catch (JSONException e) {
                    e.printStackTrace();
                    MyDynamicToast.errorMessage(ComentariosPrestamo.this, "Intentelo nuevamente" + e.getMessage());
                }

            }
        }, new Response.ErrorListener() {
            @Override
            public void onErrorResponse(VolleyError error) {
                MyDynamicToast.errorMessage(ComentariosPrestamo.this, error.getMessage());
                hideDialog();
            }
        }) {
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
     * Both helpers check isShowing first, so calling either twice in a row, as several callback
     * paths do, has no extra effect.
     */
    private void hideDialog() {
        if (pDialog.isShowing())
            pDialog.dismiss();
    }

    private void showDialog() {
        if (!pDialog.isShowing())
            pDialog.show();
    }

    /**
     * Returns true only when an active network exists and reports itself both available and
     * connected; a null NetworkInfo, which means there is no active network, gives false.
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


    /**
     * One list row, holding the values of one "datos" entry, all as strings; usuario is filled
     * from the "nombre" key. As an inner class, each instance keeps a reference to the activity.
     */
    public class ObjectComents {

        public String id_comentario;
        public String num_cuota;
        public String descripcion;
        public String fecha_registro;
        public String usuario;

        public ObjectComents(String id_comentariop, String num_cuotap, String descripcionp, String fecha_registrop, String usuario_p) {
            this.id_comentario = id_comentariop;
            this.num_cuota = num_cuotap;
            this.descripcion = descripcionp;
            this.fecha_registro = fecha_registrop;
            this.usuario = usuario_p;
        }

    }


    /**
     * Adapter over a fixed array: getCount is the array's length, and getItem and getItemId both
     * return the position itself, not the row object. The array must be non-null, because getCount
     * reads its length.
     */
    public class CustomAdapterComents extends BaseAdapter {

        LayoutInflater mInflater;
        ObjectComents[] data = null;

        public CustomAdapterComents(Context ctx, ObjectComents[] data) {
            mInflater = LayoutInflater.from(ctx);
            this.data = data;
        }

        @Override
        public int getCount() {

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
        public View getView(int position, View convertView, ViewGroup parent) {
            final ViewHolder holder;

            // A new row is inflated and its five child views are looked up once, then stored as
            // the row's tag; a recycled row gets its holder back from that tag.
            if (convertView == null) {
                holder = new ViewHolder();
                convertView = mInflater.inflate(R.layout.coment_row, parent, false);

                holder.txv_fecha = (TextView) convertView.findViewById(R.id.c_fecha);
                holder.txv_coment = (TextView) convertView.findViewById(R.id.c_descripcion);
                holder.txv_usuario = (TextView) convertView.findViewById(R.id.c_usuario);
                holder.txv_numcuota = (TextView) convertView.findViewById(R.id.c_num_cuota);
                holder.ImV_eliminar = (ImageView) convertView.findViewById(R.id.eliminarComent);

                convertView.setTag(holder);
            } else {
                holder = (ViewHolder) convertView.getTag();
            }

            ObjectComents objectItem = data[position];

            Log.e("JSON", "Posicion" + position);

            holder.txv_fecha.setText(objectItem.fecha_registro);
            holder.txv_coment.setText(objectItem.descripcion);
            holder.txv_usuario.setText(objectItem.usuario);
            holder.txv_numcuota.setText("CUOTA # " + objectItem.num_cuota);
            // The comment id is stored as the delete icon's tag, so the click handler reads the id
            // of the row now bound to this view, even after the view is recycled.
            holder.ImV_eliminar.setTag(objectItem.id_comentario);

            // A new listener is set on every bind and replaces the one left from the row's
            // previous position.
            holder.ImV_eliminar.setOnClickListener(new View.OnClickListener() {
                public void onClick(View arg0) {
                                new AlertDialog.Builder(ComentariosPrestamo.this)
                                        .setTitle("Eliminar comentario")
                                        .setMessage("Desea eliminar el comentario?")
                                        .setIcon(R.drawable.ic_notifications_active)
                                        .setPositiveButton(android.R.string.yes, new DialogInterface.OnClickListener() {
                                            public void onClick(DialogInterface dialog, int whichButton) {

                                                // Runs only on the positive button; "no" closes the
                                                // dialog and does nothing else. The id is read from
                                                // the tag at the moment the button is pressed.
                                                eliminarComentario(holder.ImV_eliminar.getTag().toString());

                                            }
                                        })
                                        .setNegativeButton(android.R.string.no, null).show();

                            }
                    }
            );

            return convertView;
        }

    }

    /**
     * Caches a row's child views so getView skips findViewById for recycled rows.
     */
    class ViewHolder {
        TextView txv_fecha;
        TextView txv_coment;
        TextView txv_usuario;
        TextView txv_numcuota;
        ImageView ImV_eliminar;

    }

}
