/*
 * Signs the collector in and hands off to list_Prestamos. onCreate checks SessionManager first.
 * With a session already active it calls abrirRuta with the stored route and returns before any
 * layout, dialog or field is set up. Otherwise the button handler validates the two fields, builds
 * a {"usuario", "clave"} body and, when online, calls ingresar, which POSTs it to
 * AppConfig.URL_LOGIN. On status 1 the user fields from "datos" are stored, the login flag is set
 * and abrirRuta runs. Because abrirRuta always finishes this activity, the login screen never
 * stays behind the route list.
 */
package com.ixnevan.movil;

import android.app.ProgressDialog;
import android.content.Intent;
import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.Toolbar;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;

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
 * Inicio de sesion del cobrador: guarda el usuario y su ruta en la sesion y abre los prestamos de
 * esa ruta. Con la sesion ya iniciada abre la ruta guardada de una vez.
 */
public class LoginActivity extends AppCompatActivity {

    private SessionManager session;
    private ProgressDialog pDialog;
    private EditText l_usuario, l_clave;
    private Button btnLogin;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        session = new SessionManager(getApplicationContext());
        // Checked before setContentView, so a returning user never sees the form. The return
        // leaves pDialog and the fields unset, and nothing on this path touches them.
        if (session.isLoggedIn()) {
            abrirRuta(session.getIdRuta(), session.getNombreRuta());
            return;
        }

        setContentView(R.layout.activity_login);

        Toolbar toolbar = (Toolbar) findViewById(R.id.toolbar);
        setSupportActionBar(toolbar);
        getSupportActionBar().setTitle("Iniciar Sesión");

        pDialog = new ProgressDialog(this);
        pDialog.setCancelable(false);
        l_usuario = findViewById(R.id.usuario);
        l_clave = findViewById(R.id.clave);
        btnLogin = findViewById(R.id.btnLogin);

        btnLogin.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // The username is trimmed but the password is not, so spaces in the password are
                // sent exactly as typed.
                String usuario = l_usuario.getText().toString().trim();
                String clave = l_clave.getText().toString();

                // Both fields must be non-empty at this point; otherwise only a warning toast
                // shows and nothing is sent.
                if (!usuario.isEmpty() && !clave.isEmpty()) {

                    JSONObject json = new JSONObject();
                    try {
                        json.put("usuario", usuario);
                        json.put("clave", clave);
                    } catch (JSONException e) {
                        e.printStackTrace();
                    }

                    // Offline only shows a toast; the typed values stay in place for another
                    // attempt.
                    if (Utilidades.isOnline(getApplicationContext())) {
                        ingresar(json);
                    } else {
                        MyDynamicToast.informationMessage(getApplicationContext(), "No hay conexión a Internet");
                    }

                } else {
                    MyDynamicToast.warningMessage(LoginActivity.this, "Ingrese todos los campos");
                }
            }
        });
    }

    /**
     * Abre los prestamos de la ruta y cierra esta pantalla.
     */
    private void abrirRuta(String id_ruta, String nombre_ruta) {
        Intent intent = new Intent(LoginActivity.this, list_Prestamos.class);
        Bundle b = new Bundle();
        b.putString("id_ruta", id_ruta);
        b.putString("name_ruta", nombre_ruta);
        intent.putExtras(b);
        startActivity(intent);
        // Finishing keeps back from list_Prestamos from returning to the login screen.
        finish();
    }

    private void ingresar(JSONObject json) {
        pDialog.setMessage("Ingresando ...");
        showDialog();

        JsonObjectRequest strReq = new JsonObjectRequest(Request.Method.POST,
                AppConfig.URL_LOGIN, json, new Response.Listener<JSONObject>() {

            @Override
            public void onResponse(JSONObject response) {
                // Hidden before parsing, so every branch below runs with the dialog closed.
                hideDialog();
                try {
                    int estado = response.getInt("estado");
                    if (estado == 1) {
                        JSONObject datos = response.getJSONObject("datos");
                        // setUsuario takes seven strings from "datos". A missing key throws before
                        // setLogin(true), so a partial response never marks the session as logged
                        // in.
                        session.setUsuario(datos.getString("id_usuario"), datos.getString("nombre"),
                                datos.getString("id_ruta"), datos.getString("nombre_ruta"),
                                datos.getString("t_interes"), datos.getString("t_maximo"),
                                datos.getString("int_activo"));
                        // The flag is set only after the user data is stored, because onCreate
                        // trusts isLoggedIn to mean the saved route is present.
                        session.setLogin(true);
                        abrirRuta(datos.getString("id_ruta"), datos.getString("nombre_ruta"));
                    } else {
                        // Any status other than 1 shows the "mensaje" text, and the form stays
                        // open.
                        MyDynamicToast.errorMessage(LoginActivity.this, response.getString("mensaje"));
                    }
                } catch (JSONException e) {
                    e.printStackTrace();
                    // The exception message is appended directly after "Intentelo nuevamente",
                    // with no separator.
                    MyDynamicToast.errorMessage(LoginActivity.this, "Intentelo nuevamente" + e.getMessage());
                }
            }
        }, new Response.ErrorListener() {
            @Override
            public void onErrorResponse(VolleyError error) {
                // Any network or HTTP failure shows the same "Sin conexión" toast.
                MyDynamicToast.errorMessage(LoginActivity.this, "Sin conexión");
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
        // Queued without waiting; the button can be pressed again while the dialog is up only if
        // it is dismissed, and it is not cancelable.
        AppController.getInstance().addToRequestQueue(strReq);
    }

    private void showDialog() {
        if (!pDialog.isShowing())
            pDialog.show();
    }

    private void hideDialog() {
        if (pDialog.isShowing())
            pDialog.dismiss();
    }
}
