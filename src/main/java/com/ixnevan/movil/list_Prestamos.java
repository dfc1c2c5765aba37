/*
 * Shows the loans of one route that have no collection recorded today, lets the user search them
 * by name and open one for payment, and offers starting a new loan at a list position or moving a
 * loan to another position. On creation it fetches today's collections for the route, then the
 * route's loans, and keeps only loans whose id matches no collected id_prestamo. The same
 * filtering runs again from cached data when a payment comes back from the detail screen, and from
 * a fresh fetch after a position change. The activity's arraylist is handed to the adapter by
 * reference, so the search filter rewrites it in place and list positions from clicks and the
 * context menu index the visible, filtered rows. A non-cancelable progress dialog stays up from
 * the first request until the loan list is built or a request fails.
 */
package com.ixnevan.movil;

import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.Toolbar;
import android.text.Editable;
import android.text.TextWatcher;
import android.util.Log;
import android.view.ContextMenu;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.NumberPicker;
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

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Holds the route identity from the launching intent, the two server arrays and the shown rows as
 * shared fields that the request callbacks, menu handlers and adapter read and rewrite directly.
 */
public class list_Prestamos extends AppCompatActivity {

    public ListView listClientes;
    public EditText editsearch;
    /**
     * Null until the first successful loan fetch; each fetch or local rebuild replaces it with a
     * new adapter over arraylist.
     */
    public CustomAdapterClientes cus;

    private SessionManager session;
    public Context mContext;

    /**
     * Cached by the fetch methods so listarClientesUpdate can rebuild the list without a request;
     * it must be set before that method runs.
     */
    public JSONArray dataclientesRuta; //CONTIENE TODOS LOS PRESTAMOS DE LA RUTA

    public Menu menu;
    private ProgressDialog pDialog;

    /**
     * Taken once from the launching extras; appended to both GET URLs and sent in the position
     * change body.
     */
    public String IdRuta;
    public String nombre_ruta;


    /**
     * Sized exactly to the number of unpaid loans by a counting pass before it is filled.
     */
    ObjectClientes ObjectItemData[] = null; // DATOS PARA ACTUALIZAR LA RUTA
    /**
     * The same list object the adapter filters in place, so after a search it holds only the
     * matching rows in display order; the click and context menu handlers index it by list
     * position.
     */
    ArrayList<ObjectClientes> arraylist = new ArrayList<ObjectClientes>(); //DATOS PARA ACTUALIZAR LA RUTA
    /**
     * Entries are compared only through their id_prestamo string; onActivityResult appends entries
     * of that same shape locally.
     */
    public JSONArray datacobrospagados; //LISTA DE LAS ID DE COBROS DE LA FECHA DE HOY
    /**
     * Identifies the InfoPrestamo launch so onActivityResult can tell its reply apart.
     */
    public static final int INFO_PRESTAMO_REQUEST_CODE = 1;

    /**
     * Set to the most recently created instance in onCreate; the loadAllPrestamos menu item starts
     * a new instance, which then takes its place here.
     */
    static list_Prestamos activityCl;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        activityCl=this;
        setContentView(R.layout.activity_list__clientes);
        Toolbar toolbar = (Toolbar) findViewById(R.id.toolbar);
        setSupportActionBar(toolbar);

        session = new SessionManager(getApplicationContext());
        mContext = getApplicationContext();

        editsearch = (EditText) findViewById(R.id.ip_buscar);
        listClientes = (ListView) findViewById(R.id.listClientes);

        // The launching intent must carry extras with id_ruta and name_ruta; a missing bundle
        // fails on the next line.
        Bundle b = this.getIntent().getExtras();
        IdRuta = b.getString("id_ruta");
        nombre_ruta = b.getString("name_ruta");

        getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        getSupportActionBar().setTitle(b.getString("name_ruta"));

        // Not cancelable, so the screen stays blocked until hideDialog runs on one of the request
        // outcomes.
        pDialog = new ProgressDialog(this);
        pDialog.setCancelable(false);
        pDialog.setMessage("Consultando ...");
        showDialog();
        // The loan list is only reached through the collections request; offline, no request is
        // made, the list stays empty and cus stays null.
        if(isOnline(getApplicationContext())){
            cobrospagadoshoy(IdRuta);
        }else{
            MyDynamicToast.informationMessage(getApplicationContext(),"No hay conexión a Internet");
            hideDialog();
        }
        // A long press on a row opens menu_context, handled by onContextItemSelected.
        registerForContextMenu(listClientes);
        // cus is assigned only when a route list arrives; text typed before that is applied when
        // the list is built.
        editsearch.addTextChangedListener(new TextWatcher() {

            @Override
            public void afterTextChanged(Editable s) {
                // Lowercased here and again inside filter, so the match ignores case under the
                // default locale.
                String text = editsearch.getText().toString().toLowerCase(Locale.getDefault());
                if (cus != null) {
                    cus.filter(text);
                }
            }

            @Override
            public void beforeTextChanged(CharSequence s, int start,
                                          int count, int after) {
            }

            @Override
            public void onTextChanged(CharSequence s, int start,
                                      int before, int count) {
            }
        });
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // The checks run as independent ifs; apart from logout, every branch falls through to the
        // superclass call, whose result is returned.
        int id = item.getItemId();
        if (id == R.id.action_settings) {
            logoutUser();
            return true;
        }

