/*
 * Lists a route's loans due for collection today and marks each one that already has a payment
 * today. onCreate reads the route from the launching intent and shows a blocking progress dialog.
 * When online, it calls cobrospagadoshoy, whose response fills datacobrospagados and only then
 * calls listarPrestamosCobrar, so the paid list exists before loans are matched against it. Each
 * loan becomes an ObjectClientes marked "true" when its id equals a paid id_prestamo, and
 * CustomAdapterClientes draws an icon from that. A tap opens InfoPrestamo for a result; a returned
 * loan id is appended to the paid list and the list is redrawn from cached data.
 */
package com.ixnevan.movil;

import android.app.ProgressDialog;
import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.Toolbar;
import android.util.Log;
import android.view.ContextMenu;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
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

public class CobrosHoy extends AppCompatActivity {
    public ListView listClientes;
    public String IdRuta, nombre_ruta;
    public Menu menu;
    public Context mContext;
    /**
     * Indexed exactly like the list rows, because the adapter draws this array in order, so a
     * clicked or long-pressed position picks its loan. It is replaced by a new array on every
     * rebuild.
     */
    ObjectClientes[] ObjectItemData = null;
    /**
     * datacobrospagados holds objects read only through their id_prestamo key; both list builders
     * scan it and onActivityResult appends to it. dataprestamoscobrar caches the last loan array
     * so listarPrestamosUpdate can rebuild without a request.
     */
    public JSONArray datacobrospagados, dataprestamoscobrar;
    private ProgressDialog pDialog;
    /**
     * Ties the InfoPrestamo result back to the matching case in onActivityResult.
     */
    public static final int INFO_PRESTAMO_REQUEST_CODE = 1;
    public CustomAdapterClientes cus;
    private SessionManager session;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_cobros_hoy);
        Toolbar toolbar = (Toolbar) findViewById(R.id.toolbar);
        setSupportActionBar(toolbar);
        session = new SessionManager(getApplicationContext());
        mContext = getApplicationContext();

        listClientes = (ListView) findViewById(R.id.listCobrosHoy);

        // The launching intent must carry id_ruta and name_ruta; the route id is appended to both
        // request URLs and forwarded to the screens opened from the menus.
        Bundle b = getIntent().getExtras();
        IdRuta = b.getString("id_ruta");
        nombre_ruta = b.getString("name_ruta");
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        getSupportActionBar().setTitle(b.getString("name_ruta"));
        pDialog = new ProgressDialog(this);
        pDialog.setCancelable(false);
        pDialog.setMessage("Consultando ...");
        // The dialog cannot be cancelled, so every end of the request chain (success, an estado
        // other than 1, a JSON error, a network error) calls hideDialog; the offline branch hides
        // it at once.
        showDialog();

        if (isOnline(getApplicationContext())) {
            cobrospagadoshoy(IdRuta);
        } else {
            MyDynamicToast.informationMessage(getApplicationContext(), "No hay conexión a Internet");
            hideDialog();
        }

        // A long press on a row opens menu_context, which onContextItemSelected handles.
        registerForContextMenu(listClientes);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // Handle item selection
        int id = item.getItemId();
        // The action_settings item logs the user out here instead of opening a settings screen.
        if (id == R.id.action_settings) {
            logoutUser();
            return true;
        } else {
            // Starting a loan from the options menu sends posicion "0", whereas the context menu
            // sends the pressed row's posicion. finish() removes this screen, so going back from
            // NuevoPrestamo does not return here.
            if (id == R.id.newRg) {
                Intent intent = new Intent(this, NuevoPrestamo.class);
                Bundle b = new Bundle();
                b.putString("posicion", "0");
                b.putString("id_ruta", IdRuta);
                b.putString("name_ruta", nombre_ruta);
                intent.putExtras(b);
                startActivity(intent);
                finish();
            }
            if (id == R.id.loadAllCl) {
                Intent i = new Intent(this, ClientesAnt.class);
                Bundle b = new Bundle();
                b.putString("name_ruta", nombre_ruta);
                b.putString("id_ruta", IdRuta);
                i.putExtras(b);
                startActivity(i);
            }
            if (id == R.id.newGt) {

                Intent i = new Intent(this, activity_gasto.class);
                startActivity(i);
            }
            if (id == R.id.newRt) {

                Intent i = new Intent(this, NuevoRetiro.class);
                startActivity(i);
            }
            if (id == R.id.loadGastos) {

                Intent i = new Intent(this, GastosList.class);
                startActivity(i);
            }
            if (id == R.id.loadCaja) {

                Intent i = new Intent(this, ActivityCaja.class);
                startActivity(i);
            }
            if (id == android.R.id.home) {
                finish();
            }
            // Every id except action_settings, including the handled ones, still ends with the
            // superclass result.
            return super.onOptionsItemSelected(item);
        }
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu_option) {
        menu = menu_option;
        getMenuInflater().inflate(R.menu.menu_main, menu);
        // Six items of the shared menu_main are hidden here; loadAllCl and newRg keep their
        // handlers in onOptionsItemSelected even while hidden.
        menu_option.findItem(R.id.loadCliente).setVisible(false);
        menu_option.findItem(R.id.menu_prestamo).setVisible(false);
        menu_option.findItem(R.id.loadAllCl).setVisible(false);
        menu_option.findItem(R.id.loadCobrosHoy).setVisible(false);
        menu_option.findItem(R.id.newRg).setVisible(false);
        menu_option.findItem(R.id.loadAllPrestamos).setVisible(false);
        return true;
    }


    @Override
    public void onCreateContextMenu(ContextMenu menu, View v, ContextMenu.ContextMenuInfo menuInfo) {
        super.onCreateContextMenu(menu, v, menuInfo);
        MenuInflater inflater = getMenuInflater();
        inflater.inflate(R.menu.menu_context, menu);
        // Only newPrestamoAnt is hidden; newPrestamo is the item handled in onContextItemSelected.
        menu.findItem(R.id.newPrestamoAnt).setVisible(false);
    }


    @Override
    public boolean onContextItemSelected(MenuItem item) {
        // info.position is the long-pressed row and indexes ObjectItemData directly.
        AdapterView.AdapterContextMenuInfo info = (AdapterView.AdapterContextMenuInfo) item.getMenuInfo();
        switch (item.getItemId()) {
            case R.id.newPrestamo:
                Intent intent = new Intent(this, NuevoPrestamo.class);
                Bundle b = new Bundle();
                b.putString("posicion", ObjectItemData[info.position].posicion.toString());
                b.putString("id_ruta", IdRuta);
                b.putString("name_ruta", nombre_ruta);
                intent.putExtras(b);
                startActivity(intent);
                finish();
                return true;
            default:
                return super.onContextItemSelected(item);
        }
    }

    /**
     * Logging out the user. Will set isLoggedIn flag to false in shared
     * preferences
     */
    private void logoutUser() {
        // The flag is cleared in SessionManager first, then LoginActivity starts and this screen
        // finishes so it is not left on the back stack.
        session.setLogin(false);
        // Launching the login activity
        Intent intent = new Intent(this, LoginActivity.class);
        startActivity(intent);
        finish();
    }

    /**
     * Second request of the chain, started only from cobrospagadoshoy's success path, so
     * datacobrospagados is already set when this response is parsed.
     */
    private void listarPrestamosCobrar(final String id_ruta) {
        JsonObjectRequest strReq = new JsonObjectRequest(Request.Method.GET,
                AppConfig.URL_COBROS_HOY + id_ruta, null, new Response.Listener<JSONObject>() {

            @Override
            public void onResponse(JSONObject response) {

                try {
                    int estado = response.getInt("estado");

                    // estado 1 means the datos array is present; any other value shows the
                    // server's mensaje and stops.
                    if (estado == 1) {

                        JSONArray data = response.getJSONArray("datos");
                        dataprestamoscobrar = response.getJSONArray("datos");
                        ObjectItemData = new ObjectClientes[data.length()];
                        for (int i = 0; i < data.length(); i++) {
                            JSONObject json = data.getJSONObject(i);
                            Log.e("JSON ID", json.getString("id"));

                            // Each loan is checked against every paid entry until a match. For
                            // example, paid [{"id_prestamo":"7"}] with loans "5" and "7" gives
                            // states "false" and "true". The comparison is between strings, so "7"
                            // and "07" do not match.
                            boolean validate = false;
                            //con esto recorro los datos de cobros pagados
                            for (int x = 0; x < datacobrospagados.length(); x++) {
                                JSONObject json2 = datacobrospagados.getJSONObject(x);

                                if (json2.getString("id_prestamo").equals(json.getString("id"))) {
                                    validate = true;
                                    Log.e("JSON", "IGUAL " + json2.getString("id_prestamo") );
                                    break;

                                } else {
                                    validate = false;
                                    Log.e("JSON", "DIFERENTE " + json2.getString("id_prestamo") );
                                }
                            }

                            // The flag is stored as the string "true" or "false", which getView
                            // compares with equals.
                            if (validate) {

                                ObjectItemData[i] = new ObjectClientes(json.getString("nombre"),
                                        json.getString("id"), json.getString("posicion"),
                                        json.getString("direccion"), json.getString("telefono"),
                                        json.getString("valor_total"), json.getString("saldo_prestamo"),
                                        json.getString("tipo_prestamo"), "true");
                            } else {

                                ObjectItemData[i] = new ObjectClientes(json.getString("nombre"),
                                        json.getString("id"), json.getString("posicion"),
                                        json.getString("direccion"),
                                        json.getString("telefono"), json.getString("valor_total"),
                                        json.getString("saldo_prestamo"),
                                        json.getString("tipo_prestamo"), "false");
                            }


                        }

                        Log.e("JSON", "total " + ObjectItemData.length);
                        // The adapter keeps the same array reference as ObjectItemData, so
                        // positions stay aligned.
                        cus = new CustomAdapterClientes(getApplicationContext(), ObjectItemData);
                        listClientes.setAdapter(cus);

                        // The handler reads the loan id, total and saldo back from the tags that
                        // getView sets on three TextViews rather than from ObjectItemData;
                        // changing those tags in getView changes these extras.
                        listClientes.setOnItemClickListener(new AdapterView.OnItemClickListener() {
                            public void onItemClick(AdapterView<?> adapterView, View view, int i, long l) {

                                TextView cliente = (TextView) view.findViewById(R.id.nombreCliente);
                                TextView total_p = (TextView) view.findViewById(R.id.dir_cliente_x);
                                TextView saldo_p = (TextView) view.findViewById(R.id.tel_cliente_x);
                                String listItemId = cliente.getTag().toString();
                                String nombre_cliente = cliente.getText().toString();
                                // Connectivity is checked per tap; without a network only a toast
                                // appears and nothing opens.
                                if (isOnline(mContext)) {
                                    Intent intent = new Intent(CobrosHoy.this, InfoPrestamo.class);
                                    Bundle b = new Bundle();
                                    b.putString("nombre_cliente", nombre_cliente);
                                    b.putString("id_prestamo", listItemId);
                                    b.putString("total_prestamo", total_p.getTag().toString());
                                    b.putString("saldo_prestamo", saldo_p.getTag().toString());
                                    intent.putExtras(b);
                                    // Opened for a result so that a payment recorded there can
                                    // mark the row without reloading.
                                    startActivityForResult(intent, INFO_PRESTAMO_REQUEST_CODE);
                                } else {

                                    MyDynamicToast.informationMessage(CobrosHoy.this, "Sin conexión a internet");
                                }

                            }

                        });

                        hideDialog();

                    } else {
                        MyDynamicToast.informationMessage(getApplicationContext(),
                                response.getString("mensaje"));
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

            // Both requests send the same Autorizacion header taken from AppConfig.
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
     * Rebuilds the list from the cached dataprestamoscobrar and the current datacobrospagados with
     * no request. It needs dataprestamoscobrar, which exists only after listarPrestamosCobrar has
     * succeeded once.
     */
    private void listarPrestamosUpdate(final String id_ruta) {

        ObjectItemData = new ObjectClientes[dataprestamoscobrar.length()];
        for (int i = 0; i < dataprestamoscobrar.length(); i++) {
            // Here the try is inside the loop: an entry that fails to parse leaves its slot unset
            // and the remaining entries are still processed.
            try {
                JSONObject json = dataprestamoscobrar.getJSONObject(i);
                boolean validate = false;
                //con esto recorro los datos de cobros pagados
                for (int x = 0; x < datacobrospagados.length(); x++) {
                    JSONObject json2 = datacobrospagados.getJSONObject(x);

                    if (json2.getString("id_prestamo").equals(json.getString("id"))) {
                        validate = true;
                        Log.e("JSON", "IGUAL " + json2.getString("id_prestamo") );
                        break;

                    } else {
                        validate = false;
                        Log.e("JSON", "DIFERENTE " + json2.getString("id_prestamo") );
                    }
                }

                // Same matching rule as listarPrestamosCobrar; a loan id appended by
                // onActivityResult now matches and becomes "true".
                if (validate) {
                    ObjectItemData[i] = new ObjectClientes(json.getString("nombre"),
                            json.getString("id"), json.getString("posicion"),
                            json.getString("direccion"), json.getString("telefono"),
                            json.getString("valor_total"), json.getString("saldo_prestamo"),
                            json.getString("tipo_prestamo"), "true");
                } else {
                    ObjectItemData[i] = new ObjectClientes(json.getString("nombre"),
                            json.getString("id"), json.getString("posicion"),
                            json.getString("direccion"), json.getString("telefono"),
                            json.getString("valor_total"), json.getString("saldo_prestamo"),
                            json.getString("tipo_prestamo"),  "false");
                }

                // The adapter is recreated and the views invalidated after each entry, so the last
                // pass shows the complete array.
                cus = new CustomAdapterClientes(getApplicationContext(), ObjectItemData);
                listClientes.setAdapter(cus);
                cus.notifyDataSetChanged();
                listClientes.invalidateViews();

            } catch (JSONException e) {
                e.printStackTrace();
            }
        }
    }

    /**
     * Cargar todos los cobros que ya se hicieron hoy
     *
     * @param id_ruta
     */
    private void cobrospagadoshoy(final String id_ruta) {
        // First request of the chain; it fetches today's payments for the route
        // (URL_COBROS_CURDATE plus the route id).
        JsonObjectRequest strReq = new JsonObjectRequest(Request.Method.GET,
                AppConfig.URL_COBROS_CURDATE + id_ruta, null, new Response.Listener<JSONObject>() {

            @Override
            public void onResponse(JSONObject response) {

                try {
                    int estado = response.getInt("estado");

                    if (estado == 1) {
                        // Stored before listarPrestamosCobrar starts, because that request's
                        // callback scans this array for every loan.
                        datacobrospagados = response.getJSONArray("datos");
                        Log.i("Websocket", datacobrospagados.toString());
                        // The IdRuta field holds the same route id that onCreate passed in as
                        // id_ruta.
                        listarPrestamosCobrar(IdRuta);
                    } else {
                        // When estado is not 1 the loan list is never requested, so the list stays
                        // empty.
                        MyDynamicToast.informationMessage(getApplicationContext(),
                                response.getString("mensaje"));
                        hideDialog();
                    }

                } catch (JSONException e) {
                    e.printStackTrace();
                    hideDialog();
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
        // Adding request to request queue
        AppController.getInstance().addToRequestQueue(strReq);


    }

    /**
     * The isShowing guard makes repeated calls harmless, since several error paths may call this.
     */
    private void hideDialog() {
        if (pDialog.isShowing())
            pDialog.dismiss();
    }

    /**
     * The guard keeps a second call from showing the dialog again while it is already visible.
     */
    private void showDialog() {
        if (!pDialog.isShowing())
            pDialog.show();
    }

    /**
     * Holds one row's views and is stored as that row's tag, so recycled rows skip findViewById.
     */
    class ViewHolder {
        TextView tv, tv2, tv3, pos, typep;
        ImageView imgState;
    }

    /**
     * Validar la conexion a internet
     *
     * @param context context de la aplicacion
     * @return true/false si hay o no conexion a internet
     */
    public static boolean isOnline(Context context) {
        ConnectivityManager conMan = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo netInfo = conMan.getActiveNetworkInfo();
        // Returns true only when an active network exists and reports being both available and
        // connected; with no active network getActiveNetworkInfo gives null and the result is
        // false.
        if (netInfo != null && netInfo.isAvailable() && netInfo.isConnected()) {
            return true;
        } else {
            return false;
        }
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);

        // Only INFO_PRESTAMO_REQUEST_CODE is handled; any other result code, such as a cancel,
        // leaves the list unchanged.
        switch (requestCode) {
            case INFO_PRESTAMO_REQUEST_CODE:
                if (resultCode == RESULT_OK) {

                    String resultado = data.getStringExtra("id_prestamo");

                    // A returned "0" is only logged and changes nothing in the list.
                    if (resultado.equals("0")) {


                        Log.e("RESPUESTA", "RESPUESTA PRESTAMO " + resultado);
                    } else {
                        // A minimal {"id_prestamo": id} entry is enough because matching reads
                        // only that key; for example, a returned "12" turns loan 12's icon to the
                        // check on the rebuild.
                        JSONObject item = new JSONObject();
                        try {
                            item.put("id_prestamo", resultado);
                            datacobrospagados.put(item);

                            Log.e("RESPUESTA 12", datacobrospagados.toString());
                            listarPrestamosUpdate(IdRuta);

                        } catch (JSONException e) {
                            e.printStackTrace();
                        }


                    }

                }

                break;
        }
    }


    /**
     * OBJETO / BEAN
     */

    public class ObjectClientes {
        /**
         * All values are kept as the strings received from the server; state is "true" when the
         * loan already has a payment today.
         */
        public String nombre, id, direccion, telefono, posicion, total_prestamo, saldo, tipo_prestamo, state;

        public ObjectClientes(String nombre, String id, String posicion, String direccion,
                              String telefono, String total_prestamo, String saldo, String tipo_prestamo, String state) {
            this.nombre = nombre;
            this.id = id;
            this.posicion = posicion;
            this.direccion = direccion;
            this.telefono = telefono;
            this.total_prestamo = total_prestamo;
            this.saldo = saldo;
            this.tipo_prestamo = tipo_prestamo;
            this.state = state;
        }

    }

    /**
     * ---------------------- ADAPTADOR DEL LISTVIEW CLIENTES-----------------------------------------------------------------
     */


    public class CustomAdapterClientes extends BaseAdapter {

        /**
         * Shares the array passed in by the caller; a rebuild creates a new adapter rather than
         * changing this one.
         */
        ObjectClientes[] data = null;
        LayoutInflater mInflater;

        public CustomAdapterClientes(Context context, ObjectClientes[] data) {
            mInflater = LayoutInflater.from(context);
            this.data = data;
        }

        @Override
        public int getCount() {
            // The row count follows the array length, so an empty datos array gives an empty list.
            return data.length;
        }

        @Override
        public Object getItem(int position) {
            // Returns the position itself rather than the ObjectClientes; callers here read rows
            // through ObjectItemData or the view tags instead.
            return position;
        }

        @Override
        public long getItemId(int position) {
            return position;
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            ViewHolder holder;
            // A null convertView means there is no recycled row, so one is inflated and its holder
            // cached; otherwise the cached holder is reused.
            if (convertView == null) {
                holder = new ViewHolder();
                convertView = mInflater.inflate(R.layout.cliente_row, parent, false);
                holder.tv = (TextView) convertView.findViewById(R.id.nombreCliente);
                holder.tv2 = (TextView) convertView.findViewById(R.id.dir_cliente_x);
                holder.tv3 = (TextView) convertView.findViewById(R.id.tel_cliente_x);
                holder.pos = (TextView) convertView.findViewById(R.id.pos_prestamo);
                holder.typep = (TextView) convertView.findViewById(R.id.tipo_prestamo_x);
                holder.imgState = (ImageView) convertView.findViewById(R.id.imageState);
                convertView.setTag(holder);

            } else {
                holder = (ViewHolder) convertView.getTag();
            }

            ObjectClientes objectItem = data[position];
            Log.e("JSON", "Posicion" + position);

            holder.tv.setText(objectItem.nombre);
            holder.tv2.setText(objectItem.direccion);
            holder.tv3.setText(objectItem.telefono);
            holder.pos.setText(objectItem.posicion);
            // These tags carry the id, total and saldo that the row click handler puts into the
            // InfoPrestamo extras.
            holder.tv.setTag(objectItem.id);
            holder.tv2.setTag(objectItem.total_prestamo);
            holder.tv3.setTag(objectItem.saldo);
            holder.typep.setText(objectItem.tipo_prestamo);

            String state = objectItem.state;
            // A check icon marks a loan paid today and the info icon marks the rest; both branches
            // set the image, so a recycled row never keeps the previous icon.
            if (state.equals("true")) {
                holder.imgState.setImageResource(R.drawable.ic_check_circle);
            } else {
                holder.imgState.setImageResource(R.drawable.ic_info);
            }


            return convertView;
        }
    }

}
