/*
 * Registers a new loan for a route. The launching intent supplies the route id, the route name and
 * the last position, and the screen collects the client and loan fields. On submit it computes
 * interest, total and installment and shows them in a confirmation dialog. Confirming posts one
 * JSON body to the loan endpoint, and a success opens list_Prestamos with the route extras. The
 * interest rate and maximum amount start from the session and are replaced by a GET started in
 * onCreate, and seven day flags set by the checkboxes are joined into the request when it is sent.
 */
package com.solbera.pompygo;

import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.Intent;
import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.Toolbar;
import android.util.Log;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.WindowManager;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.DatePicker;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.Spinner;
import android.widget.TextView;

import cn.refactor.lib.colordialog.PromptDialog;

import com.ixnevan.movil.R;
import com.ixnevan.movil.LoginActivity;
import com.ixnevan.movil.activity_gasto;
import com.ixnevan.movil.list_Prestamos;
import com.ixnevan.movil.app.AppConfig;
import com.ixnevan.movil.app.AppController;
import com.ixnevan.movil.helper.NumberTextWatcherForThousand;
import com.ixnevan.movil.helper.SessionManager;
import com.ixnevan.movil.helper.Utilidades;
import com.android.volley.AuthFailureError;
import com.android.volley.DefaultRetryPolicy;
import com.android.volley.Request;
import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.android.volley.toolbox.JsonObjectRequest;
import com.desai.vatsal.mydynamictoast.MyDynamicToast;

import java.util.HashMap;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

public class NuevoPrestamo extends AppCompatActivity {

    private ProgressDialog pDialog;
    private Button btnNPrestamo;
    private SessionManager session;
    public Spinner spinner;
    public DatePicker dataPicker;
    public LinearLayout div_checkboxes;

    /**
     * Each day field holds "1" while its checkbox is checked and "0" otherwise, and onCreate
     * resets all seven to "0". posicion_g is the raw "posicion" extra, which onCreate parses as an
     * integer.
     */
    public String Lunes_var, Martes_var, Miercoles_var, Jueves_var,
            Viernes_var, Sabado_var, Domingo_var, posicion_g;

