/*
 * Lists the clients of the route passed in the intent as "id_ruta" and "name_ruta". onCreate reads
 * those extras, shows the progress dialog and, when online, calls listarClientes. That method GETs
 * AppConfig.URL_CLIENTES_ANT with the route id appended and turns the "datos" array into
 * ObjectClientes in ObjectItemData. CustomAdapterClientes draws that array, and the context menu
 * registered on the list reads the same array by row position to pick the client. ObjectItemData
 * is the state shared by the response listener, the adapter and the context menu, so their indexes
 * must stay aligned.
 */
package com.ixnevan.movil;

import android.app.ProgressDialog;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.Toolbar;
import android.util.Log;
import android.view.ContextMenu;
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
import com.ixnevan.movil.helper.Utilidades;

import java.util.HashMap;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Clientes de la ruta sin prestamo activo. Una pulsacion larga abre un nuevo prestamo para el
 * cliente (NuevoPrestamoAnt).
 */
public class ClientesAnt extends AppCompatActivity {

    public Menu menu;
    private SessionManager session;
    private ProgressDialog pDialog;
    /**
     * The context menu is registered on this list; its rows come from CustomAdapterClientes.
     */
    ListView listClientesAnt;
    /**
     * Null until a response with at least one client arrives; entry i is the client shown at list
     * position i.
     */
    ObjectClientes[] ObjectItemData = null;

