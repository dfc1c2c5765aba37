/*
 * Gates entry to the app behind a numeric code. On launch it shows a non-cancelable dialog with a
 * masked number field and compares the input with AppConfig.CODE. Only on a match does it open
 * LoginActivity and finish itself; a wrong code leaves the dialog open with a toast. The activity
 * also finishes whenever it is paused.
 */
package com.ixnevan.movil;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.text.InputType;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.Toast;

import com.desai.vatsal.mydynamictoast.MyDynamicToast;
import com.ixnevan.movil.app.AppConfig;

public class SplashActivity extends Activity{
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_splash);
        Toast.makeText(this, "Bienvenido", Toast.LENGTH_SHORT).show();

        AlertDialog.Builder alertDialog = new AlertDialog.Builder(this);

        alertDialog.setTitle("CODIGO ACCESO");
        alertDialog.setMessage("Ingrese Codigo");
        // Null listener here; the real handler is attached in onShow, because a listener set
        // through the builder would close the dialog on every press.
        alertDialog.setPositiveButton("ok", null);
        alertDialog.setNegativeButton("cancel", null);
        alertDialog.setCancelable(false);

        final EditText input = new EditText(this);
        LinearLayout.LayoutParams lp = new LinearLayout.LayoutParams(
                LinearLayout.LayoutParams.MATCH_PARENT,
                LinearLayout.LayoutParams.MATCH_PARENT);
        input.setLayoutParams(lp);
        // Number keyboard only, with the typed digits masked like a password.
        input.setInputType(InputType.TYPE_CLASS_NUMBER | InputType.TYPE_NUMBER_VARIATION_PASSWORD);
        input.setTextAlignment(View.TEXT_ALIGNMENT_CENTER);
        alertDialog.setView(input);
        alertDialog.setIcon(R.drawable.key);

        // Created but not yet shown, so the show listener can be attached before show is called.
        final AlertDialog mAlertDialog = alertDialog.create();

        // Custom click handler so a wrong code does not close the dialog
        mAlertDialog.setOnShowListener(new DialogInterface.OnShowListener() {

            @Override
            public void onShow(DialogInterface dialog) {

                // The button only exists once the dialog is shown, which is why it is looked up
                // inside onShow.
                Button b = mAlertDialog.getButton(AlertDialog.BUTTON_POSITIVE);
                b.setOnClickListener(new View.OnClickListener() {

                    @Override
                    public void onClick(View view) {

                        String pass = AppConfig.CODE;
                        String password = input.getText().toString();
                        // Exact string comparison between the input and AppConfig.CODE.
                        if (pass.equals(password)) {
                            MyDynamicToast.informationMessage(SplashActivity.this,"Ingresando...");
                            Intent intent = new Intent(SplashActivity.this,
                                    LoginActivity.class);
                            startActivity(intent);
                            mAlertDialog.dismiss();

                            // Finishing here means back from LoginActivity does not return to this
                            // screen.
                            finish();
                        } else {
                            MyDynamicToast.informationMessage(SplashActivity.this, "Codigo Incorrecto");
                        }

                    }
                });
            }
        });

        mAlertDialog.show();
    }
    @Override
    protected void onPause() {
        super.onPause();
        // Finishing on every pause means leaving the screen, for example by switching apps, closes
        // it, so the code must be entered again on the next launch.
        finish();
    }

}