    /**
     * g_t_interes is a whole-number percentage kept as text and parsed as int when a loan is
     * computed. g_t_max is parsed as long for the amount limit. IdRuta and nombre_ruta are passed
     * back to list_Prestamos on Up and after a successful registration.
     */
    public String IdRuta, nombre_ruta, g_t_interes, g_t_max;
    public Menu menu;
    private EditText p_direccion;
    private EditText p_telefono;
    private EditText p_valorprestamo;
    private EditText p_numcuotas;
    private EditText p_nombrecliente;
    private EditText p_clienteId;
    private EditText p_posicion;


    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_nuevo_prestamo);
        Toolbar toolbar = findViewById(R.id.toolbar);
        setSupportActionBar(toolbar);
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        getSupportActionBar().setTitle("Nuevo Prestamo");

        session = new SessionManager(getApplicationContext());
        g_t_interes = session.getPrefIntRuta();
        g_t_max = session.getPrefMaxPrestamo();

        // Fires before the views are bound. Its response replaces the session's g_t_interes and
        // g_t_max asynchronously, and the submit handler reads both.
        consultaTasaInteres();

        pDialog = new ProgressDialog(this);
        // Progress dialog
        pDialog.setCancelable(false);

        // The intent must carry extras, and "posicion" must be a decimal integer string, because
        // it is parsed below without a check.
        Bundle b = getIntent().getExtras();
        IdRuta = b.getString("id_ruta");
        nombre_ruta = b.getString("name_ruta");
        posicion_g = b.getString("posicion");

        // All days start unchecked, so a Personalizado loan is refused until at least one checkbox
        // has been clicked.
        Lunes_var = "0";
        Martes_var = "0";
        Miercoles_var = "0";
        Jueves_var = "0";
        Viernes_var = "0";
        Sabado_var = "0";
        Domingo_var = "0";

        div_checkboxes = findViewById(R.id.div_checkbox);
        spinner = findViewById(R.id.p_tipoprestamo);
        btnNPrestamo = findViewById(R.id.btnRegisterPrestamo);
        p_posicion = findViewById(R.id.p_posicion);
        p_nombrecliente = findViewById(R.id.p_nombre_cliente);
        p_clienteId = findViewById(R.id.p_clienteId);
        p_telefono = findViewById(R.id.p_telefono);
        p_direccion = findViewById(R.id.p_direccion);
        p_valorprestamo = findViewById(R.id.p_valorprestamo);
        // The submit handler removes commas from this field's text before parsing, so grouped
        // input such as 1,500,000 is read as 1500000.
        p_valorprestamo.addTextChangedListener(new NumberTextWatcherForThousand(p_valorprestamo));
        p_numcuotas = findViewById(R.id.p_numcuotas);
        dataPicker = findViewById(R.id.datePicker);
        labelDate = findViewById(R.id.labelDate);

        // The proposed position is one past the received one: a "posicion" of "7" fills the field
        // with 8. The user may edit the field, and the field's text, not this number, is sent.
        int nuevapos = Integer.parseInt(posicion_g) + 1;

        p_posicion.setText(nuevapos + "");

        // Items come from R.array.tipo_prestamo, while both listeners compare the selected text
        // with literal labels, so those labels must match the resource strings exactly.
        final ArrayAdapter<CharSequence> adapter = ArrayAdapter.createFromResource(this,
                R.array.tipo_prestamo, android.R.layout.simple_spinner_item);
        adapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
        spinner.setAdapter(adapter);

        btnNPrestamo.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View view) {
                final String nombrecliente_s = p_nombrecliente.getText().toString().trim();
                final String telefono_s = p_telefono.getText().toString().trim();
                final String direccion_s = p_direccion.getText().toString().trim();
                final String valor_s = p_valorprestamo.getText().toString().trim().replaceAll("\\,", "");
                final String numcuotas_s = p_numcuotas.getText().toString().trim();
                final String identificacion = p_clienteId.getText().toString().trim();
                final String tipo_prestamo_s = spinner.getSelectedItem().toString();
                // The rate is read when the button is clicked. A click made before the rate
                // request answers uses the session value.
                final String valor_int = NuevoPrestamo.this.g_t_interes;
                final String pos = p_posicion.getText().toString();

                Log.e("FECHA ENVIADA", Utilidades.diaSiguiente());

                // The maximum-amount check runs before the completeness check, so an amount above
                // g_t_max is rejected even while other fields are still empty. Both sides are
                // parsed as long, and g_t_max comes from the session until the
                // consultaTasaInteres response replaces it.
                if (!valor_s.isEmpty() && Long.parseLong(valor_s) > Long.parseLong(g_t_max)) {
                    new PromptDialog(NuevoPrestamo.this)
                            .setDialogType(PromptDialog.DIALOG_TYPE_WRONG)
                            .setAnimationEnable(true)
                            .setTitleText("No se puede registrar!")
                            .setContentText("El total a prestar excede el maximo permitido.")
                            .setPositiveListener(getString(R.string.ok), new PromptDialog.OnPositiveListener() {
                                @Override
                                public void onClick(PromptDialog dialog) {
                                    dialog.dismiss();
                                }
                            }).show();
                } else if (!pos.isEmpty() && !valor_int.isEmpty() && !identificacion.isEmpty() && !nombrecliente_s.isEmpty() && !telefono_s.isEmpty() && !direccion_s.isEmpty() && !valor_s.isEmpty() && !numcuotas_s.isEmpty() && Integer.parseInt(numcuotas_s) > 0) {

                    // Reaching here means every field is non-empty and the installment count
                    // parsed as an int above zero. That parse runs last in the condition, so it
                    // only happens once all the other fields are filled.
                    final Dialog dialogInfo = new Dialog(NuevoPrestamo.this);

                    dialogInfo.setContentView(R.layout.prestamo_view);
                    dialogInfo.getWindow().setLayout(WindowManager.LayoutParams.MATCH_PARENT, WindowManager.LayoutParams.WRAP_CONTENT);
                    dialogInfo.setTitle("Validar Prestamo");

                    // Worked example: amount 1000000 at rate 20 gives (1000000 * 20) / 100 =
                    // 200000 interest and 1200000 total. The product is computed in int, so amount
                    // times rate must stay within int range, and the division truncates toward
                    // zero. The amount is parsed as int here, so a value above Integer.MAX_VALUE
                    // throws even when it is under g_t_max.
                    int valorinteres_s = (Integer
                            .parseInt(valor_s)
                            * Integer
                            .parseInt(valor_int))
                            / 100;
                    int valortotal_s = Integer
                            .parseInt(valor_s)
                            + valorinteres_s;

                    // Integer division drops the remainder: a total of 1000000 over 3 installments
                    // gives 333333 per installment, and the leftover 1 appears in no installment.
                    int valorcuota_s = valortotal_s
                            / Integer
                            .parseInt(numcuotas_s);

                    TextView valor_prestado = dialogInfo.findViewById(R.id.p_valorprestado);
                    TextView valortotal = dialogInfo.findViewById(R.id.p_valortotal);
                    TextView valorcuota = dialogInfo.findViewById(R.id.p_valorcuota);
                    TextView num_cuotas = dialogInfo.findViewById(R.id.v_num_cuota);
                    TextView fecha_inicio = dialogInfo.findViewById(R.id.v_fecha_inicio);
                    final Button btnCancelDialog = dialogInfo
                            .findViewById(R.id.btnCancelar);
                    Button btnEnviarDialog = dialogInfo.findViewById(R.id.btnRegisterPrestamo);

                    valortotal.setText("" + Utilidades.formatNumberInt(Integer.toString(valortotal_s)));
                    valorcuota.setText("" + Utilidades.formatNumberInt(Integer.toString(valorcuota_s)));
                    num_cuotas.setText(numcuotas_s);
                    valor_prestado.setText("" + Utilidades.formatNumberInt(valor_s));

                    // DatePicker months are zero-based, hence the +1. Month and day are not
                    // zero-padded, so a fifth day in the third month appears as Y-3-5.
                    String strDateValidar = dataPicker.getYear() + "-" + (dataPicker.getMonth() + 1) + "-" + dataPicker.getDayOfMonth();

                    // For the three weekday-range types the picker is hidden, and the start date
                    // becomes Utilidades.diaSiguiente(). The other types keep the date chosen on
                    // the picker.
                    if (tipo_prestamo_s.equals("Lunes a Viernes")) {
                        strDateValidar = Utilidades.diaSiguiente();
                    }

                    if (tipo_prestamo_s.equals("Lunes a Sabado")) {
                        strDateValidar = Utilidades.diaSiguiente();
                    }

                    if (tipo_prestamo_s.equals("Lunes a Domingo")) {
                        strDateValidar = Utilidades.diaSiguiente();
                    }

                    fecha_inicio.setText(strDateValidar);

                    btnCancelDialog.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            dialogInfo.dismiss();
                        }
                    });
                    // A Personalizado loan with no day checked only shows a warning. The dialog is
                    // built but never shown, so its send button cannot be reached.
                    if (tipo_prestamo_s
                            .equals("Personalizado")) {
                        if (Lunes_var.equals("0") && Martes_var.equals("0") && Miercoles_var.equals("0") && Jueves_var.equals("0") && Viernes_var.equals("0") && Sabado_var.equals("0") && Domingo_var.equals("0")) {
                            MyDynamicToast.warningMessage(NuevoPrestamo.this, "Seleccione un dia para su prestamo personalizado!");
                        } else {
                            dialogInfo.show();
                        }

                    } else {
                        dialogInfo.show();
                    }
                    // The send handler reads the day fields and the picker when it is clicked, not
                    // when the dialog was built. The amounts and texts come from the values
                    // captured at submit time.
                    btnEnviarDialog.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            // Days are joined Monday first through Sunday: with Monday and
                            // Wednesday checked the string is "1,0,1,0,0,0,0".
                            String dias_prestamo_s = Lunes_var + "," + Martes_var
                                    + "," + Miercoles_var + ","
                                    + Jueves_var + "," + Viernes_var
                                    + "," + Sabado_var + ","
                                    + Domingo_var;
                            // The start date is derived with the same rules as the date shown in
                            // the dialog, so the sent inicio_cobro matches what the user
                            // confirmed.
                            String strDateTime = dataPicker.getYear() + "-"
                                    + (dataPicker.getMonth() + 1) + "-"
                                    + dataPicker.getDayOfMonth();

                            if (tipo_prestamo_s.equals("Lunes a Viernes")) {
                                strDateTime = Utilidades.diaSiguiente();
                            }

                            if (tipo_prestamo_s.equals("Lunes a Sabado")) {
                                strDateTime = Utilidades.diaSiguiente();
                            }

                            if (tipo_prestamo_s.equals("Lunes a Domingo")) {
                                strDateTime = Utilidades.diaSiguiente();
                            }

                            // saldo_prestamo is sent equal to valor_total, so a new loan's balance
                            // starts at the full amount owed. The computed amounts go as numbers,
                            // while valor_prestamo, num_cuotas, posicion and tasa_interes go as
                            // the strings read earlier.
                            JSONObject json = new JSONObject();

                            try {
                                json.put("posicion", pos);
                                json.put("inicio_cobro", strDateTime);
                                json.put("nombre", nombrecliente_s);
                                json.put("identificacion", identificacion);
                                json.put("id_usuario", session.getIdUser());
                                json.put("direccion", direccion_s);
                                json.put("telefono", telefono_s);
                                json.put("valor_prestamo", valor_s);
                                json.put("tasa_interes", valor_int);
                                json.put("valor_interes", valorinteres_s);
                                json.put("tipo_prestamo", tipo_prestamo_s);
                                json.put("valor_total", valortotal_s);
                                json.put("saldo_prestamo", valortotal_s);
                                json.put("num_cuotas", numcuotas_s);
                                json.put("dias_prestamo", dias_prestamo_s);
                                json.put("id_ruta", IdRuta);
                                json.put("valor_cuota", valorcuota_s);
                                json.put("fecha_hora", Utilidades.dateTimeActual());
                            } catch (JSONException e) {
                                e.printStackTrace();
                            }
                            Log.e("JSON ENVIADO", json.toString());

                            // When offline, nothing is sent, and the confirmation dialog stays
                            // open so the user can retry. hideDialog here only closes the progress
                            // dialog if it is showing.
                            if (Utilidades.isOnline(getApplicationContext())) {
                                registrarprestamo(json);
                            } else {
                                MyDynamicToast.informationMessage(
                                        getApplicationContext(),
                                        "No hay conexión a Internet");
                                hideDialog();
                            }
                        }
                    });
                } else {
                    // Also reached when the installment count is zero or negative, because that
                    // test is part of the same condition.
                    MyDynamicToast.warningMessage(NuevoPrestamo.this, "Ingrese todos los campos");
                }
            }

        });

        // Personalizado shows the checkboxes, the picker and its label. Any other item first hides
        // all three, and the later branches show the picker and label again for Quincenal,
        // Mensual, Semanal and Dominical. For the three weekday ranges everything stays hidden,
        // since their start date is computed on send.
        spinner.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {

            @Override
            public void onItemSelected(AdapterView<?> parentView, View selectedItemView,
                                       int position, long id) {
                if (spinner.getSelectedItem().toString()
                        .equals("Personalizado")) {
                    div_checkboxes.setVisibility(LinearLayout.VISIBLE);
                    dataPicker.setVisibility(DatePicker.VISIBLE);
                    labelDate.setVisibility(TextView.VISIBLE);
                } else {
                    div_checkboxes.setVisibility(LinearLayout.GONE);
                    dataPicker.setVisibility(DatePicker.GONE);
                    labelDate.setVisibility(TextView.GONE);
                }

                if (spinner.getSelectedItem().toString()
                        .equals("Lunes a Viernes")) {
                    dataPicker.setVisibility(DatePicker.GONE);
                    labelDate.setVisibility(TextView.GONE);
                }

                if (spinner.getSelectedItem().toString()
                        .equals("Lunes a Sabado")) {
                    dataPicker.setVisibility(DatePicker.GONE);
                    labelDate.setVisibility(TextView.GONE);
                }

                if (spinner.getSelectedItem().toString()
                        .equals("Lunes a Domingo")) {
                    dataPicker.setVisibility(DatePicker.GONE);
                    labelDate.setVisibility(TextView.GONE);
                }
                if (spinner.getSelectedItem().toString().equals("Quincenal")) {
                    dataPicker.setVisibility(DatePicker.VISIBLE);
                    labelDate.setVisibility(TextView.VISIBLE);
                }

                if (spinner.getSelectedItem().toString().equals("Mensual")) {
                    dataPicker.setVisibility(DatePicker.VISIBLE);
                    labelDate.setVisibility(TextView.VISIBLE);
                }
                if (spinner.getSelectedItem().toString().equals("Semanal")) {
                    dataPicker.setVisibility(DatePicker.VISIBLE);
                    labelDate.setVisibility(TextView.VISIBLE);
                }

                if (spinner.getSelectedItem().toString().equals("Dominical")) {
                    dataPicker.setVisibility(DatePicker.VISIBLE);
                    labelDate.setVisibility(TextView.VISIBLE);
                }
            }

            @Override
            public void onNothingSelected(AdapterView<?> parentView) {
            }
        });

    }


    /**
     * Bound in onCreate, and shown or hidden together with the date picker by the spinner
     * listener.
     */
    public TextView labelDate;


    /**
     * Maps the clicked checkbox id to its day field, storing "1" when checked and "0" when not.
     * Any id other than the seven day boxes reaches default and changes nothing.
     */
    public void onCheckboxClicked(View view) {
        // Is the view now checked?
        boolean checked = ((CheckBox) view).isChecked();

        // Check which checkbox was clicked
        switch (view.getId()) {
            case R.id.checkbox_lunes:
                if (checked)
                    Lunes_var = "1";
                else
                    Lunes_var = "0";
                break;
            case R.id.checkbox_martes:
                if (checked)
                    Martes_var = "1";
                else
                    Martes_var = "0";
                break;
            case R.id.checkbox_miercoles:
                if (checked)
                    Miercoles_var = "1";
                else
                    Miercoles_var = "0";
                break;
            case R.id.checkbox_jueves:
                if (checked)
                    Jueves_var = "1";
                else
                    Jueves_var = "0";
                break;
            case R.id.checkbox_viernes:
                if (checked)
                    Viernes_var = "1";
                else
                    Viernes_var = "0";
                break;
            case R.id.checkbox_sabado:
                if (checked)
                    Sabado_var = "1";
                else
                    Sabado_var = "0";
                break;
            case R.id.checkbox_domingo:
                if (checked)
                    Domingo_var = "1";
                else
                    Domingo_var = "0";
                break;

            default:
                break;
        }
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // Store our menu in instance variable for later use
        this.menu = menu;

        // Inflate the menu; this adds items to the action bar if it is present.
        getMenuInflater().inflate(R.menu.menu_main, menu);
        // Shares menu_main with other screens and hides five of its items here. Settings, which
        // logs out, and newGt stay available.
        menu.findItem(R.id.loadCliente).setVisible(false);
        menu.findItem(R.id.newRg).setVisible(false);
        menu.findItem(R.id.menu_prestamo).setVisible(false);
        menu.findItem(R.id.loadCobrosHoy).setVisible(false);
        menu.findItem(R.id.loadAllPrestamos).setVisible(false);
        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {

        // Only logout reports the click as consumed. The other items also fall through to the
        // superclass.
        // Handle action bar item clicks here.
        int id = item.getItemId();


        if (id == R.id.action_settings) {
            logoutUser();
            return true;
        }
        // Opens the expense screen on top of this one without finishing it, and then falls through
        // to the superclass.
        if (id == R.id.newGt) {
            Intent intent = new Intent(this, activity_gasto.class);
            startActivity(intent);
        }
        // Up goes explicitly to list_Prestamos with the route extras and closes this screen.
        if (id == android.R.id.home) {
            Intent intent = new Intent(this, list_Prestamos.class);

            Bundle b = new Bundle();
            b.putString("name_ruta", nombre_ruta);
            b.putString("id_ruta", IdRuta);
            intent.putExtras(b);
            startActivity(intent);
            finish();
        }

        return super.onOptionsItemSelected(item);
    }

    /**
     * Clears the session's login flag before starting LoginActivity, and finishes this screen so
     * Back does not return to the form.
     */
    private void logoutUser() {
        session.setLogin(false);

        // Launching the login activity
        Intent intent = new Intent(this, LoginActivity.class);
        startActivity(intent);
        finish();
    }

    /**
     * Posts the new loan to the server and opens the loan list on success.
     */
    private void registrarprestamo(final JSONObject json) {

        // The progress dialog was made non-cancelable in onCreate. It stays up until the response
        // or error listener hides it.
        pDialog.setMessage("Consultando ...");
        showDialog();

        JsonObjectRequest strReq = new JsonObjectRequest(Request.Method.POST, AppConfig.URL_NUEVO_PRESTAMO, json, new Response.Listener<JSONObject>() {

            @Override
            public void onResponse(JSONObject response) {

                hideDialog();

                try {

                    // An "estado" of 1 marks success. Any other value shows the server's
                    // "mensaje", and a missing key throws JSONException, which the catch reports
                    // with a retry message.
                    if (response.getInt("estado") == 1) {

                        MyDynamicToast.successMessage(NuevoPrestamo.this,
                                "Prestamo registrado");
                        Intent intent = new Intent(NuevoPrestamo.this, list_Prestamos.class);

                        Bundle b = new Bundle();

                        b.putString("name_ruta", nombre_ruta);
                        b.putString("id_ruta", IdRuta);
                        intent.putExtras(b);
                        startActivity(intent);
                        finish();

                    } else {

                        MyDynamicToast.errorMessage(NuevoPrestamo.this,
                                response.getString("mensaje"));

                    }

                } catch (JSONException e) {
                    e.printStackTrace();

                    MyDynamicToast.errorMessage(NuevoPrestamo.this,
                            "Intentelo nuevamente" + e.getMessage());

                }

            }
        }, new Response.ErrorListener() {

            @Override
            public void onErrorResponse(VolleyError error) {

                MyDynamicToast.errorMessage(NuevoPrestamo.this,
                        "Sin conexión");
                hideDialog();
            }
        }) {
            // Each request carries the Autorizacion header with the value from AppConfig.
            @Override
            public Map getHeaders() throws AuthFailureError {
                HashMap headers = new HashMap();
                headers.put("Autorizacion", AppConfig.Autorizacion);
                return headers;
            }
        };
        // Zero retries means a POST that times out is not resent by Volley, so one confirmation
        // produces at most one send of the loan.
        strReq.setRetryPolicy(new DefaultRetryPolicy(DefaultRetryPolicy.DEFAULT_TIMEOUT_MS,
                0,
                DefaultRetryPolicy.DEFAULT_BACKOFF_MULT));

        // Adding request to request queue
        AppController.getInstance().addToRequestQueue2(strReq);
    }

    /**
     * The isShowing check makes a repeated call harmless.
     */
    private void showDialog() {
        if (!pDialog.isShowing())
            pDialog.show();
    }

    /**
     * Safe to call when the progress dialog is not showing, which happens on the offline and
     * rate-query paths.
     */
    private void hideDialog() {
        if (pDialog.isShowing())
            pDialog.dismiss();
    }

    /**
     * Loads the interest rate and the maximum loan amount from the server.
     */
    private void consultaTasaInteres() {

        JsonObjectRequest strReq = new JsonObjectRequest(Request.Method.GET,
                AppConfig.URL_TASA_INTERES, null,
                new Response.Listener<JSONObject>() {

                    @Override
                    public void onResponse(JSONObject response) {

                        try {

                            // On success both the rate and the maximum are replaced with the
                            // server's strings. Otherwise only the rate is set to "0", so interest
                            // becomes 0, the total equals the amount, and g_t_max keeps its
                            // session value.
                            if (response.getInt("estado") == 1) {

                                JSONObject json = response
                                        .getJSONObject("datos");
                                g_t_interes = json.getString("t_interes");
                                g_t_max = json.getString("t_maximo");
                                Log.i("MAX PRESTAMO", "prestamo de " + g_t_max);
                            } else {
                                g_t_interes = "0";

                            }

                        } catch (JSONException e) {
                            // On a parse failure, both values keep their session contents.
                            e.printStackTrace();
                            hideDialog();
                        }

                    }
                }, new Response.ErrorListener() {

            @Override
            public void onErrorResponse(VolleyError error) {
                // A network failure only logs, leaving the session's rate and maximum in use for
                // the rest of the screen.
                Log.i("Websocket", "Error " + error.getMessage());
                hideDialog();
            }
        }) {
            @Override
            public Map getHeaders() throws AuthFailureError {
                HashMap headers = new HashMap();
                headers.put("Autorizacion", AppConfig.Autorizacion);
                return headers;
            }
        };

        // Add your Requests to the RequestQueue to execute
        AppController.getInstance().addToRequestQueue(strReq);
    }
}