        // Starts a new loan with posicion "0" and finishes this screen, removing it from the back
        // stack.
        if (id == R.id.newRg) {
            Intent intent = new Intent(list_Prestamos.this, NuevoPrestamo.class);
            Bundle b = new Bundle();
            b.putString("posicion","0");
            b.putString("id_ruta",IdRuta);
            b.putString("name_ruta",nombre_ruta);
            intent.putExtras(b);
            startActivity(intent);
            finish();
        }

        if (id == R.id.loadAllCl) {
            Intent intent = new Intent(list_Prestamos.this, ClientesAnt.class);
            Bundle b = new Bundle();
            b.putString("name_ruta", nombre_ruta);
            b.putString("id_ruta", IdRuta);
            intent.putExtras(b);
            startActivity(intent);
            finish();
        }

        // Reopens this activity for the same route, which repeats both requests; this instance is
        // not finished and stays below the new one.
        if (id == R.id.loadAllPrestamos) {
            if(isOnline(mContext)){
                Intent intent = new Intent(list_Prestamos.this, list_Prestamos.class);
                Bundle b = new Bundle();
                b.putString("name_ruta", nombre_ruta);
                b.putString("id_ruta", IdRuta);
                intent.putExtras(b);
                startActivity(intent);

            }else{
                MyDynamicToast.informationMessage(list_Prestamos.this,"Sin conexión a internet");
            }
        }

        if (id == R.id.loadCobrosHoy) {
            Intent intent = new Intent(list_Prestamos.this, CobrosHoy.class);
            Bundle b = new Bundle();
            b.putString("name_ruta", nombre_ruta);
            b.putString("id_ruta", IdRuta);
            intent.putExtras(b);
            startActivity(intent);
            finish();
        }


        // The expense, withdrawal, expense list, cash and daily data screens open on top of this
        // one without finishing it.
        if (id == R.id.newGt) {
            Intent intent = new Intent(list_Prestamos.this, activity_gasto.class);
            startActivity(intent);
        }


        if (id == R.id.newRt) {
            Intent intent = new Intent(list_Prestamos.this, NuevoRetiro.class);
            startActivity(intent);
        }

        if (id == R.id.loadGastos) {
            Intent intent = new Intent(list_Prestamos.this, GastosList.class);
            startActivity(intent);
        }


        if (id == R.id.loadCaja) {
            Intent intent = new Intent(list_Prestamos.this, ActivityCaja.class);
            startActivity(intent);
        }

        if (id == R.id.loadDebCobrar) {
            Intent intent = new Intent(list_Prestamos.this, DatosDia.class);
            startActivity(intent);
        }

        // The Up arrow enabled in onCreate closes this screen.
        if (id == android.R.id.home){
            finish();
        }