    /**
     * Route id and name from the intent; both are passed on unchanged to NuevoPrestamoAnt, and the
     * name is also the toolbar title.
     */
    public String IdRuta;
    public String nombre_ruta;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_clientes_ant);

        Toolbar toolbar = (Toolbar) findViewById(R.id.toolbar);
        setSupportActionBar(toolbar);

        // The caller is expected to put "id_ruta" and "name_ruta" in these extras.
        Bundle b = getIntent().getExtras();
        IdRuta = b.getString("id_ruta");
        nombre_ruta = b.getString("name_ruta");

        getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        getSupportActionBar().setTitle(nombre_ruta);

        listClientesAnt = (ListView) findViewById(R.id.listClientesAnt);
        session = new SessionManager(getApplicationContext());

        pDialog = new ProgressDialog(this);
        pDialog.setCancelable(false);
        pDialog.setMessage("Consultando ...");
        // Shown before the connectivity check, so the offline branch hides it again.
        showDialog();

        if (Utilidades.isOnline(getApplicationContext())) {
            // The route id goes into the URL path; this request has no body.
            listarClientes(IdRuta);
        } else {
            MyDynamicToast.informationMessage(getApplicationContext(), "No hay conexión a Internet");
            hideDialog();
        }
        // The menu opens only on a long press of a row, and rows exist only once the adapter is
        // set, so ObjectItemData is filled by the time onContextItemSelected runs.
        registerForContextMenu(listClientesAnt);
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
            // Logout returns true so the superclass is not called for it.
            logoutUser();
            return true;
        }
        if (id == android.R.id.home) {
            // The up arrow closes this screen, then falls through to the superclass.
            finish();
        }
        return super.onOptionsItemSelected(item);
    }

    /**
     * Desloguear Usuario
     * */
    private void logoutUser() {
        // Only the login flag is cleared; LoginActivity then shows its form instead of reopening a
        // route.
        session.setLogin(false);
        Intent intent = new Intent(this, LoginActivity.class);
        startActivity(intent);
        // Finished so that back from login does not return here.
        finish();
    }

    @Override
    public void onCreateContextMenu(ContextMenu menu, View v, ContextMenu.ContextMenuInfo menuInfo) {
        super.onCreateContextMenu(menu, v, menuInfo);
        // Inflates the shared menu_context and hides newPrestamo and updatePosicion, so
        // newPrestamoAnt is the entry handled below.
        getMenuInflater().inflate(R.menu.menu_context, menu);
        menu.findItem(R.id.newPrestamo).setVisible(false);
        menu.findItem(R.id.updatePosicion).setVisible(false);
    }

    @Override
    public boolean onContextItemSelected(MenuItem item) {
        // The menu info holds the adapter position of the pressed row, which is used directly as
        // the index into ObjectItemData.
        AdapterView.AdapterContextMenuInfo info = (AdapterView.AdapterContextMenuInfo) item.getMenuInfo();
        if (item.getItemId() == R.id.newPrestamoAnt) {
            Intent intent = new Intent(ClientesAnt.this, NuevoPrestamoAnt.class);
            Bundle b = new Bundle();
            b.putString("id_ruta", IdRuta);
            b.putString("name_ruta", nombre_ruta);
            // Example: a long press on the third row gives position 2, so ObjectItemData[2].id is
            // sent as "cliente_id".
            b.putString("cliente_id", ObjectItemData[info.position].id);
            intent.putExtras(b);
            startActivity(intent);
            // This list is finished, so leaving NuevoPrestamoAnt does not come back to it.
            finish();
            return true;
        }
        // Any other item gets the default handling.
        return super.onContextItemSelected(item);
    }

    private void listarClientes(String id_ruta) {
        // A GET with a null body; the route id is concatenated straight onto the base URL.
        JsonObjectRequest strReq = new JsonObjectRequest(Request.Method.GET, AppConfig.URL_CLIENTES_ANT + id_ruta, null, new Response.Listener<JSONObject>() {

            @Override
            public void onResponse(JSONObject response) {
                try {
                    // A missing "estado" throws into the catch, which hides the dialog and logs.
                    int estado = response.getInt("estado");
                    if (estado == 1) {
                        JSONArray data = response.getJSONArray("datos");
                        // An empty array shows a toast and leaves ObjectItemData null and the list
                        // without an adapter.
                        if (data.length() > 0) {
                            // The array matches the response size; for example, three elements
                            // give a length of 3 and three rows.
                            ObjectItemData = new ObjectClientes[data.length()];
                            for (int i = 0; i < data.length(); i++) {
                                JSONObject json = data.getJSONObject(i);
                                // All four keys are read with getString, so one missing key aborts
                                // the loop before any adapter is set.
                                ObjectItemData[i] = new ObjectClientes(json.getString("id"),
                                        json.getString("nombre"), json.getString("direccion"),
                                        json.getString("telefono"));
                            }
                            listClientesAnt.setAdapter(new CustomAdapterClientes(getApplicationContext(), ObjectItemData));
                        } else {
                            MyDynamicToast.informationMessage(getApplicationContext(), "Sin clientes");
                        }
                        // Reached for both the filled and the empty case, so the dialog closes
                        // either way.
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
                // Network and HTTP errors are only logged, and the list stays as it was.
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
        // Queuing returns at once; the listeners above run when the response arrives.
        AppController.getInstance().addToRequestQueue(strReq);
    }

    private void showDialog() {
        // The guard makes repeated calls harmless.
        if (!pDialog.isShowing())
            pDialog.show();
    }

    private void hideDialog() {
        // Hiding is guarded too, so closed-dialog paths can call it.
        if (pDialog.isShowing())
            pDialog.dismiss();
    }

    /**
     * One client as raw strings from the JSON; id is the value the context menu forwards.
     */
    public class ObjectClientes {
        public String id;
        public String nombre;
        public String direccion;
        public String telefono;

        public ObjectClientes(String id, String nombre, String direccion, String telefono) {
            this.id = id;
            this.nombre = nombre;
            this.direccion = direccion;
            this.telefono = telefono;
        }
    }

    /**
     * Usa la fila de los prestamos (cliente_row); los campos del prestamo quedan en blanco.
     */
    public class CustomAdapterClientes extends BaseAdapter {

        LayoutInflater mInflater;
        ObjectClientes[] data = null;

        public CustomAdapterClientes(Context ctx, ObjectClientes[] data) {
            mInflater = LayoutInflater.from(ctx);
            this.data = data;
        }

        @Override
        public int getCount() {
            // The count comes from data.length, so the adapter needs a non-null array;
            // listarClientes creates it only with at least one entry.
            return data.length;
        }

        @Override
        public Object getItem(int position) {
            // Returns the position, not the ObjectClientes; code that needs the client reads
            // ObjectItemData by position, as onContextItemSelected does.
            return position;
        }

        @Override
        public long getItemId(int position) {
            // The id is just the position.
            return position;
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            // Recycled rows keep the text of an earlier client, so every view is written on each
            // call below; skipping any write would let stale values show.
            if (convertView == null) {
                convertView = mInflater.inflate(R.layout.cliente_row, parent, false);
            }
            ((TextView) convertView.findViewById(R.id.id_prestamo)).setText("COD: " + data[position].id);
            ((TextView) convertView.findViewById(R.id.nombreCliente)).setText(data[position].nombre);
            ((TextView) convertView.findViewById(R.id.dir_cliente_x)).setText(data[position].direccion);
            ((TextView) convertView.findViewById(R.id.tel_cliente_x)).setText(data[position].telefono);
            ((TextView) convertView.findViewById(R.id.pos_prestamo)).setText("");
            ((TextView) convertView.findViewById(R.id.tipo_prestamo_x)).setText("");
            ((ImageView) convertView.findViewById(R.id.imageState)).setImageDrawable(null);
            return convertView;
        }
    }
}
