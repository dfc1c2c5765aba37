/*
 * Collects and submits a new loan for one client on a route, with the form prefilled from that
 * client's existing loan data. On creation it starts a GET for the rate and maximum amount, reads
 * the route and client ids from the intent, and wires the form. It then shows the progress dialog
 * and fetches the client's loan info to fill the type, amount and installment fields. Pressing
 * register checks the amount and required fields, computes interest, total and installment, and
 * opens a confirmation dialog whose send button POSTs a JSON body. Success and Up both return to
 * list_Prestamos with the route id and name.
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

public class NuevoPrestamoAnt extends AppCompatActivity {

    /**
     * One progress dialog shared by the prefill request, the rate request's failure paths and the
     * submit request, so any of them can hide it.
     */
    private ProgressDialog pDialog;

    private EditText p_valorprestamoAnt;
    private EditText p_posicionAnt;
    private EditText p_numcuotasAnt;
    private Button btnNPrestamoAnt;
    private EditText p_valorinteresAnt;
    public LinearLayout div_checkboxesAnt;
    public Spinner spinnerAnt;
    public TextView labelDate;
    public DatePicker dataPickerAnt;
    /**
     * g_t_interes is a whole-number percent and g_t_max a whole-number maximum amount, both kept
     * as strings and parsed only when register is pressed.
     */
    public String posicion_g, g_t_interes,g_t_max, cliente_id, IdRuta,nombre_ruta;
    public Menu menu;
    /**
     * Day flags for custom schedules, each "1" when its checkbox is ticked and "0" otherwise; they
     * start at "0" and are sent joined as dias_prestamo.
     */
    public String Lunes_var,Martes_var,Miercoles_var,Jueves_var,Viernes_var,Sabado_var,Domingo_var;
    private SessionManager session;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_nuevo_prestamo_ant);

        Toolbar toolbar = (Toolbar) findViewById(R.id.toolbar);
        setSupportActionBar(toolbar);



        // The rate request runs asynchronously. g_t_interes and g_t_max hold the session's values
        // until its response arrives, and the register button reads them at click time.
        consultaTasaInteresAnt();

        getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        getSupportActionBar().setTitle("Nuevo Prestamo");

        session = new SessionManager(getApplicationContext());
        // Session values are the fallback rate and maximum if the rate request fails; a successful
        // response overwrites both fields.
        g_t_interes = session.getPrefIntRuta();
        g_t_max = session.getPrefMaxPrestamo();

        // This dialog is replaced by a second ProgressDialog near the end of onCreate, and that
        // second one is the instance the helpers show and hide.
        pDialog = new ProgressDialog(this);
        pDialog.setCancelable(false);

        // The extras id_ruta, name_ruta and cliente_id are read here. The two route values are
        // passed back to list_Prestamos whenever this screen is left.
        Bundle b = getIntent().getExtras();
        IdRuta = b.getString("id_ruta");
        nombre_ruta = b.getString("name_ruta");

        cliente_id = b.getString("cliente_id");

        /*DIAS DE PREST*/
        Lunes_var="0";
        Martes_var="0";
        Miercoles_var="0";
        Jueves_var="0";
        Viernes_var="0";
        Sabado_var="0";
        Domingo_var="0";

        div_checkboxesAnt = (LinearLayout) findViewById(R.id.div_checkbox);
        spinnerAnt  = (Spinner) findViewById(R.id.p_tipoprestamo);
        btnNPrestamoAnt = (Button) findViewById(R.id.btnRegisterPrestamoAnt);
        p_posicionAnt = (EditText) findViewById(R.id.p_posicion);
        p_valorprestamoAnt = (EditText) findViewById(R.id.p_valorprestamo);
        // The watcher may put grouping commas into the amount text, which is why the click handler
        // strips commas before parsing.
        p_valorprestamoAnt.addTextChangedListener(new NumberTextWatcherForThousand(p_valorprestamoAnt));

        p_numcuotasAnt = (EditText) findViewById(R.id.p_numcuotas);

        dataPickerAnt = (DatePicker) findViewById(R.id.datePicker);
        labelDate = (TextView) findViewById(R.id.labelDate);

        ArrayAdapter<CharSequence> adapter = ArrayAdapter.createFromResource(this, R.array.tipo_prestamo,
                android.R.layout.simple_spinner_item);

        adapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
        spinnerAnt.setAdapter(adapter);

        btnNPrestamoAnt.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Values are read at click time, so edits made after the prefill request fills the
                // form are the ones used.
                final String numcuotas_s = p_numcuotasAnt.getText().toString().trim();
                final String tipo_prestamo_s = spinnerAnt.getSelectedItem().toString();
                final String valor_int = g_t_interes;
                final String pos  = p_posicionAnt.getText().toString();
                // Commas are removed so grouped input parses as a number, for example "1,500,000"
                // becomes "1500000".
                final String valor_s = p_valorprestamoAnt.getText().toString().replaceAll("\\,", "");

                // The maximum check runs only when an amount was typed; an empty amount skips it
                // and is then rejected by the required-field check below. g_t_max must parse as a
                // long here.
                if (!valor_s.isEmpty() && Long.parseLong(valor_s) > Long.parseLong(g_t_max)) {
                    new PromptDialog(NuevoPrestamoAnt.this)
                            .setDialogType(PromptDialog.DIALOG_TYPE_WRONG)
                            .setAnimationEnable(true)
                            .setTitleText("No se puede registrar!")
                            .setContentText("El total a prestar excede el maximo permitido.")
                            .setPositiveListener( getString(R.string.ok), new PromptDialog.OnPositiveListener() {
                                @Override
                                public void onClick(PromptDialog dialog) {
                                    dialog.dismiss();
                                }
                            }).show();

                }else{
                    // Every field must be non-empty and the installment count above zero; the zero
                    // check is what keeps the installment division below from dividing by zero.
                    if (!pos.isEmpty() && !valor_int.isEmpty() && !valor_s.isEmpty() && !numcuotas_s.isEmpty() && Integer.parseInt(numcuotas_s) > 0) {

                        final Dialog dialogInfo = new Dialog(NuevoPrestamoAnt.this);
                        dialogInfo.setContentView(R.layout.prestamo_view);

                        dialogInfo.getWindow().setLayout(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
                        dialogInfo.setTitle("Validar Prestamo");


                        // Interest is a whole-number percent with integer division, so fractions
                        // are dropped: 1000 at 15 gives 1000*15/100 = 150, total 1150, and over 3
                        // installments 1150/3 = 383. The rate string must be an integer such as
                        // "20", since parseInt rejects "20.5".
                        final int valorinteres_s = (Integer.parseInt(valor_s) * Integer.parseInt(valor_int)) / 100 ;
                        final int valortotal_s = Integer.parseInt(valor_s) + valorinteres_s;
                        // With an amount of 100000 at 20 percent over 24 installments: interest
                        // 20000, total 120000, installment 5000.
                        final int valorcuota_s = valortotal_s / Integer.parseInt(numcuotas_s);

                        TextView valor_prestado = (TextView) dialogInfo.findViewById(R.id.p_valorprestado);
                        TextView valortotal = (TextView) dialogInfo.findViewById(R.id.p_valortotal);
                        TextView valorcuota = (TextView) dialogInfo.findViewById(R.id.p_valorcuota);
                        TextView num_cuotas = (TextView) dialogInfo.findViewById(R.id.v_num_cuota);
                        TextView fecha_inicio = (TextView) dialogInfo.findViewById(R.id.v_fecha_inicio);

                        Button btnCancelDialog = (Button) dialogInfo.findViewById(R.id.btnCancelar);
                        Button btnEnviarDialog = (Button) dialogInfo.findViewById(R.id.btnRegisterPrestamo);

                        valortotal.setText(""+ valortotal_s);
                        valorcuota.setText(""+ valorcuota_s);

                        valortotal.setText("" +Utilidades.formatNumberInt(Integer.toString(valortotal_s)));
                        valorcuota.setText(""+Utilidades.formatNumberInt(Integer.toString(valorcuota_s)));
                        num_cuotas.setText(numcuotas_s);
                        valor_prestado.setText(""+ Utilidades.formatNumberInt(valor_s) );
                        // DatePicker months are zero-based, hence the +1; day and month are not
                        // zero-padded.
                        String strDateValidar = dataPickerAnt.getYear() + "-" + (dataPickerAnt.getMonth() + 1) + "-" + dataPickerAnt.getDayOfMonth();

                        // For the three weekday schedules the picker is hidden by the spinner
                        // listener, so the start date comes from Utilidades.diaSiguiente() instead
                        // of the picker.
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


                        btnCancelDialog.setOnClickListener(new View.OnClickListener() {
                            @Override
                            public void onClick(View v) {
                                // Closes the dialog. A new Dialog is built on every press of
                                // the register button.
                                dialogInfo.dismiss();
                            }
                        });

                        // A custom schedule with no day ticked shows a warning and never opens the
                        // dialog, so its send button cannot be reached.
                        if(tipo_prestamo_s.equals("Personalizado")){
                            if ( Lunes_var.equals("0") && Martes_var.equals("0") && Miercoles_var.equals("0") && Jueves_var.equals("0") && Viernes_var.equals("0") && Sabado_var.equals("0") && Domingo_var.equals("0") ) {
                                MyDynamicToast.warningMessage(NuevoPrestamoAnt.this, "Seleccione un dia para su prestamo personalizado!");
                            }else{
                                dialogInfo.show();
                            }
                        }else{
                            dialogInfo.show();
                        }


                        // The listener is attached after show(), which is fine because a click can
                        // only arrive later on the UI thread.
                        btnEnviarDialog.setOnClickListener(new View.OnClickListener() {
                            @Override
                            public void onClick(View v) {
                                // Flags are joined Monday through Sunday, for example
                                // "1,0,1,0,0,0,0" for Monday and Wednesday. They are not reset
                                // when another loan type is chosen, so whatever was last ticked is
                                // sent.
                                String dias_prestamo_s = Lunes_var+","+Martes_var+","+Miercoles_var+","+Jueves_var+","+Viernes_var+","+Sabado_var+","+Domingo_var;

                                // The start date is built again at send time rather than reused
                                // from the preview, using the same picker and schedule rules.
                                String strDateTime = dataPickerAnt.getYear() + "-" + (dataPickerAnt.getMonth() + 1) + "-" + dataPickerAnt.getDayOfMonth();

                                if(tipo_prestamo_s.equals("Lunes a Viernes")){
                                    strDateTime = Utilidades.diaSiguiente();
                                }
                                if(tipo_prestamo_s.equals("Lunes a Sabado")){
                                    strDateTime = Utilidades.diaSiguiente();
                                }
                                if(tipo_prestamo_s.equals("Lunes a Domingo")){
                                    strDateTime = Utilidades.diaSiguiente();
                                }

                                // Each submit builds a fresh body from the values captured when
                                // the confirmation dialog was created.
                                JSONObject json = new JSONObject();

                                try {
                                    json.put("posicion", pos);
                                    json.put("inicio_cobro", strDateTime);
                                    json.put("id_cliente", cliente_id);
                                    json.put("id_usuario", session.getIdUser());
                                    json.put("valor_prestamo", valor_s);
                                    json.put("tasa_interes", valor_int);
                                    json.put("valor_interes", valorinteres_s);
                                    json.put("tipo_prestamo", tipo_prestamo_s);
                                    json.put("valor_total", valortotal_s);
                                    // A new loan's outstanding balance starts equal to its total.
                                    json.put("saldo_prestamo", valortotal_s);
                                    json.put("num_cuotas", numcuotas_s);
                                    json.put("dias_prestamo", dias_prestamo_s );
                                    json.put("id_ruta", IdRuta);
                                    json.put("valor_cuota", valorcuota_s);
                                    json.put("fecha_hora", Utilidades.dateTimeActual());

                                } catch (JSONException e) {
                                    e.printStackTrace();
                                }

                                Log.e("JSON ENVIADO",json.toString());

                                // The POST is made only when Utilidades.isOnline reports a
                                // connection; otherwise the user gets a toast and nothing is sent.
                                if (Utilidades.isOnline(getApplicationContext())) {
                                    registrarprestamo(json);
                                } else {
                                    MyDynamicToast.informationMessage(getApplicationContext(), "No hay conexión a Internet");
                                    hideDialog();
                                }

                            }
                        });




                    }else {
                        MyDynamicToast.warningMessage(NuevoPrestamoAnt.this, "Ingrese todos los campos");
                    }
                }
            }
        });

        // Custom shows the day checkboxes and date picker. Every other type hides the checkboxes;
        // the weekday types keep the picker hidden, while Quincenal, Mensual, Semanal and
        // Dominical show it again. Any other entry keeps the picker hidden.
        spinnerAnt.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
            @Override
            public void onItemSelected(AdapterView<?> parentView, View selectedItemView, int position, long id) {
                // This listener also fires when datosPrestamo sets the selection, so the prefilled
                // type sets the visibility too.
                if (spinnerAnt.getSelectedItem().toString().equals("Personalizado")){
                    div_checkboxesAnt.setVisibility(View.VISIBLE);
                    dataPickerAnt.setVisibility(View.VISIBLE);
                    labelDate.setVisibility(View.VISIBLE);
                } else {
                    div_checkboxesAnt.setVisibility(View.GONE);
                    dataPickerAnt.setVisibility(View.GONE);
                    labelDate.setVisibility(View.GONE);
                }

                // These later checks run after the if/else above and override its picker
                // visibility for the named types.
                if (spinnerAnt.getSelectedItem().toString().equals("Lunes a Viernes")){
                    dataPickerAnt.setVisibility(View.GONE);
                    labelDate.setVisibility(View.GONE);
                }

                if (spinnerAnt.getSelectedItem().toString().equals("Lunes a Sabado")){
                    dataPickerAnt.setVisibility(View.GONE);
                    labelDate.setVisibility(View.GONE);
                }

                if (spinnerAnt.getSelectedItem().toString().equals("Lunes a Domingo")){
                    dataPickerAnt.setVisibility(View.GONE);
                    labelDate.setVisibility(View.GONE);
                }

                if (spinnerAnt.getSelectedItem().toString().equals("Quincenal")){
                    dataPickerAnt.setVisibility(View.VISIBLE);
                    labelDate.setVisibility(View.VISIBLE);
                }

                if (spinnerAnt.getSelectedItem().toString().equals("Mensual")){
                    dataPickerAnt.setVisibility(View.VISIBLE);
                    labelDate.setVisibility(View.VISIBLE);
                }

                if (spinnerAnt.getSelectedItem().toString().equals("Semanal")){
                    dataPickerAnt.setVisibility(View.VISIBLE);
                    labelDate.setVisibility(View.VISIBLE);
                }

                if (spinnerAnt.getSelectedItem().toString().equals("Dominical")){
                    dataPickerAnt.setVisibility(View.VISIBLE);
                    labelDate.setVisibility(View.VISIBLE);
                }
            }

            @Override
            public void onNothingSelected(AdapterView<?> parentView) {
            }

        });

        // The progress dialog stays up until the prefill request succeeds or fails, since each
        // path of datosPrestamo hides it.
        pDialog = new ProgressDialog(this);
        pDialog.setCancelable(false);
        pDialog.setMessage("Consultando ...");
        showDialog();

        if (Utilidades.isOnline(getApplicationContext())) {
            datosPrestamo(cliente_id);
        } else {
            MyDynamicToast.informationMessage(getApplicationContext(), "No hay conexión a Internet");
            hideDialog();
        }
    }

    /**
     * Maps a checkbox to its day flag, "1" when checked and "0" when cleared; ids outside the
     * seven day boxes leave every flag unchanged.
     */
    public void onCheckboxClicked(View view) {
        // Is the view now checked?
        boolean checked = ((CheckBox) view).isChecked();

        // Check which checkbox was clicked
        switch(view.getId()) {
            case R.id.checkbox_lunes:
                if (checked) {
                    Lunes_var = "1";
                }else{
                    Lunes_var = "0";
                }
                break;

            case R.id.checkbox_martes:
                if (checked){
                    Martes_var = "1";
                }else{
                    Martes_var = "0";
                }
                break;

            case R.id.checkbox_miercoles:
                if (checked){
                    Miercoles_var = "1";
                }else{
                    Miercoles_var = "0";
                }
                break;
            case R.id.checkbox_jueves:
                if (checked){
                    Jueves_var = "1";
                }else{
                    Jueves_var = "0";
                }
                break;
            case R.id.checkbox_viernes:
                if (checked){
                    Viernes_var = "1";
                }else{
                    Viernes_var = "0";
                }
                break;
            case R.id.checkbox_sabado:
                if (checked){
                    Sabado_var = "1";
                }else{
                    Sabado_var = "0";
                }
                break;
            case R.id.checkbox_domingo:
                if (checked){
                    Domingo_var = "1";
                }else{
                    Domingo_var = "0";
                }
                break;
        }
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {

        // The menu is kept in a field; five items of the shared main menu are hidden on this
        // screen.
        this.menu = menu;
        getMenuInflater().inflate(R.menu.menu_main, menu);
        menu.findItem(R.id.loadCliente).setVisible(false);
        menu.findItem(R.id.newRg).setVisible(false);
        menu.findItem(R.id.menu_prestamo).setVisible(false);
        menu.findItem(R.id.loadCobrosHoy).setVisible(false);
        menu.findItem(R.id.loadAllPrestamos).setVisible(false);

        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        int id = item.getItemId();
        // The settings item logs the user out here instead of opening settings.
        if (id == R.id.action_settings) {
            logoutUser();
            return true;
        }

        // Opening the expense screen keeps this one on the back stack and falls through to the
        // superclass call.
        if(id == R.id.newGt){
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
     * Clearing the login flag before starting LoginActivity makes the session read as logged out;
     * finish removes this screen from the back stack.
     */
    private void logoutUser() {
        session.setLogin(false);
        Intent intent = new Intent(this, LoginActivity.class);
        startActivity(intent);
        finish();
    }

    /**
     * Sends the loan body as a POST and handles the reply on the UI thread. A response with estado
     * 1 returns to the loan list for the same route; any other estado shows the server's mensaje
     * and keeps the form open for another try.
     */
    private void registrarprestamo(JSONObject json) {

        pDialog.setMessage("Consultando ...");
        showDialog();


        JsonObjectRequest strReq = new JsonObjectRequest(Request.Method.POST,
                AppConfig.URL_NUEVO_PRESTAMO_ANT,json, new Response.Listener<JSONObject>()  {
            @Override
            public void onResponse(JSONObject response) {
             // The dialog is hidden before parsing so it closes even when the response JSON lacks
             // the expected keys.
             hideDialog();
                try {

                    if (response.getInt("estado") == 1 ) {
                        MyDynamicToast.successMessage(NuevoPrestamoAnt.this, "Prestamo registrado");
                        Intent intent = new Intent(NuevoPrestamoAnt.this, list_Prestamos.class);
                        Bundle b = new Bundle();
                        b.putString("name_ruta", nombre_ruta);
                        b.putString("id_ruta", IdRuta);
                        intent.putExtras(b);
                        startActivity(intent);
                        finish();
                    } else {
                        MyDynamicToast.errorMessage(NuevoPrestamoAnt.this, response.getString("mensaje"));
                    }

                } catch (JSONException e) {
                    e.printStackTrace();
                    MyDynamicToast.errorMessage(NuevoPrestamoAnt.this,  "Intentelo nuevamente" + e.getMessage());
                }

            }
        }, new Response.ErrorListener() {
            @Override
            public void onErrorResponse(VolleyError error) {

                // Every Volley failure, including timeouts and server error codes, is shown with
                // the same no-connection message.
                MyDynamicToast.errorMessage(NuevoPrestamoAnt.this,  "Sin conexión");
                hideDialog();
            }
        })

        {
            /**
             * Passing some request headers
             * */
            @Override
            public Map getHeaders() throws AuthFailureError {
                Map headers = new HashMap();
                headers.put("Autorizacion", AppConfig.Autorizacion);
                return headers;
            }
        };

        // Zero retries means a timed-out POST is not resent automatically, so the same loan is not
        // submitted twice by the retry policy; the default timeout and backoff are kept.
        strReq.setRetryPolicy(new DefaultRetryPolicy(DefaultRetryPolicy.DEFAULT_TIMEOUT_MS, 0, DefaultRetryPolicy.DEFAULT_BACKOFF_MULT));
        // Adding request to request queue
        AppController.getInstance().addToRequestQueue2(strReq);
    }

    /**
     * Dialogs
     */
    private void showDialog() {
        // Checking isShowing keeps repeated calls from stacking shows or dismissing a dialog that
        // is not visible.
        if (!pDialog.isShowing())
            pDialog.show();
    }

    private void hideDialog() {
        if (pDialog.isShowing())
            pDialog.dismiss();
    }


    /**
     * Fetches the rate and maximum from the server. With estado 1 both come from the datos object;
     * with any other estado the rate becomes "0", so loans are priced with zero interest, while
     * the maximum keeps its session value. A parse or network failure keeps both session values
     * and hides the shared progress dialog.
     */
    private void consultaTasaInteresAnt() {

        JsonObjectRequest strReq = new JsonObjectRequest(Request.Method.GET,
                AppConfig.URL_TASA_INTERES, null, new Response.Listener<JSONObject>(){
            @Override
            public void onResponse(JSONObject response) {
                try {

                    if (response.getInt("estado") == 1 ) {
                        JSONObject json  = response.getJSONObject("datos");
                        g_t_interes  = json.getString("t_interes");
                        g_t_max  = json.getString("t_maximo");
                        Log.i("MAX PRESTAMO","prestamo de "+g_t_max);
                    }else {
                        g_t_interes ="0";
                    }
                } catch (JSONException e) {
                    e.printStackTrace();
                    hideDialog();
                }
            }
        }, new Response.ErrorListener() {
            @Override
            public void onErrorResponse(VolleyError error) {
                Log.i("Websocket", "Error "+error.getMessage());
                hideDialog();
            }
        }) {
            /** Passing some request headers **/
            @Override
            public Map getHeaders() throws AuthFailureError {
                Map headers = new HashMap();
                headers.put("Autorizacion", AppConfig.Autorizacion);

                return headers;
            }
        };

        // This uses addToRequestQueue, unlike the submit request, and sets no retry policy, so the
        // request's default policy applies.
        AppController.getInstance().addToRequestQueue(strReq);
    }

    /**
     * Fetches loan info for the given client id, appended directly to the URL, and fills the form
     * from the first entry of the datos array. The position field comes from
     * SessionManager.getPosPrestamo() rather than the response.
     */
    private void datosPrestamo(String cliente) {

        JsonObjectRequest strReq = new JsonObjectRequest(Request.Method.GET,
                AppConfig.URL_INFO_PRESTAMO+cliente, null, new Response.Listener<JSONObject>(){
            @Override
            public void onResponse(JSONObject response) {
                try {

                    if (response.getInt("estado") == 1 ) {
                        JSONObject json = response.getJSONArray("datos").getJSONObject(0);
                        ArrayAdapter myAdap = (ArrayAdapter) spinnerAnt.getAdapter(); //cast to an ArrayAdapter
                        // The spinner position is looked up by the loan type text in the adapter,
                        // so the server value must match an entry of the tipo_prestamo array
                        // exactly.
                        int spinnerPosition = myAdap.getPosition(json.getString("tipo_prestamo"));
                        spinnerAnt.setSelection(spinnerPosition);
                        // Setting the amount text passes through the thousands watcher attached in
                        // onCreate.
                        p_valorprestamoAnt.setText(json.getString("valor_prestamo"));

                        p_numcuotasAnt.setText(json.getString("num_cuotas"));

                        p_posicionAnt.setText(SessionManager.getPosPrestamo());
                        hideDialog();
                    }else {
                        // A non-success estado shows the server's mensaje and leaves the form
                        // empty for manual entry.
                        MyDynamicToast.informationMessage(getApplicationContext(), response.getString("mensaje"));
                        hideDialog();
                    }
                } catch (JSONException e) {
                    e.printStackTrace();
                    hideDialog();
                    Log.i("Websocket", "Error "+e.getMessage());
                }
            }
        }, new Response.ErrorListener() {
            @Override
            public void onErrorResponse(VolleyError error) {
                Log.i("Websocket", "Error "+error.getMessage());
                hideDialog();
            }
        }) {
            /** Passing some request headers **/
            @Override
            public Map getHeaders() throws AuthFailureError {
                Map headers = new HashMap();
                headers.put("Autorizacion", AppConfig.Autorizacion);

                return headers;
            }
        };

        AppController.getInstance().addToRequestQueue(strReq);
    }
}