        return super.onOptionsItemSelected(item);
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // Reuses the shared menu_main layout and hides the two entries that do not apply to this
        // list.
        this.menu = menu;
        getMenuInflater().inflate(R.menu.menu_main, menu);
        menu.findItem(R.id.loadCliente).setVisible(false);
        menu.findItem(R.id.menu_prestamo).setVisible(false);
        return true;

    }


    @Override
    public void onCreateContextMenu(ContextMenu menu, View v, ContextMenu.ContextMenuInfo menuInfo) {
        super.onCreateContextMenu(menu, v, menuInfo);

        getMenuInflater().inflate(R.menu.menu_context, menu);
        // The same context menu layout is shared; the newPrestamoAnt entry is hidden here.
        menu.findItem(R.id.newPrestamoAnt).setVisible(false);
    }
    @Override
    public boolean onContextItemSelected(MenuItem item) {
        // info.position is the row's index in the visible, filtered list; it lines up with
        // arraylist because the adapter filters that same list object.
        AdapterView.AdapterContextMenuInfo info = (AdapterView.AdapterContextMenuInfo) item.getMenuInfo();
        switch (item.getItemId()) {
            case R.id.newPrestamo:
                Intent intent = new Intent(list_Prestamos.this, NuevoPrestamo.class);
                Bundle b = new Bundle();
                // The new loan receives the posicion of the long-pressed row.
                b.putString("posicion",arraylist.get(info.position).posicion.toString());
                b.putString("id_ruta",IdRuta);
                b.putString("name_ruta",nombre_ruta);
                intent.putExtras(b);
                startActivity(intent);
                finish();
                return true;
            case R.id.updatePosicion:
                // Passes the row's current position to preset the picker and its loan id for the
                // update request.
                showDialogPosition(arraylist.get(info.position).posicion.toString(),arraylist.get(info.position).id.toString());
                return true;
            default:
                return super.onContextItemSelected(item);
        }
    }


    /**
     * Clears the login flag in the session and replaces this screen with the login screen.
     */
    private void logoutUser() {
        session.setLogin(false);
        Intent intent = new Intent(list_Prestamos.this, LoginActivity.class);
        startActivity(intent);
        finish();
    }

    /**
     * Refetches the route's loans after a position change and rebuilds the list with the same
     * filtering as listarClientes, relying on datacobrospagados, which is loaded before any row
     * can be long-pressed. It keeps the click listener that listarClientes registered, which still
     * works because arraylist is refilled in place.
     */
    private void listarClientesUpdatePos(String id_ruta) {
        JsonObjectRequest strReq = new JsonObjectRequest(Request.Method.GET,
                AppConfig.URL_CLIENTES_RUTA+id_ruta, null, new Response.Listener<JSONObject>() {

            @Override
            public void onResponse(JSONObject response) {
                try {
                    // Processing the response from the server
                    Integer estado = response.getInt("estado");
                    if (estado == 1) {
                        ObjectItemData=null;
                        dataclientesRuta=null;
                        JSONArray data = response.getJSONArray("datos");
                        dataclientesRuta = response.getJSONArray("datos");
                        int totalarray = 0;
                        // Counting pass, identical to the one in listarClientes, so the array
                        // below is sized to the unpaid loans only.
                        for (int y = 0; y < data.length(); y++) {

                            JSONObject json = data.getJSONObject(y);
                            boolean found = false;
                            for (int b = 0; b < datacobrospagados.length(); b++) {

                                JSONObject json2 = datacobrospagados.getJSONObject(b);
                                if (json2.getString("id_prestamo").equals(json.getString("id"))) {
                                    found = true;
                                    break;
                                }else{
                                    found = false;
                                }
                            }
                            if(!found){
                                totalarray ++;
                            }
                        }
                        Log.e("JSON TOTAL", " "+data.length());
                        Log.e("JSON TOTAL LUEGO", " "+totalarray);
                        ObjectItemData = new ObjectClientes[totalarray];
                        int posarray = 0;
                        // Cleared rather than replaced, so the old adapter and the click listener
                        // keep pointing at the same list.
                        arraylist.clear();
                        for (int i = 0; i < data.length(); i++) {
                            JSONObject json = data.getJSONObject(i);
                            boolean found = false;
                            for(int x = 0; x < datacobrospagados.length(); x++){
                                JSONObject json2 = datacobrospagados.getJSONObject(x);
                                if(json2.getString("id_prestamo").equals(json.getString("id"))){
                                    found=true;
                                    break;
                                }else{
                                    found=false;
                                }
                            }
                            if(!found){
                                ObjectItemData[posarray] = new ObjectClientes(json.getString("nombre"),
                                        json.getString("id_cliente"), json.getString("id"),
                                        json.getString("posicion"), json.getString("direccion"),
                                        json.getString("telefono"), json.getString("valor_total"),
                                        json.getString("saldo_prestamo"), json.getString("tipo_prestamo"),
                                        "false",json.getString("dias_atraso"));
                                posarray++;
                                ObjectClientes wp = new ObjectClientes(json.getString("nombre"), json.getString("id_cliente"),
                                        json.getString("id"), json.getString("posicion"), json.getString("direccion"),
                                        json.getString("telefono"), json.getString("valor_total"),
                                        json.getString("saldo_prestamo"), json.getString("tipo_prestamo"), "false",
                                        json.getString("dias_atraso"));

                                // Binds all strings into an array
                                arraylist.add(wp);
                            }
                        }
                        // Detaching the old adapter before attaching the new one, then notifying
                        // and invalidating, makes every visible row redraw in the new server
                        // order.
                        listClientes.setAdapter(null);
                        cus = new CustomAdapterClientes(getApplicationContext(), arraylist);
                        listClientes.setAdapter(cus);
                        // Reapplies the current search text so a position change keeps an active
                        // filter.
                        cus.filter(editsearch.getText().toString());
                        cus.notifyDataSetChanged();
                        listClientes.invalidateViews();
                        hideDialog();

                    } else {
                        MyDynamicToast.informationMessage(getApplicationContext(),response.getString("mensaje"));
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
                // log error
                Log.i("Websocket", "Error " + error.getMessage());
                hideDialog();
            }
        }
        ) {

            /**
             * Passing some request headers
             */
            @Override
            public Map getHeaders() throws AuthFailureError {
                // Every request of this screen sends the Autorizacion header with the value from
                // AppConfig.
                HashMap headers = new HashMap();
                headers.put("Autorizacion", AppConfig.Autorizacion);
                return headers;
            }

        };

        // Adding request to request queue
        AppController.getInstance().addToRequestQueue(strReq);
    }

    /**
     * Second step of the load chain started by cobrospagadoshoy: builds the unpaid list, registers
     * the row click handler and closes the progress dialog.
     */
    private void listarClientes(String id_ruta) {
        JsonObjectRequest strReq = new JsonObjectRequest(Request.Method.GET,
                AppConfig.URL_CLIENTES_RUTA + id_ruta, null, new Response.Listener<JSONObject>() {

            @Override
            public void onResponse(JSONObject response) {
                try {
                    // Processing the response from the server
                    Integer estado = response.getInt("estado");
                    if (estado == 1) {
                        JSONArray data = response.getJSONArray("datos");
                        // Cached for listarClientesUpdate, which rebuilds from it after a payment
                        // without a new request.
                        dataclientesRuta = response.getJSONArray("datos");
                        int totalarray = 0;
                        // The first pass only counts. For example, with 5 loans of which 2 have an
                        // id equal to some collected id_prestamo, totalarray is 3; the inner loop
                        // stops at the first match, so duplicate collection entries count once.
                        for (int y = 0; y < data.length(); y++) {

                            JSONObject json = data.getJSONObject(y);
                            boolean found = false;
                            for (int b = 0; b < datacobrospagados.length(); b++) {

                                JSONObject json2 = datacobrospagados.getJSONObject(b);
                                if (json2.getString("id_prestamo").equals(json.getString("id"))) {
                                    found = true;
                                    break;
                                }else{
                                    found = false;
                                }
                            }
                            if(!found){
                                totalarray ++;
                            }
                        }
                        Log.e("JSON TOTAL", " "+data.length());
                        Log.e("JSON TOTAL LUEGO", " "+totalarray);
                        // Sized from the count, so the second pass, which applies the same test,
                        // fills indexes 0 to totalarray-1.
                        ObjectItemData = new ObjectClientes[totalarray];
                        // Emptied in place before refilling, so the adapter and handlers that hold
                        // this list see the new rows.
                        arraylist.clear();
                        int posarray = 0;
                        // Keeps the server order for unmatched loans, and each row starts with
                        // state "false".
                        for (int i = 0; i < data.length(); i++) {
                            JSONObject json = data.getJSONObject(i);
                            boolean found = false;
                            for(int x = 0; x < datacobrospagados.length(); x++){
                                JSONObject json2 = datacobrospagados.getJSONObject(x);
                                if(json2.getString("id_prestamo").equals(json.getString("id"))){
                                    found=true;
                                    break;
                                }else{
                                    found=false;
                                }
                            }
                            if(!found){
                                ObjectItemData[posarray] = new ObjectClientes(json.getString("nombre"),
                                        json.getString("id_cliente"), json.getString("id"),
                                        json.getString("posicion"), json.getString("direccion"),
                                        json.getString("telefono"), json.getString("valor_total"),
                                        json.getString("saldo_prestamo"), json.getString("tipo_prestamo"),
                                        "false",json.getString("dias_atraso"));
                                posarray++;
                                ObjectClientes wp = new ObjectClientes(json.getString("nombre"), json.getString("id_cliente"),
                                        json.getString("id"), json.getString("posicion"), json.getString("direccion"),
                                        json.getString("telefono"), json.getString("valor_total"),
                                        json.getString("saldo_prestamo"), json.getString("tipo_prestamo"), "false",
                                        json.getString("dias_atraso"));

                                // Binds all strings into an array
                                arraylist.add(wp);
                            }
                        }
                        Log.e("JSON", "total " + ObjectItemData.length);
                        // The adapter keeps arraylist by reference plus a private full copy, so
                        // filtering rewrites arraylist and can restore it from that copy.
                        cus = new CustomAdapterClientes(getApplicationContext(), arraylist);
                        listClientes.setAdapter(cus);
                        // Applies any text typed before the data arrived.
                        cus.filter(editsearch.getText().toString());


                        // Reads the loan id, total, balance and client id back from the tags that
                        // getView sets on the row's text views, and reads the position from
                        // arraylist at the clicked index.
                        listClientes.setOnItemClickListener(new AdapterView.OnItemClickListener() {
                            @Override
                            public void onItemClick(AdapterView<?> adapterView, View view, int i, long rowId) {
                                TextView cliente = (TextView) view.findViewById(R.id.nombreCliente);
                                // The views named for address and phone carry the total and the
                                // balance in their tags, and the position view carries the client
                                // id.
                                TextView total_p = (TextView) view.findViewById(R.id.dir_cliente_x);
                                TextView saldo_p = (TextView) view.findViewById(R.id.tel_cliente_x);
                                TextView pos_prestamo = (TextView) view.findViewById(R.id.pos_prestamo);

                                String listItemId = cliente.getTag().toString();
                                String nombre_cliente = cliente.getText().toString();
                                if(isOnline(mContext)){
                                    Intent intent = new Intent(list_Prestamos.this, InfoPrestamo.class);
                                    Bundle b = new Bundle();
                                    // Stores the clicked row's position in the session preferences
                                    // before the detail screen opens.
                                    SessionManager.setPrefPosicion(arraylist.get(i).posicion.toString());
                                    b.putString("nombre_cliente", nombre_cliente);
                                    b.putString("id_prestamo", listItemId);
                                    b.putString("total_prestamo", total_p.getTag().toString());
                                    b.putString("saldo_prestamo", saldo_p.getTag().toString());
                                    b.putString("id_cliente", pos_prestamo.getTag().toString());
                                    b.putString("id_ruta", IdRuta);
                                    intent.putExtras(b);
                                    // The reply arrives in onActivityResult under
                                    // INFO_PRESTAMO_REQUEST_CODE.
                                    startActivityForResult(intent, INFO_PRESTAMO_REQUEST_CODE);
                                }else{
                                    MyDynamicToast.informationMessage(list_Prestamos.this, "Sin conexión a internet");
                                }


                            }
                        });

                        hideDialog();
                    } else {
                        MyDynamicToast.informationMessage(getApplicationContext(),response.getString("mensaje"));
                        hideDialog();
                    }

                } catch (JSONException e) {
                    // A missing or mistyped field in any loan aborts the whole build; the dialog
                    // is still closed so the screen is not left blocked.
                    e.printStackTrace();
                    hideDialog();
                    Log.i("Websocket", "Error " + e.getMessage());
                }
            }
        }, new Response.ErrorListener() {

            @Override
            public void onErrorResponse(VolleyError error) {
                // log error
                Log.i("Websocket", "Error " + error.getMessage());
                hideDialog();
            }
        }
        ) {
            /**
             * Passing some request headers
             */
            @Override
            public Map getHeaders() throws AuthFailureError {
                HashMap headers = new HashMap();
                headers.put("Autorizacion", AppConfig.Autorizacion);
                return headers;
            }
        };
        // Adding request to request queue
        AppController.getInstance().addToRequestQueue(strReq);

    }



    /**
     * Rebuilds the unpaid list from the cached dataclientesRuta without a request, and is used
     * after a payment result; a prior successful fetch must have set that cache. A JSONException
     * on one entry is logged and that entry is skipped in the pass where it occurs.
     */
    private void listarClientesUpdate() {

        int totalarray = 0;
        for (int y = 0; y < dataclientesRuta.length(); y++) {

            JSONObject json = null;
            try {
                json = dataclientesRuta.getJSONObject(y);
            boolean found = false;
            for (int b = 0; b < datacobrospagados.length(); b++) {

                JSONObject json2 = datacobrospagados.getJSONObject(b);
                if (json2.getString("id_prestamo").equals(json.getString("id"))) {
                    found = true;
                    break;
                }else{
                    found = false;
                }
            }
            if(!found){
                totalarray ++;
            }
            } catch (JSONException e) {
            e.printStackTrace();
        }
        }
        Log.e("JSON TOTAL", " "+dataclientesRuta.length());
        Log.e("JSON TOTAL LUEGO", " "+totalarray);
        // Sized from the count of entries that passed the first loop.
        ObjectItemData = new ObjectClientes[totalarray];
        int posarray = 0;
        arraylist.clear();
        for (int i = 0; i < dataclientesRuta.length(); i++) {
            JSONObject json = null;
            try {
                json = dataclientesRuta.getJSONObject(i);
            boolean found = false;
            for(int x = 0; x < datacobrospagados.length(); x++){
                JSONObject json2 = datacobrospagados.getJSONObject(x);
                if(json2.getString("id_prestamo").equals(json.getString("id"))){
                    found=true;
                    // Logs each comparison, matched or not, against every collected id up to the
                    // first match.
                    Log.e("JSON","IGUAL "+ json2.getString("id_prestamo"));
                    break;
                }else{
                    found=false;
                    Log.e("JSON","DIFERENTE "+ json2.getString("id_prestamo"));
                }
            }
            if(!found){
                Log.e("NOMBRE PASA", json.getString("nombre"));
                ObjectItemData[posarray] = new ObjectClientes(json.getString("nombre"),
                        json.getString("id_cliente"), json.getString("id"),
                        json.getString("posicion"), json.getString("direccion"),
                        json.getString("telefono"), json.getString("valor_total"),
                        json.getString("saldo_prestamo"), json.getString("tipo_prestamo"),
                        "false",json.getString("dias_atraso"));
                posarray++;
                ObjectClientes wp = new ObjectClientes(json.getString("nombre"), json.getString("id_cliente"),
                        json.getString("id"), json.getString("posicion"), json.getString("direccion"),
                        json.getString("telefono"), json.getString("valor_total"),
                        json.getString("saldo_prestamo"), json.getString("tipo_prestamo"), "false",
                        json.getString("dias_atraso"));

                // Binds all strings into an array
                arraylist.add(wp);
            }

            } catch (JSONException e) {
                e.printStackTrace();
            }
        }
        // A new adapter copies the refilled arraylist, so a loan just paid is absent from both the
        // visible rows and the unfiltered copy that later searches restore from.
        cus = new CustomAdapterClientes(getApplicationContext(), arraylist);
        listClientes.setAdapter(cus);
        // Reapplies the search text so the active filter survives the rebuild.
        cus.filter(editsearch.getText().toString());
        listClientes.invalidateViews();
        cus.notifyDataSetChanged();
    }

    /**
     * First step of the load: fetches today's collections for the route, stores them, then
     * requests the loan list. On success it leaves the progress dialog open because listarClientes
     * closes it.
     */
    private void cobrospagadoshoy(String id_ruta) {
        JsonObjectRequest strReq = new JsonObjectRequest(Request.Method.GET,
                AppConfig.URL_COBROS_CURDATE+id_ruta, null, new Response.Listener<JSONObject>() {

            @Override
            public void onResponse(JSONObject response) {
                try {
                    // Processing the response from the server
                    Integer estado = response.getInt("estado");
                    if (estado == 1) {
                        // Must be set before listarClientes runs, because both of its filtering
                        // passes read it.
                        datacobrospagados=response.getJSONArray("datos");
                        Log.i("Websocket", datacobrospagados.toString());
                        listarClientes(IdRuta);
                    } else {
                        MyDynamicToast.informationMessage(getApplicationContext(),response.getString("mensaje"));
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
                // log error
                Log.i("Websocket", "Error " + error.getMessage());
                hideDialog();
            }
        }
        ) {

            /**
             * Passing some request headers
             */
            @Override
            public Map getHeaders() throws AuthFailureError {
                HashMap headers = new HashMap();
                headers.put("Autorizacion", AppConfig.Autorizacion);
                return headers;
            }

        };

        // Adding request to request queue
        AppController.getInstance().addToRequestQueue(strReq);
    }

    /**
     * The isShowing guard makes repeated hide calls along the request chain harmless.
     */
    private void hideDialog() {
        if (pDialog.isShowing())
            pDialog.dismiss();
    }

    /**
     * The isShowing guard keeps a second show from stacking on an open dialog.
     */
    private void showDialog() {
        if (!pDialog.isShowing())
            pDialog.show();
    }

    /**
     * Displays arraylist2, which is the caller's list itself, and keeps arraylist as a copy of
     * every row taken at construction; filter rebuilds arraylist2 from that copy.
     */
    public class CustomAdapterClientes extends BaseAdapter
    {

        LayoutInflater mInflater;
        private List<ObjectClientes> arraylist2 = null;
        private ArrayList<ObjectClientes> arraylist;

        public CustomAdapterClientes(Context context, List<ObjectClientes> data) {
            mInflater = LayoutInflater.from(context);
            this.arraylist2 = data;
            this.arraylist = new ArrayList<ObjectClientes>();
            // Snapshot of all rows at construction; filter always restores from it, so a row only
            // becomes searchable once a new adapter is built.
            this.arraylist.addAll(arraylist2);
        }

        @Override
        public int getCount() {
            // Counts the filtered rows, not the full snapshot.
            return arraylist2.size();
        }

        @Override
        public Object getItem(int position) {
            // Returns the index rather than the row; rows are read by position from the filtered
            // list.
            return position;
        }

        @Override
        public long getItemId(int position) {
            return position;
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            ViewHolder holder = null;
            // Views are looked up only when a row is inflated; recycled rows reuse the holder kept
            // in their tag.
            if (convertView == null) {
                holder = new ViewHolder();
                convertView = mInflater.inflate(R.layout.cliente_row, parent, false);
                holder.tvid = (TextView) convertView.findViewById(R.id.id_prestamo);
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
            Log.e("JSON","Posicion"+position);
            holder.tvid.setText("COD: " + arraylist2.get(position).id);
            holder.tv.setText(arraylist2.get(position).nombre);
            holder.tv2.setText(arraylist2.get(position).direccion);
            holder.tv3.setText(arraylist2.get(position).telefono);
            holder.pos.setText(arraylist2.get(position).posicion);
            // The tags carry the values the activity's click handler reads back: loan id, total,
            // balance and client id.
            holder.tv.setTag(arraylist2.get(position).id);
            holder.tv2.setTag(arraylist2.get(position).total_prestamo);
            holder.tv3.setTag(arraylist2.get(position).saldo);
            holder.pos.setTag(arraylist2.get(position).id_cliente);
            holder.typep.setText(arraylist2.get(position).tipo_prestamo);
            // A row shows the check icon only when state is "true"; otherwise dias_atraso, which
            // must parse as an integer, picks the icon.
            if(arraylist2.get(position).state.equals("true")){
                holder.imgState.setImageResource(R.drawable.ic_check_circle);
            }else{
               // Above 7 days gives danger, 5 to 7 gives warning, and 4 or fewer gives success;
               // for example, "6" fails the first test and passes the second.
               if(Integer.parseInt(arraylist2.get(position).dias_atraso)>7){ //Atrasado
                   holder.imgState.setImageResource(R.drawable.ic_info_danger);
               }else if(Integer.parseInt(arraylist2.get(position).dias_atraso)>4) {
                   holder.imgState.setImageResource(R.drawable.ic_info_warning);
               }else{
                   holder.imgState.setImageResource(R.drawable.ic_info_success);
               }
            }
            return convertView;
        }
        /**
         * A case-insensitive substring match on nombre under the default locale, keeping the
         * original order; an empty string restores every row. Because arraylist2 is the activity's
         * arraylist, this also changes which row a list position refers to in the activity's
         * handlers.
         */
        public void filter(String charText) {
            charText = charText.toLowerCase(Locale.getDefault());
            arraylist2.clear();
            if (charText.length() == 0) {
                arraylist2.addAll(arraylist);
            }
            else
            {
                for (ObjectClientes wp : arraylist) {
                    if (wp.nombre.toLowerCase(Locale.getDefault()).contains(charText)) {
                        arraylist2.add(wp);
                    }
                }
            }
            // Notifies the adapter held in cus, which at every call in this class is the adapter
            // being filtered, and forces the visible rows to redraw.
            cus.notifyDataSetChanged();
            listClientes.invalidateViews();
        }

    }

    /**
     * Holds one row's views, stored as the row's tag so recycled rows skip findViewById.
     */
    class ViewHolder {
        TextView tv;
        TextView tv2;
        TextView tv3;
        TextView pos;
        TextView tvid;
        TextView typep;
        ImageView imgState;
    }


    /**
     * One loan row; every value is kept as the server's string, including numbers such as saldo
     * and dias_atraso.
     */
    public class ObjectClientes {
        public String id;
        public String id_cliente;
        public String nombre;
        public String posicion;
        public String direccion;
        public String telefono;
        public String total_prestamo;
        public String saldo;
        public String tipo_prestamo;
        public String state;
        public String dias_atraso;

        /**
         * Parameter order differs from field order: nombre first, then the client id, then the
         * loan id, and callers pass nombre, id_cliente and id in that order.
         */
        public ObjectClientes(String nombre, String id_Cl, String id, String posicion, String direccion, String telefono, String total_prestamo, String saldo, String tipo_prestamo, String state, String atraso) {
            this.nombre = nombre;
            this.id = id;
            this.id_cliente = id_Cl;
            this.posicion = posicion;
            this.direccion = direccion;
            this.telefono = telefono;
            this.total_prestamo = total_prestamo;
            this.saldo = saldo;
            this.tipo_prestamo = tipo_prestamo;
            this.state = state;
            this.dias_atraso = atraso;
        }
    }
    /**
     * Returns true only when there is an active network that is both available and connected; with
     * no active network the info is null and the result is false.
     */
    public static boolean isOnline(Context context) {
        ConnectivityManager connectivityManager = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
        // Obtener el estado de la conectividad en forma de un objeto NetworkInfo
        NetworkInfo networkInfo = connectivityManager.getActiveNetworkInfo();
        if (networkInfo != null && networkInfo.isAvailable() && networkInfo.isConnected()) {
            // Si hay conectividad a internet devuelve true
            return true;
        } else {
            // Si no hay conectividad a internet devuelve false
            return false;
        }
    }

    /**
     * Handles the detail screen's reply; other request codes and results other than RESULT_OK are
     * ignored. An id_prestamo of "0" is only logged, while any other id is appended as
     * {"id_prestamo": id} and the list is rebuilt locally, so for a returned "57" the row whose id
     * is "57" drops out.
     */
    @Override
    protected void onActivityResult(int requestCode, int resultCode,
                                    Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        if (requestCode == INFO_PRESTAMO_REQUEST_CODE && resultCode == RESULT_OK) {
            String result = data.getStringExtra("id_prestamo");
            if(result.equals("0")){
                Log.e("RESPUESTA","RESPUESTA PRESTAMO " + result);
            }else{
                JSONObject item = new JSONObject();
                try {
                    item.put("id_prestamo",result);
                    datacobrospagados.put(item);
                    Log.e("RESPUESTA 12",datacobrospagados.toString());
                    listarClientesUpdate();//actualizar listview
                } catch (JSONException e) {
                    e.printStackTrace();
                }

            }
        }
    }

    /**
     * Opens a picker preset to the loan's current position and sends the chosen value through
     * cambiarPosicion; pos_ant must parse as an integer.
     */
    public void showDialogPosition(String pos_ant,final String id_pres) {
        final Dialog dialogPos = new Dialog(this);
        dialogPos.setContentView(R.layout.posicion_view);
        dialogPos.getWindow().setLayout(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
        dialogPos.setTitle("Cambiar posición");
        final NumberPicker np = (NumberPicker)dialogPos.findViewById(R.id.numberpick);
        Button updatePos = (Button) dialogPos.findViewById(R.id.btnChangePos);
        // Labels run from "1" to "999"; with a minimum of 1, value v shows nums[v-1], which reads
        // as v itself.
        String[] nums = new String[999];
        for(int i=0; i<nums.length; i++){
            nums[i] = Integer.toString(i+1);
        }
        np.setMinValue(1);
        np.setMaxValue(999);
        np.setWrapSelectorWheel(false);
        np.setDisplayedValues(nums);
        np.setValue(Integer.parseInt(pos_ant));
        updatePos.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The picker value is the position itself, since the labels match the values.
                String new_pos = Integer.toString(np.getValue());
                if(!new_pos.isEmpty()){
                    if(Utilidades.isOnline( getApplicationContext() )) {
                        cambiarPosicion(new_pos,id_pres);
                        // Closed once the request is queued. Without a connection the dialog stays
                        // open for another try.
                        dialogPos.dismiss();
                    }else{
                        MyDynamicToast.informationMessage(getApplicationContext(),"No hay conexión a Internet");
                    }

                }else{
                    MyDynamicToast.informationMessage(list_Prestamos.this,"Seleccione la posición");
                }
            }
        });
        dialogPos.show();

    }

    /**
     * Posts id, posicion and id_ruta as JSON. On estado 1 the list is refetched from the server so
     * the new order shows; otherwise the server's mensaje is shown.
     */
    private void cambiarPosicion(String posicion, String id_prestamo) {
        // Reuses the shared progress dialog with a sending message.
        pDialog.setMessage("Enviando ...");
        showDialog();

        JSONObject json = new JSONObject();
        try {
            json.put("id", id_prestamo);
            json.put("posicion",posicion);
            json.put("id_ruta", IdRuta);
        } catch (JSONException e) {
            e.printStackTrace();
        }

        JsonObjectRequest strReq = new JsonObjectRequest(Request.Method.POST,
                AppConfig.URL_CAMBIAR_POSICION, json, new com.android.volley.Response.Listener<JSONObject>() {

            @Override
            public void onResponse(JSONObject response) {
                // The dialog is closed before parsing, so the refetch triggered below runs with it
                // hidden.
                hideDialog();
                try {
                    // Processing the response from the server
                    Integer estado = response.getInt("estado");
                    if (estado == 1) {
                        MyDynamicToast.successMessage(list_Prestamos.this,"Posición Actualizada");
                        listarClientesUpdatePos(IdRuta);
                    } else {
                        MyDynamicToast.errorMessage(list_Prestamos.this, response.getString("mensaje"));
                    }

                } catch (JSONException e) {
                    e.printStackTrace();
                    MyDynamicToast.errorMessage(list_Prestamos.this, "Intentelo nuevamente"+e.getMessage());
                }
            }
        }, new com.android.volley.Response.ErrorListener() {

            @Override
            public void onErrorResponse(VolleyError error) {
                // log error
                MyDynamicToast.errorMessage(list_Prestamos.this,"Sin Conexión");
                hideDialog();
            }
        }
        ) {

            /**
             * Passing some request headers
             */
            @Override
            public Map getHeaders() throws AuthFailureError {
                HashMap headers = new HashMap();
                headers.put("Autorizacion", AppConfig.Autorizacion);
                return headers;
            }
        };

        // Adding request to request queue
        AppController.getInstance().addToRequestQueue(strReq);

    }

    /**
     * Returns the instance last set in onCreate, or null before any has been created.
     */
    public static list_Prestamos getInstance() { return activityCl; }

}
