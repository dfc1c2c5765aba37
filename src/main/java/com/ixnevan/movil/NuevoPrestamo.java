/*
 * Registers a new loan on a route. It collects client and loan data, checks the amount against a
 * limit held in the session, shows a confirmation dialog with the computed interest, total and
 * instalment, and posts the loan as JSON to the server. onCreate reads the route extras and
 * session settings, wires the views and installs the register and spinner listeners. The register
 * listener builds the confirmation dialog, and that dialog's send button calls registrarprestamo.
 * The seven day flags are shared state written by onCheckboxClicked and read at send time, and
 * g_int_activo, set by consultaTasaInteres during onCreate, decides where the interest rate comes
 * from.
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

import org.json.JSONException;
import org.json.JSONObject;

/**
 * The launching intent must carry id_ruta, name_ruta and posicion as string extras, and posicion
 * must parse as an integer.
 */
public class NuevoPrestamo extends AppCompatActivity {
    private Button btnNPrestamo;
    private EditText p_nombrecliente,p_telefono, p_valorprestamo,p_numcuotas,p_posicion,p_direccion, p_clienteId, p_valorinteres;
    public Spinner spinner;
    /**
     * Route id and name come from the intent and are put back into the extras whenever this screen
     * returns to list_Prestamos.
     */
    public String IdRuta;
    public String nombre_ruta;
    public String posicion_g;
    /**
     * Maximum loan amount as read from the session; it is parsed as a float only when the register
     * button is pressed.
     */
    public String g_t_max;
    /**
     * Session interest rate in percent, used when g_int_activo is "0".
     */
    public String g_t_interes;
    /**
     * "1" makes the typed-rate field visible. "0" selects the session rate, and any other value
     * makes the click handler read the typed field.
     */
    public String g_int_activo;
    public DatePicker dataPicker;
    private SessionManager session;
    private ProgressDialog pDialog;
    public LinearLayout div_checkboxes;
    private TextView text_int;
    /**
     * Each day flag is "0" or "1". They are set by onCheckboxClicked and joined in
     * Monday-to-Sunday order into dias_prestamo when the loan is sent.
     */
    public String Lunes_var;
    public String Martes_var;
    public String Miercoles_var;
    public String Jueves_var;
    public String Viernes_var;
    public String Sabado_var;
    public String Domingo_var;
    public Menu menu;
    public TextView labelDate;


    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_nuevo_prestamo);

        Toolbar toolbar = (Toolbar) findViewById(R.id.toolbar);
        setSupportActionBar(toolbar);
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        getSupportActionBar().setTitle("Nuevo Prestamo");

        session = new SessionManager(getApplicationContext());

        // Both settings stay strings here; nothing checks their format until the form is
        // submitted.
        g_t_interes = session.getPrefIntRuta();
        g_t_max = session.getPrefMaxPrestamo();

        pDialog = new ProgressDialog(this);
        pDialog.setCancelable(false);


        // The extras are read once. The bundle is dereferenced directly, so the activity relies on
        // being launched with them.
        Bundle b = getIntent().getExtras();
        IdRuta = b.getString("id_ruta");
        nombre_ruta = b.getString("name_ruta");
        posicion_g = b.getString("posicion");

        /*CHECKBOXS*/
        Lunes_var = "0";
        Martes_var = "0";
        Miercoles_var = "0";
        Jueves_var = "0";
        Viernes_var = "0";
        Sabado_var = "0";
        Domingo_var = "0";
        // All flags start at "0", so a Personalizado loan is refused until at least one day box is
        // ticked.
        div_checkboxes = (LinearLayout) findViewById(R.id.div_checkbox);

        spinner =(Spinner) findViewById(R.id.p_tipoprestamo);

        btnNPrestamo = (Button) findViewById(R.id.btnRegisterPrestamo);
        p_posicion = (EditText) findViewById(R.id.p_posicion);
        p_nombrecliente = (EditText) findViewById(R.id.p_nombre_cliente);
        p_clienteId = (EditText) findViewById(R.id.p_clienteId);
        p_telefono = (EditText) findViewById(R.id.p_telefono);
        p_direccion = (EditText) findViewById(R.id.p_direccion);
        p_valorprestamo = (EditText) findViewById(R.id.p_valorprestamo);
        // The watcher reformats the amount while it is typed; the click handler strips commas
        // before any parsing.
        p_valorprestamo.addTextChangedListener(new NumberTextWatcherForThousand(p_valorprestamo));
        p_numcuotas = (EditText) findViewById(R.id.p_numcuotas);
        p_valorinteres = (EditText) findViewById(R.id.p_valorinteres);

        dataPicker = (DatePicker) findViewById(R.id.datePicker);
        labelDate   = (TextView) findViewById(R.id.labelDate);

        text_int = (TextView) findViewById(R.id.text_int);



        // This must run before the button can be pressed, because the click handler calls equals
        // on g_int_activo, which is set here.
        consultaTasaInteres();

        // The new loan takes the next position: a posicion extra of "7" pre-fills 8. A non-numeric
        // extra throws NumberFormatException here.
        int nuevapos = Integer.parseInt(posicion_g)+1;
        p_posicion.setText(nuevapos+"");

        //***SPINNER TIPO PRESTAMO
        ArrayAdapter<CharSequence> adapter = ArrayAdapter.createFromResource(this,
                R.array.tipo_prestamo, android.R.layout.simple_spinner_item);
        adapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
        spinner.setAdapter(adapter);


        // Validates the form and builds the confirmation dialog; nothing is sent to the server
        // from this handler itself.
        btnNPrestamo.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {

                final String nombrecliente_s = p_nombrecliente.getText().toString().trim();
                final String telefono_s = p_telefono.getText().toString().trim();
                final String direccion_s = p_direccion.getText().toString().trim();
                // Grouping commas are removed so the text parses, e.g. "1,500,000" becomes
                // "1500000".
                final String valor_s = p_valorprestamo.getText().toString().trim().replaceAll("\\,", "");
                final String numcuotas_s = p_numcuotas.getText().toString().trim();
                final String identificacion = p_clienteId.getText().toString().trim();
                final String tipo_prestamo_s = spinner.getSelectedItem().toString();
                // The position is not trimmed. It is only tested for emptiness and is sent as
                // text.
                final String pos = p_posicion.getText().toString();

                String valor_int;
                // The rate source follows the session flag, not the field's visibility. When the
                // flag is "0", whatever is typed in p_valorinteres is ignored.
                if (g_int_activo.equals("0")){
                    valor_int = g_t_interes;
                }else{
                    valor_int = p_valorinteres.getText().toString().trim();
                }

                Log.e("FECHA ENVIADA",Utilidades.diaSiguiente());

                // With a max of "500000", an amount of "600000" is refused here. An empty amount
                // skips this test and is then caught by the field check below.
                if (!valor_s.isEmpty() && Float.parseFloat(valor_s) > Float.parseFloat(g_t_max)) {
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
                }else {
                    // Every text field must be non-empty, including the rate when it is typed, and
                    // the instalment count above zero. Numbers are not checked for format, so
                    // non-numeric amounts or instalment counts make the parse calls throw.
                    if (!pos.isEmpty() && !valor_int.isEmpty() && !identificacion.isEmpty() && !nombrecliente_s.isEmpty() && !telefono_s.isEmpty() && !direccion_s.isEmpty() && !valor_s.isEmpty() && !numcuotas_s.isEmpty() && Integer.parseInt(numcuotas_s) > 0){

                        final Dialog dialogInfo = new Dialog(NuevoPrestamo.this);
                        dialogInfo.setContentView(R.layout.prestamo_view);
                        dialogInfo.getWindow().setLayout(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
                        dialogInfo.setTitle("Validar Prestamo");

                        // Simple interest on the whole amount. Example: amount 100000 at rate 20
                        // gives interest 20000 and total 120000; with 24 instalments each is 5000.
                        // All three are floats, so large amounts can lose precision.
                        final float valorinteres_s = ((Float.parseFloat(valor_s) * Float.parseFloat(valor_int)) / 100);
                        final float valortotal_s = (Float.parseFloat(valor_s)+valorinteres_s);
                        final float valorcuota_s = (valortotal_s/Integer.parseInt(numcuotas_s));
                        TextView valor_prestado = (TextView) dialogInfo.findViewById(R.id.p_valorprestado);
                        TextView valortotal = (TextView) dialogInfo.findViewById(R.id.p_valortotal);
                        TextView valorcuota = (TextView) dialogInfo.findViewById(R.id.p_valorcuota);
                        TextView num_cuotas = (TextView) dialogInfo.findViewById(R.id.v_num_cuota);
                        TextView fecha_inicio = (TextView) dialogInfo.findViewById(R.id.v_fecha_inicio);
                        Button btnCancelDialog = (Button) dialogInfo.findViewById(R.id.btnCancelar);
                        Button btnEnviarDialog = (Button) dialogInfo.findViewById(R.id.btnRegisterPrestamo);

                        valortotal.setText(""+ Utilidades.formatNumberInt(Float.toString(valortotal_s)));
                        valorcuota.setText(""+ Utilidades.formatNumber(Float.toString(valorcuota_s)));
                        num_cuotas.setText(numcuotas_s);

                        valor_prestado.setText(""+ Utilidades.formatNumberInt(valor_s));

                        // DatePicker months are zero-based, hence the +1. Parts are not
                        // zero-padded, so a single-digit month or day is written with one digit.
                        String strDateValidar = dataPicker.getYear() + "-" +
                                (dataPicker.getMonth() + 1) + "-" +
                                dataPicker.getDayOfMonth();

                        // For the three weekday types the picker is hidden, so the start date
                        // comes from Utilidades.diaSiguiente() instead. The send handler repeats
                        // the same rule.
                        if(tipo_prestamo_s.equals("Lunes a Viernes")){
                            strDateValidar = Utilidades.diaSiguiente();
                        }
                        if(tipo_prestamo_s.equals("Lunes a Sabado")){
                            strDateValidar = Utilidades.diaSiguiente();
                        }
                        if(tipo_prestamo_s.equals("Lunes a Domingo")){
                            strDateValidar = Utilidades.diaSiguiente();
                        }
                        fecha_inicio.setText(strDateValidar);

                        //Dialog Para validar datos antes de enviar al registrarlo
                        btnCancelDialog.setOnClickListener(new View.OnClickListener() {
                            @Override
                            public void onClick(View v) {
                                // The dialog is closed. Each press of the register button
                                // builds a new one, with handlers bound to that press's values.
                                dialogInfo.dismiss();
                            }
                        });

                        // Personalizado needs at least one ticked day. Otherwise a warning is
                        // shown and this dialog is never displayed, although the listeners below
                        // are still attached to it.
                        if (tipo_prestamo_s.equals("Personalizado")){
                            if (Lunes_var.equals("0") && Martes_var.equals("0") && Miercoles_var.equals("0")  && Jueves_var.equals("0") && Viernes_var.equals("0") && Sabado_var.equals("0") && Domingo_var.equals("0"))
                            {
                                MyDynamicToast.warningMessage(NuevoPrestamo.this, "Seleccione un dia para su prestamo personalizado!");
                            }else {
                                dialogInfo.show();
                            }
                        }else{
                            dialogInfo.show();
                        }

                        // A final copy lets the anonymous send listener capture the rate chosen
                        // for this press.
                        final String tasaInteres = valor_int;

                        // At send time the day flags and the date picker are read again, so
                        // changes made while the dialog is open are sent. The amounts and client
                        // data are the ones captured when the register button was pressed.
                        btnEnviarDialog.setOnClickListener(new View.OnClickListener() {
                            @Override
                            public void onClick(View v) {

                                // Example: Monday and Wednesday ticked gives "1,0,1,0,0,0,0". The
                                // flags are included for every loan type, not only Personalizado.
                                String dias_prestamo_s = Lunes_var + "," + Martes_var + "," + Miercoles_var  + "," + Jueves_var + "," + Viernes_var + "," + Sabado_var + "," + Domingo_var;

                                String strDateTime = dataPicker.getYear() + "-" + (dataPicker.getMonth() + 1) + "-" + dataPicker.getDayOfMonth();

                                if(tipo_prestamo_s.equals("Lunes a Viernes")){
                                    strDateTime = Utilidades.diaSiguiente();
                                }
                                if(tipo_prestamo_s.equals("Lunes a Sabado")){
                                    strDateTime = Utilidades.diaSiguiente();
                                }
                                if(tipo_prestamo_s.equals("Lunes a Domingo")){
                                    strDateTime = Utilidades.diaSiguiente();
                                }




                                // saldo_prestamo starts equal to valor_total. Amount, count, rate
                                // and position go as strings, while the computed interest, total
                                // and instalment go as float numbers.
                                JSONObject json = new JSONObject();
                                try {
                                    json.put("posicion", pos);
                                    json.put("inicio_cobro", strDateTime);
                                    json.put("nombre", nombrecliente_s);
                                    json.put("identificacion", identificacion);
                                    json.put("id_usuario", session.getIdUser());
                                    json.put("direccion",direccion_s);
                                    json.put("telefono", telefono_s);
                                    json.put("valor_prestamo", valor_s);
                                    json.put("tasa_interes", tasaInteres);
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
                                // While offline, a toast is shown and the confirmation dialog
                                // stays open, so pressing send again retries. hideDialog closes
                                // the progress dialog only if it is showing.
                                if (Utilidades.isOnline(getApplicationContext())) {
                                    registrarprestamo(json);
                                } else {
                                    MyDynamicToast.informationMessage(getApplicationContext(),
                                            "No hay conexión a Internet");
                                    hideDialog();
                                }
                            }
                        });
                    }else{
                        MyDynamicToast.warningMessage(NuevoPrestamo.this, "Ingrese todos los campos");
                    }
                }
            }
        });

        // Shows or hides the day checkboxes and the start-date picker to match the chosen loan
        // type.
        spinner.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
            @Override
            public void onItemSelected(AdapterView<?> parentView, View selectedItemView, int position, long id) {
                // This first branch sets the defaults: only Personalizado shows the checkboxes and
                // date. The checks below then override the date picker for named types, and any
                // type not named keeps it hidden.
                if (spinner.getSelectedItem().toString().equals("Personalizado")){
                    div_checkboxes.setVisibility(View.VISIBLE);
                    dataPicker.setVisibility(View.VISIBLE);
                    labelDate.setVisibility(View.VISIBLE);
                }else{
                    div_checkboxes.setVisibility(View.GONE);
                    dataPicker.setVisibility(View.GONE);
                    labelDate.setVisibility(View.GONE);
                }

                // Weekday types take their start date from Utilidades.diaSiguiente(), so no date
                // is asked for.
                if (spinner.getSelectedItem().toString().equals("Lunes a Viernes")){
                    dataPicker.setVisibility(View.GONE);
                    labelDate.setVisibility(View.GONE);
                }
                if (spinner.getSelectedItem().toString().equals("Lunes a Sabado")){
                    dataPicker.setVisibility(View.GONE);
                    labelDate.setVisibility(View.GONE);
                }
                if (spinner.getSelectedItem().toString().equals("Lunes a Domingo")){
                    dataPicker.setVisibility(View.GONE);
                    labelDate.setVisibility(View.GONE);
                }
                // Quincenal, Mensual, Semanal and Dominical use the picked date as the start of
                // collection.
                if (spinner.getSelectedItem().toString().equals("Quincenal")){
                    dataPicker.setVisibility(View.VISIBLE);
                    labelDate.setVisibility(View.VISIBLE);
                }
                if (spinner.getSelectedItem().toString().equals("Mensual")){
                    dataPicker.setVisibility(View.VISIBLE);
                    labelDate.setVisibility(View.VISIBLE);
                }
                if (spinner.getSelectedItem().toString().equals("Semanal")){
                    dataPicker.setVisibility(View.VISIBLE);
                    labelDate.setVisibility(View.VISIBLE);
                }
                if (spinner.getSelectedItem().toString().equals("Dominical")){
                    dataPicker.setVisibility(View.VISIBLE);
                    labelDate.setVisibility(View.VISIBLE);
                }
            }
            @Override
            public void onNothingSelected(AdapterView<?> parentView) {

            }
        });
    }

    /**
     * The view is cast to CheckBox, so it must be one of the day boxes. Flags are not reset when
     * another loan type is chosen, so earlier ticks still reach dias_prestamo.
     */
    public void onCheckboxClicked(View view) {
        boolean checked = ((CheckBox) view).isChecked();

        // Check which checkbox was clicked
        switch(view.getId()) {
            case R.id.checkbox_lunes:
                if (checked){
                    Lunes_var="1";
                }
                else{
                    Lunes_var="0";
                }
                break;
            case R.id.checkbox_martes:
                if (checked){
                    Martes_var="1";
                }
                else{
                    Martes_var="0";
                }
                break;
            case R.id.checkbox_miercoles:
                if (checked){
                    Miercoles_var="1";
                }
                else{
                    Miercoles_var="0";
                }
                break;
            case R.id.checkbox_jueves:
                if (checked){
                    Jueves_var="1";
                }
                else{
                    Jueves_var="0";
                }
                break;
            case R.id.checkbox_viernes:
                if (checked){
                    Viernes_var="1";
                }
                else{
                    Viernes_var="0";
                }
                break;
            case R.id.checkbox_sabado:
                if (checked){
                    Sabado_var="1";
                }
                else{
                    Sabado_var="0";
                }
                break;
            case R.id.checkbox_domingo:
                if (checked){
                    Domingo_var="1";
                }
                else{
                    Domingo_var="0";
                }
                break;
        }
    }

    /**
     * Inflates the shared main menu and hides six of its items. Any item not hidden, such as the
     * expense and settings entries handled below, stays available here.
     */
    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        this.menu = menu;
        // Inflate the menu; this adds items to the action bar if it is present.
        getMenuInflater().inflate(R.menu.menu_main, menu);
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
        // Handle item selection
        switch (item.getItemId()) {
            // The settings item acts as logout on this screen.
            case R.id.action_settings:
                logoutUser();
                return true;
            // The expense screen opens on top of this one, which is not finished.
            case R.id.newGt:
                Intent gasto = new Intent(this, activity_gasto.class);
                startActivity(gasto);
                return super.onOptionsItemSelected(item);
            // Up navigation opens the loan list with the route extras and finishes this screen.
            // There is no return or break, so control falls into default and super's result is
            // returned.
            case android.R.id.home:
                Intent goback = new Intent(this, list_Prestamos.class);
                Bundle b = new Bundle();
                b.putString("name_ruta", nombre_ruta);
                b.putString("id_ruta", IdRuta);
                goback.putExtras(b);
                startActivity(goback);
                finish();
            default:
                return super.onOptionsItemSelected(item);
        }
    }

    /**
     * Clears the session login flag and finishes only this activity before showing the login
     * screen.
     */
    private void logoutUser() {
        session.setLogin(false);
        Intent intent = new Intent(this, LoginActivity.class);
        startActivity(intent);
        finish();
    }

    /**
     * Posts the loan JSON. The progress dialog stays up until a reply or an error arrives.
     */
    private void registrarprestamo(final JSONObject json ) {

        pDialog.setMessage("Consultando ...");
        showDialog();




        JsonObjectRequest strReq = new JsonObjectRequest(Request.Method.POST,
                AppConfig.URL_NUEVO_PRESTAMO, json, new Response.Listener<JSONObject>() {

            @Override
            public void onResponse(JSONObject response) {

                // The progress dialog is dismissed before parsing, so every branch below,
                // including the catch, leaves it closed.
                hideDialog();
                try {
                    // A reply without an integer estado throws JSONException and is reported by
                    // the catch block.
                    int estado = response.getInt("estado");


                    // estado 1 means the loan was stored. The list is reopened with the same route
                    // extras and this screen is finished.
                    if (estado == 1) {

                        MyDynamicToast.successMessage(NuevoPrestamo.this, "Prestamo registrado");
                        Intent intent = new Intent(NuevoPrestamo.this, list_Prestamos.class);
                        Bundle b = new Bundle();
                        b.putString("name_ruta", nombre_ruta);
                        b.putString("id_ruta", IdRuta);
                        intent.putExtras(b);
                        startActivity(intent);
                        finish();
                    } else if (estado == 19) {
                        new PromptDialog(NuevoPrestamo.this)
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

                    } else {
                        // Any other code shows the server's mensaje. If mensaje is missing, the
                        // catch block reports the exception text instead.
                        MyDynamicToast.errorMessage(NuevoPrestamo.this, response.getString("mensaje"));
                    }
                } catch (JSONException e) {
                    e.printStackTrace();
                    MyDynamicToast.errorMessage(NuevoPrestamo.this, "Intentelo nuevamente"+e.getMessage());
                }
            }
        }, new Response.ErrorListener() {

            @Override
            public void onErrorResponse(VolleyError error) {
                // Covers network errors, HTTP error statuses and timeouts alike.
                MyDynamicToast.errorMessage(NuevoPrestamo.this, "Sin conexión");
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


        // Zero retries mean Volley does not resend this POST after a timeout, so one press cannot
        // create a duplicate loan through retries. With no retries, the backoff multiplier has no
        // effect.
        strReq.setRetryPolicy(new DefaultRetryPolicy(DefaultRetryPolicy.DEFAULT_TIMEOUT_MS,
                0,
                DefaultRetryPolicy.DEFAULT_BACKOFF_MULT));
        // Adding request to request queue
        AppController.getInstance().addToRequestQueue2(strReq);
    }

    /**
     * The isShowing guards make repeated show and hide calls harmless.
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
     * Loads the interest flag from the session. Only "1" makes the rate label and field visible;
     * otherwise they keep the visibility set in the layout.
     */
    private void consultaTasaInteres() {

        g_int_activo = session.getPrefIntActivo();

        if (g_int_activo.equals("1")){
            text_int.setVisibility(View.VISIBLE);
            p_valorinteres.setVisibility(View.VISIBLE);
        }


    }


}
