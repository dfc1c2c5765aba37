/*
 * Registers a new loan for one client on a route and returns to the route's loan list on success.
 * onCreate reads the route and client ids from the intent, and the rate, maximum amount and
 * interest-entry flag from the session. It then sends a GET that fills the form with loan data the
 * server returns for the client. The register button checks the input, works out interest, total
 * and installment, and shows a confirmation dialog. That dialog's send button builds a JSON body
 * from the form, the computed values and the day flags set by onCheckboxClicked, and POSTs it
 * through registrarprestamo. A progress dialog, shown and hidden through showDialog and
 * hideDialog, covers both requests.
 */
package com.ixnevan.movil;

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
import android.view.ViewGroup;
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

import java.util.HashMap;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class NuevoPrestamoAnt extends AppCompatActivity{

    /**
     * Opens the confirmation dialog once the form passes the limit and empty-field checks in
     * onCreate's click handler.
     */
    private Button btnNPrestamoAnt;
    private EditText p_numcuotasAnt,p_valorprestamoAnt,p_valorinteresAnt,p_posicionAnt;
    /**
     * cliente_id, IdRuta and nombre_ruta come from the intent extras; IdRuta and nombre_ruta are
     * handed back to list_Prestamos on leaving. g_int_activo is set by consultaTasaInteresAnt and
     * read by the click handler, so it must be set before the first click.
     */
    public String cliente_id,IdRuta,nombre_ruta,posicion_g,g_int_activo;
    public LinearLayout div_checkboxesAnt;
    public Menu menu;
    public Spinner spinnerAnt;
    public TextView labelDate;
    public DatePicker dataPickerAnt;
    private ProgressDialog pDialog;
    /**
     * Day flags hold "1" or "0" and are joined in Monday-to-Sunday order into dias_prestamo, so
     * ticking Monday and Wednesday sends "1,0,1,0,0,0,0".
     */
    public String Lunes_var;
    public String Martes_var;
    public String Miercoles_var;
    public String Jueves_var;
    public String Viernes_var;
    public String Sabado_var;
    public String Domingo_var;
    private TextView text_int;
    private SessionManager session;
    /**
     * Session interest rate in percent, used as the loan rate whenever g_int_activo is "0".
     */
    public String g_t_interes;

    /**
     * Highest loan amount allowed; the click handler parses it and the typed amount as floats and
     * compares them.
     */
    public String g_t_max;
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_nuevo_prestamo_ant);
        final Toolbar toolbar = (Toolbar) findViewById(R.id.toolbar);
        setSupportActionBar(toolbar);

        session = new SessionManager(getApplicationContext());

        // The rate and the maximum are read once per activity creation, so session changes made
        // later show up only in a new instance.
        g_t_interes = SessionManager.getPrefIntRuta();

        g_t_max = SessionManager.getPrefMaxPrestamo();

        getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        getSupportActionBar().setTitle("Nuevo Prestamo");

        pDialog = new ProgressDialog(this);
        pDialog.setCancelable(false);

        // The activity must be started with extras id_ruta, name_ruta and cliente_id. getExtras
        // returns null when the intent has none, and the next line would then throw.
        Bundle b = getIntent().getExtras();
        IdRuta = b.getString("id_ruta");

        nombre_ruta = b.getString("name_ruta");
        cliente_id = b.getString("cliente_id");

        // All days start unticked, so a "Personalizado" loan cannot be confirmed until at least
        // one checkbox has set its flag to "1".
        Lunes_var = "0";
        Martes_var = "0";
        Miercoles_var = "0";
        Jueves_var = "0";
        Viernes_var = "0";
        Sabado_var = "0";
        Domingo_var = "0";

        div_checkboxesAnt = (LinearLayout) findViewById(R.id.div_checkbox);

        spinnerAnt = (Spinner) findViewById(R.id.p_tipoprestamo);
        btnNPrestamoAnt = (Button) findViewById(R.id.btnRegisterPrestamoAnt);
        p_posicionAnt = (EditText) findViewById(R.id.p_posicion);
        p_valorprestamoAnt = (EditText) findViewById(R.id.p_valorprestamo);

        // The click handler strips commas from this field before parsing, so the amount is read as
        // a plain number whatever separators appear in the text.
        p_valorprestamoAnt.addTextChangedListener(new NumberTextWatcherForThousand(p_valorprestamoAnt));
        p_numcuotasAnt = (EditText) findViewById(R.id.p_numcuotas);
        p_valorinteresAnt = (EditText) findViewById(R.id.p_valorinteresAnt);
        dataPickerAnt = (DatePicker) findViewById(R.id.datePicker);
        labelDate = (TextView) findViewById(R.id.labelDate);
        text_int = (TextView) findViewById(R.id.text_int);

        // Must run before the register button can be used, because the click handler calls equals
        // on g_int_activo.
        consultaTasaInteresAnt();

        // The click handler and the spinner listener compare the selected item with literal type
        // names, so the entries of tipo_prestamo must match those strings exactly.
        ArrayAdapter<CharSequence> adapter = ArrayAdapter.createFromResource(this,R.array.tipo_prestamo, android.R.layout.simple_spinner_item);
        adapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
        spinnerAnt.setAdapter(adapter);

        btnNPrestamoAnt.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                final String numcuotas_s = p_numcuotasAnt.getText().toString().trim();
                final String tipo_prestamo_s = spinnerAnt.getSelectedItem().toString();
                String pos = p_posicionAnt.getText().toString();
                // Removing commas turns "1,500,000" into "1500000", which Float.parseFloat
                // accepts.
                String valor_s = p_valorprestamoAnt.getText().toString().replaceAll("\\,","");
                final String valor_int;

                // Only "0" selects the session rate; any other flag value takes the rate typed
                // into the interest field.
                if(g_int_activo.equals("0")){
                    valor_int = g_t_interes;
                }else{
                    valor_int = p_valorinteresAnt.getText().toString().trim();
                }

                // An empty amount skips the limit check and is caught later by the empty-field
                // check. With a maximum of "1000000", an amount of "1500000" stops here with an
                // error dialog and nothing is sent.
                if(!valor_s.isEmpty() && Float.parseFloat(valor_s) >  Float.parseFloat(g_t_max)){
                    new PromptDialog(NuevoPrestamoAnt.this)
                            .setDialogType(PromptDialog.DIALOG_TYPE_WRONG)
                            .setAnimationEnable(true)
                            .setTitleText("No se puede registrar!").setContentText("El total a prestar excede el maximo permitido.")
                            .setPositiveListener(getString(R.string.ok), new PromptDialog.OnPositiveListener() {
                                @Override
                                public void onClick(PromptDialog dialog) {
                                    dialog.dismiss();
                                }
                            }).show();
                } else {
                    // All four values must be non-empty, and the installment count above zero. When
                    // the rate comes from the session, the interest field itself may stay empty.
                    if(!pos.isEmpty() && !valor_int.isEmpty() && !valor_s.isEmpty() && !numcuotas_s.isEmpty() && Integer.parseInt(numcuotas_s) > 0) {
                        final Dialog dialogInfo = new Dialog(NuevoPrestamoAnt.this);

                        dialogInfo.setContentView(R.layout.prestamo_view);
                        dialogInfo.getWindow().setLayout(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
                        dialogInfo.setTitle("Validar Prestamo");
                        // The rate is a percentage of the amount, and the total is split evenly
                        // over the installments. For example, 100000 at 20 gives interest 20000
                        // and total 120000, and 24 installments give 5000 each. The positive-count
                        // check above keeps the division from being by zero.
                        final float valorinteres_s = Float.parseFloat(valor_s) * Float.parseFloat(valor_int) / 100;
                        final float valortotal_s = Float.parseFloat(valor_s) + valorinteres_s;
                        final float valorcuota_s = valortotal_s / Integer.parseInt(numcuotas_s);
                        TextView valor_prestado = (TextView) dialogInfo.findViewById(R.id.p_valorprestado);
                        TextView valortotal = (TextView) dialogInfo.findViewById(R.id.p_valortotal);
                        TextView valorcuota = (TextView) dialogInfo.findViewById(R.id.p_valorcuota);
                        TextView num_cuotas = (TextView) dialogInfo.findViewById(R.id.v_num_cuota);
                        TextView fecha_inicio = (TextView) dialogInfo.findViewById(R.id.v_fecha_inicio);
                        Button btnCancelDialog = (Button) dialogInfo.findViewById(R.id.btnCancelar);
                        Button btnEnviarDialog = (Button) dialogInfo.findViewById(R.id.btnRegisterPrestamo);
                        valortotal.setText(""+ valortotal_s);
                        valorcuota.setText(""+ valorcuota_s);
                        valortotal.setText(""+ Utilidades.formatNumberInt(Float.toString(valortotal_s)));
                        valorcuota.setText(""+ Utilidades.formatNumber(Float.toString(valorcuota_s)));
                        num_cuotas.setText(numcuotas_s);
                        valor_prestado.setText(""+ Utilidades.formatNumberInt(valor_s));

                        // DatePicker months are zero-based, hence the +1. Month and day are not
                        // zero-padded, so single-digit values stay one character long.
                        String strDateValidar = dataPickerAnt.getYear() + "-" + (dataPickerAnt.getMonth() + 1) + "-" + dataPickerAnt.getDayOfMonth();

                        // Estos tipos de prestamo inician el dia siguiente
                        if(tipo_prestamo_s.equals("Lunes a Viernes")){
                            strDateValidar  = Utilidades.diaSiguiente();
                        }
                        if(tipo_prestamo_s.equals("Lunes a Sabado")){
                            strDateValidar  = Utilidades.diaSiguiente();
                        }
                        if(tipo_prestamo_s.equals("Lunes a Domingo")){
                            strDateValidar  = Utilidades.diaSiguiente();
                        }
                        // For the three Monday-based types the picker is hidden by the spinner
                        // listener, and its value is replaced by the next-day date.
                        fecha_inicio.setText(strDateValidar);
                        btnCancelDialog.setOnClickListener(new View.OnClickListener() {
                            @Override
                            public void onClick(View view) {
                                dialogInfo.dismiss();
                            }
                        });

                        // A custom schedule with no ticked day shows a warning and does not open
                        // the dialog, so nothing can be sent until a checkbox is ticked.
                        if(tipo_prestamo_s.equals("Personalizado")){
                            if(Lunes_var.equals("0") &&
                                    Martes_var.equals("0") &&
                                    Miercoles_var.equals("0") &&
                                    Jueves_var.equals("0") &&
                                    Viernes_var.equals("0") &&
                                    Sabado_var.equals("0") &&
                                    Domingo_var.equals("0") ){
                                MyDynamicToast.warningMessage(NuevoPrestamoAnt.this,"Seleccione un dia para su prestamo personalizado!");
                            }else{
                                dialogInfo.show();
                            }
                        }else{
                            dialogInfo.show();
                        }

                        // A new dialog and listener are made on each press of the register button.
                        // The listener uses that press's final amounts, rate, position and type,
                        // but reads the day flags and the picker only when send is tapped.
                        btnEnviarDialog.setOnClickListener(new View.OnClickListener() {
                            @Override
                            public void onClick(View view) {
                                // The flags are read at send time, so a checkbox changed while the
                                // dialog is open is included.
                                String dias_prestamo_s = Lunes_var+","+Martes_var+","+Miercoles_var+","+Jueves_var+","+Viernes_var+","+Sabado_var+","+Domingo_var;
                                // The same rules as the preview decide the start date, so it
                                // matches the dialog's date unless the picker changed in between.
                                String strDateTime = dataPickerAnt.getYear() + "-" + (dataPickerAnt.getMonth() + 1) + "-" + dataPickerAnt.getDayOfMonth();

                                // Estos tipos de prestamo inician el dia siguiente
                                if(tipo_prestamo_s.equals("Lunes a Viernes")){
                                    strDateTime  = Utilidades.diaSiguiente();
                                }
                                if(tipo_prestamo_s.equals("Lunes a Sabado")){
                                    strDateTime  = Utilidades.diaSiguiente();
                                }
                                if(tipo_prestamo_s.equals("Lunes a Domingo")){
                                    strDateTime  = Utilidades.diaSiguiente();
                                }

                                // saldo_prestamo starts equal to valor_total, since nothing has
                                // been paid yet. A JSONException is only printed, and the request
                                // is still sent with the fields put before it.
                                JSONObject json = new JSONObject();
                                try {
                                    json.put("posicion",pos);
                                    json.put("inicio_cobro", strDateTime);
                                    json.put("id_cliente",cliente_id);
                                    json.put("id_usuario",session.getIdUser());
                                    json.put("valor_prestamo",valor_s);
                                    json.put("tasa_interes", valor_int);
                                    json.put("valor_interes",valorinteres_s);
                                    json.put("tipo_prestamo",tipo_prestamo_s);
                                    json.put("valor_total",valortotal_s);
                                    json.put("saldo_prestamo",valortotal_s);
                                    json.put("num_cuotas",numcuotas_s);
                                    json.put("dias_prestamo",dias_prestamo_s);
                                    json.put("id_ruta",IdRuta);
                                    json.put("valor_cuota",valorcuota_s);
                                    json.put("fecha_hora", Utilidades.dateTimeActual());
                                } catch (JSONException e) {
                                    e.printStackTrace();
                                }
                                Log.e("JSON ENVIADO",json.toString());
                                // Without a connection the loan is not sent, and the confirmation
                                // dialog stays open so the user can tap send again.
                                if (Utilidades.isOnline(getApplicationContext())) {
                                    registrarprestamo(json);
                                } else {
                                    MyDynamicToast.informationMessage(getApplicationContext(),"No hay conexión a Internet");
                                    hideDialog();
                                }
                            }
                        });
                    }else{
                        MyDynamicToast.warningMessage(NuevoPrestamoAnt.this,"Ingrese todos los campos");
                    }
                }
            }
        });
        // Shows the day checkboxes only for "Personalizado", and the date picker for every type
        // except the three Monday-based ones. Hiding the checkboxes does not reset the day flags,
        // so flags ticked earlier are still sent in dias_prestamo for any type.
        spinnerAnt.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
            @Override
            public void onItemSelected(AdapterView<?> parentView, View selectedItemView, int position, long id) {
                if(spinnerAnt.getSelectedItem().toString().equals("Personalizado")){
                    div_checkboxesAnt.setVisibility(View.VISIBLE);
                    dataPickerAnt.setVisibility(View.VISIBLE);
                    labelDate.setVisibility(View.VISIBLE);
                }else{
                    div_checkboxesAnt.setVisibility(View.GONE);
                    dataPickerAnt.setVisibility(View.GONE);
                    labelDate.setVisibility(View.GONE);
                }

                // These checks run after the first if/else, so they override its picker visibility
                // for the matching type names.
                if(spinnerAnt.getSelectedItem().toString().equals("Lunes a Viernes")){
                    dataPickerAnt.setVisibility(View.GONE);
                    labelDate.setVisibility(View.GONE);
                }

                if(spinnerAnt.getSelectedItem().toString().equals("Lunes a Sabado")){
                    dataPickerAnt.setVisibility(View.GONE);
                    labelDate.setVisibility(View.GONE);
                }

                if(spinnerAnt.getSelectedItem().toString().equals("Lunes a Domingo")){
                    dataPickerAnt.setVisibility(View.GONE);
                    labelDate.setVisibility(View.GONE);
                }

                if(spinnerAnt.getSelectedItem().toString().equals("Quincenal")){
                    dataPickerAnt.setVisibility(View.VISIBLE);
                    labelDate.setVisibility(View.VISIBLE);
                }

                if(spinnerAnt.getSelectedItem().toString().equals("Mensual")){
                    dataPickerAnt.setVisibility(View.VISIBLE);
                    labelDate.setVisibility(View.VISIBLE);
                }

                if(spinnerAnt.getSelectedItem().toString().equals("Semanal")){
                    dataPickerAnt.setVisibility(View.VISIBLE);
                    labelDate.setVisibility(View.VISIBLE);
                }

                if(spinnerAnt.getSelectedItem().toString().equals("Dominical")){
                    dataPickerAnt.setVisibility(View.VISIBLE);
                    labelDate.setVisibility(View.VISIBLE);
                }
            }
            @Override
            public void onNothingSelected(AdapterView<?> parentView) {
            }
        });
        pDialog = new ProgressDialog(this);
        pDialog.setCancelable(false);
        // The progress dialog opened here stays up until datosPrestamo's callback hides it. When
        // there is no connection, it is hidden at once.
        pDialog.setMessage("Consultando ...");
        showDialog();
        if (Utilidades.isOnline(getApplicationContext())) {
            datosPrestamo(cliente_id);
        } else {
            MyDynamicToast.informationMessage(getApplicationContext(),"No hay conexión a Internet");
            hideDialog();
        }
    }

    /**
     * Maps each day checkbox to its flag by view id, storing "1" when the box is ticked and "0"
     * when it is not. A view whose id is not listed changes no flag.
     */
    public void onCheckboxClicked(View view) {

        boolean checked = ((CheckBox) view).isChecked();

        switch(view.getId()) {
            case R.id.checkbox_lunes:
                if (checked)
                    Lunes_var ="1";
                else
                    Lunes_var ="0";
                break;
            case R.id.checkbox_martes:
                if (checked)
                    Martes_var ="1";
                else
                    Martes_var ="0";
                break;
            case R.id.checkbox_miercoles:
                if (checked)
                    Miercoles_var ="1";
                else
                    Miercoles_var ="0";
                break;
            case R.id.checkbox_jueves:
                if (checked)
                    Jueves_var ="1";
                else
                    Jueves_var ="0";
                break;

            case R.id.checkbox_viernes:
                if (checked)
                    Viernes_var ="1";
                else
                    Viernes_var ="0";
                break;

            case R.id.checkbox_sabado:
                if (checked)
                    Sabado_var ="1";
                else
                    Sabado_var ="0";
                break;

            case R.id.checkbox_domingo:
                if (checked)
                    Domingo_var ="1";
                else
                    Domingo_var ="0";
                break;
        }
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // Inflate the menu; this adds items to the action bar if it is present.
        this.menu = menu;
        getMenuInflater().inflate(R.menu.menu_main, menu);
        // The shared main menu is inflated and these items are hidden. Settings, newGt and the
        // home arrow stay usable, and onOptionsItemSelected handles them.
        menu.findItem(R.id.loadCliente).setVisible(false);
        menu.findItem(R.id.newRg).setVisible(false);
        menu.findItem(R.id.newRt).setVisible(false);
        menu.findItem(R.id.menu_prestamo).setVisible(false);
        menu.findItem(R.id.loadCobrosHoy).setVisible(false);
        menu.findItem(R.id.loadAllPrestamos).setVisible(false);

        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        int id = item.getItemId();

        // The settings item logs the user out instead of opening settings.
        if (id == R.id.action_settings) {
            logoutUser();
            return true;
        }else {
            // Opens activity_gasto on top of this screen without finishing it, so back returns to
            // the form.
            if (id == R.id.newGt) {
                Intent i = new Intent(this, activity_gasto.class);
                startActivity(i);
            }
            // The up arrow restarts list_Prestamos with the route extras it needs, then finishes
            // this screen instead of going back through the task stack.
            if (id == android.R.id.home){
                Intent i = new Intent(this, list_Prestamos.class);
                Bundle b = new Bundle();
                b.putString("name_ruta", nombre_ruta);
                b.putString("id_ruta", IdRuta);
                i.putExtras(b);
                startActivity(i);
                finish();
            }
        }

        // Reached for every item except settings, including after the newGt and home branches
        // above.
        return super.onOptionsItemSelected(item);
    }

    /**
     * Clears the session login flag, opens LoginActivity and finishes this screen.
     */
    private void logoutUser() {
        session.setLogin(false);

        // Launching the login activity
        Intent intent = new Intent(NuevoPrestamoAnt.this, LoginActivity.class);
        startActivity(intent);
        finish();
    }

    /**
     * POSTs the loan JSON with the Autorizacion header. On estado 1 it returns to the route's loan
     * list with the route extras. On estado 19 it warns the user to check the device date. Any
     * other estado shows the server's mensaje text.
     */
    private void registrarprestamo(final JSONObject json) {
        pDialog.setMessage("Consultando ...");
        showDialog();

        final JsonObjectRequest strReq = new JsonObjectRequest(Request.Method.POST, AppConfig.URL_NUEVO_PRESTAMO_ANT,json, new Response.Listener<JSONObject>() {
            @Override
            public void onResponse(JSONObject response) {
                // The progress dialog is hidden first, so every response path, including a parse
                // error, leaves it closed.
                hideDialog();
                try {
                    int estado = response.getInt("estado");
                    if (estado==1) {
                        MyDynamicToast.successMessage(NuevoPrestamoAnt.this, "Prestamo registrado");
                        Intent i = new Intent(NuevoPrestamoAnt.this, list_Prestamos.class);
                        Bundle b = new Bundle();
                        b.putString("name_ruta", nombre_ruta);
                        b.putString("id_ruta", IdRuta);
                        i.putExtras(b);
                        startActivity(i);
                        finish();
                    } else {
                        if(estado == 19){
                            new PromptDialog(NuevoPrestamoAnt.this)
                                    .setDialogType(PromptDialog.DIALOG_TYPE_WARNING)
                                    .setAnimationEnable(true)
                                    .setTitleText("Fecha Incorrecta").setContentText("Por favor verifique la fecha de su dispositivo")
                                    .setPositiveListener(getString(R.string.ok), new PromptDialog.OnPositiveListener() {
                                        @Override
                                        public void onClick(PromptDialog dialog) {
                                            dialog.dismiss();
                                        }
                                    }).show();
                        }else{
                        MyDynamicToast.errorMessage(NuevoPrestamoAnt.this, response.getString("mensaje"));
                        }
                    }
                } catch (JSONException e) {
                    e.printStackTrace();
                    // A missing estado or mensaje key lands here, and the parser's message is
                    // added to the retry prompt.
                    MyDynamicToast.errorMessage(NuevoPrestamoAnt.this,"Intentelo nuevamente"+e.getMessage());
                }
            }
        }, new Response.ErrorListener() {

            @Override
            public void onErrorResponse(VolleyError error) {
                MyDynamicToast.errorMessage(NuevoPrestamoAnt.this,"Sin conexión");
                hideDialog();
            }
        }){
            @Override
            public Map getHeaders() throws AuthFailureError {
                Map  headers = new HashMap ();
                headers.put("Autorizacion", AppConfig.Autorizacion);
                return headers;
            }
        };

        // With zero retries Volley sends the POST once, and a timeout goes to the error listener
        // instead of sending the loan again.
        strReq.setRetryPolicy(new DefaultRetryPolicy(DefaultRetryPolicy.DEFAULT_TIMEOUT_MS,
                0,
                DefaultRetryPolicy.DEFAULT_BACKOFF_MULT));

        // Adding request to request queue
        AppController.getInstance().addToRequestQueue2(strReq);
    }

    /**
     * The isShowing checks let callbacks call showDialog and hideDialog more than once without
     * double-showing or dismissing a closed dialog.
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
     * Shows the interest label and field only when the session flag is "1". Otherwise they keep
     * the visibility set in the layout, and the click handler uses the session rate when the flag
     * is "0".
     */
    private void consultaTasaInteresAnt(){

        g_int_activo = SessionManager.getPrefIntActivo();

        if(g_int_activo.equals("1")){
            text_int.setVisibility(View.VISIBLE);
            p_valorinteresAnt.setVisibility(View.VISIBLE);
        }

    }

    /**
     * Prefills the form from the first entry of the response's datos array. The loan type selects
     * the matching spinner item, which also runs the spinner listener. Amount and installment
     * count come from the response, and the position comes from the session. An empty datos array
     * throws on getJSONObject(0), and the catch hides the progress dialog and leaves the form
     * empty.
     */
    private void datosPrestamo(String cliente){
        final JsonObjectRequest strReq = new JsonObjectRequest(Request.Method.GET, AppConfig.URL_INFO_PRESTAMO+cliente, null, new Response.Listener<JSONObject>() {
            @Override
            public void onResponse(JSONObject response) {
                try {
                    int estado = response.getInt("estado");
                    if (estado == 1) {
                        JSONArray resultado = response.getJSONArray("datos");
                        JSONObject json = resultado.getJSONObject(0);
                        ArrayAdapter myAdap = (ArrayAdapter) spinnerAnt.getAdapter();
                        int spinnerPosition = myAdap.getPosition(json.getString("tipo_prestamo"));
                        spinnerAnt.setSelection(spinnerPosition);
                        // The amount goes through the thousands watcher like typed text, and the
                        // click handler strips the commas again before parsing.
                        p_valorprestamoAnt.setText(json.getString("valor_prestamo"));
                        p_numcuotasAnt.setText(json.getString("num_cuotas"));
                        p_posicionAnt.setText(SessionManager.getPosPrestamo());
                        hideDialog();
                    }else{
                        MyDynamicToast.informationMessage(getApplicationContext(),response.getString("mensaje"));
                        hideDialog();
                    }
                }catch(JSONException e){
                    e.printStackTrace();
                    hideDialog();
                    Log.i("Websocket","Error "+e.getMessage());
                }
            }
        }, new Response.ErrorListener() {

            @Override
            public void onErrorResponse(VolleyError error) {
                // Network errors are only logged. The form stays as it is for manual entry.
                Log.i("Websocket","Error "+error.getMessage());
                hideDialog();
            }
        }){
            @Override
            public Map getHeaders() throws AuthFailureError {
                Map  headers = new HashMap ();
                headers.put("Autorizacion", AppConfig.Autorizacion);
                return headers;
            }
        };
        AppController.getInstance().addToRequestQueue(strReq);

    }
}
