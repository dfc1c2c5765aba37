/*
 * Exercises the loan detail screen: its balance, the per-installment icons that mark which
 * installment can be paid, the pay dialog with its balance limit, and the menu panel leading to
 * payments, comments and renewal. Loans are created on the test server. abrirInfo then opens the
 * screen with the extras the route list passes and waits for its asynchronous load. The helpers
 * read the installment rows through the shared info field, so each test assigns it before calling
 * them, and they re-read the icons after a payment to see the list refresh.
 */
package com.ixnevan.movil;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.content.Intent;
import android.view.View;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowDialog;

import java.time.LocalDate;

public class InfoPrestamoTest extends PruebaBase {

    /**
     * Screen under test, assigned by each test and read by marcas, tocarIcono and boton.
     */
    private InfoPrestamo info;

    @Test
    public void saldoCuotasYPagoDeLaPagable() throws Exception {
        // 5000 over 4 installments gives a 6000 total, so each installment is 1500.
        prestamo("Ana Lopez", "Lunes a Domingo", "", LocalDate.now().minusDays(2), 5000, 4);
        pagar(1, 1, 1500);
        info = abrirInfo();
        // 6000 minus the 1500 paid on installment 1.
        assertEquals("4,500.00", texto(info, R.id.total_saldo));
        assertEquals("6,000.00", texto(info, R.id.total_prestamo));
        assertEquals("check pagar lock lock", marcas());

        // Row 1 is installment 2, the only one showing the pay icon.
        Dialog pagar = tocarIcono(1);
        // The dialog proposes the installment's full unpaid 1500 and shows its number.
        assertEquals("1,500.00", ((EditText) pagar.findViewById(R.id.g_valor)).getText().toString());
        assertEquals("2", ((TextView) pagar.findViewById(R.id.d_num_cuota)).getText().toString());
        pagar.findViewById(R.id.btnRegisterPago).performClick();
        esperar(() -> textosDialogo().contains("Pago Registrado") && marcas().equals("check check pagar lock")
                && texto(info, R.id.total_saldo).equals("3,000.00"));
        assertFalse(pagar.isShowing());
        assertEquals(3000, servidor("saldo_prestamo/1", null).getJSONArray("datos").getJSONObject(0).getInt("saldo_prestamo"));

        // Leaving returns RESULT_OK with the loan id, which the route list uses to drop a loan
        // collected today.
        info.onBackPressed();
        assertEquals(Activity.RESULT_OK, shadowOf(info).getResultCode());
        assertEquals("1", shadowOf(info).getResultIntent().getStringExtra("id_prestamo"));
    }

    @Test
    public void marcasTrasPagosParcialesYPagoSobreElSaldo() throws Exception {
        prestamo("Ana Lopez", "Lunes a Domingo", "", LocalDate.now().minusDays(2), 5000, 4);
        // Installment 3 is paid in full, while installment 1 gets only 500 and still owes 1000.
        pagar(1, 3, 1500);
        pagar(1, 1, 500);
        info = abrirInfo();
        // la primera sin pagar (aunque tenga abono) es la pagable; las pagadas, check; las demas, lock
        assertEquals("pagar lock check lock", marcas());
        // A locked installment opens no dialog.
        tocarIcono(1);
        assertEquals("", textosDialogo());

        Dialog pagar = tocarIcono(0);
        EditText valor = pagar.findViewById(R.id.g_valor);
        // The suggestion is what remains of installment 1: 1500 minus the 500 already paid.
        assertEquals("1,000.00", valor.getText().toString());
        // The loan balance is 6000 - 1500 - 500 = 4000, so one cent more is refused and the dialog
        // stays open.
        valor.setText("4,000.01");
        pagar.findViewById(R.id.btnRegisterPago).performClick();
        assertTrue(textosDialogo().contains("No se puede registrar!"));
        assertTrue(pagar.isShowing());

        // Exactly the 4000 balance is accepted even though it exceeds installment 1, and it clears
        // every installment.
        valor.setText("4000");
        pagar.findViewById(R.id.btnRegisterPago).performClick();
        esperar(() -> textosDialogo().contains("Pago Registrado") && marcas().equals("check check check check")
                && texto(info, R.id.total_saldo).equals("0.00"));
    }

    @Test
    public void panelConPagosComentariosYRenovar() throws Exception {
        prestamo("Ana Lopez", "Lunes a Domingo", "", LocalDate.now().minusDays(2), 5000, 4);
        info = abrirInfo();
        View panel = info.findViewById(R.id.reveal_items);
        // The action panel starts hidden, and the menu_prestamo item reveals it.
        assertEquals(View.GONE, panel.getVisibility());

        boton(R.id.btn_pagos);
        // Payments open for a result, using the screen's request code.
        ShadowActivity.IntentForResult pagos = shadowOf(info).getNextStartedActivityForResult();
        assertEquals(PagosPrestamo.class.getName(), pagos.intent.getComponent().getClassName());
        assertEquals(InfoPrestamo.PAGOS_PRESTAMO_REQUEST_CODE, pagos.requestCode);
        assertEquals("1 Ana Lopez", extras(pagos.intent, "id_prestamo", "nombre_cliente"));
        // Pressing a panel button hides the panel again.
        assertEquals(View.GONE, panel.getVisibility());

        boton(R.id.btn_comment);
        Intent comentarios = siguiente(info);
        assertEquals(ComentariosPrestamo.class.getName(), comentarios.getComponent().getClassName());
        assertEquals("1 Ana Lopez", extras(comentarios, "id_prestamo", "nombre_cliente"));

        boton(R.id.btn_renovar);
        Intent renovar = siguiente(info);
        assertEquals(NuevoPrestamoAnt.class.getName(), renovar.getComponent().getClassName());
        assertEquals("1 1", extras(renovar, "cliente_id", "id_ruta"));
        // Renewal opens the new-loan screen for client 1 on route 1 and closes this screen.
        assertTrue(info.isFinishing());
    }

    /** InfoPrestamo con los extras que pasa list_Prestamos al tocar la fila, ya cargado. */
    static InfoPrestamo abrirInfo() throws Exception {
        // The balance extra is read from the server so it matches the payments already made.
        String saldo = servidor("saldo_prestamo/1", null).getJSONArray("datos").getJSONObject(0).getString("saldo_prestamo");
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), InfoPrestamo.class)
                .putExtra("id_prestamo", "1").putExtra("nombre_cliente", "Ana Lopez").putExtra("total_prestamo", "6000")
                .putExtra("saldo_prestamo", saldo).putExtra("id_cliente", "1").putExtra("id_ruta", "1");
        InfoPrestamo info = Robolectric.buildActivity(InfoPrestamo.class, intent).setup().get();
        // The installments and the balance arrive asynchronously, and both must be set before
        // icons or totals are read.
        esperar(() -> info.listCuotas.getAdapter() != null && info.SALDO_PRESTAMO_G != null);
        return info;
    }

    /** Icono de cada cuota: check, pagar o lock. */
    private String marcas() {
        ListView lv = info.listCuotas;
        // Rows exist only after populateItems, which both the child loop and tocarIcono rely on.
        shadowOf(lv).populateItems();
        StringBuilder sb = new StringBuilder();
        for (int i = 0; i < lv.getChildCount(); i++) {
            int id = shadowOf(((ImageView) lv.getChildAt(i).findViewById(R.id.pagar_cuota)).getDrawable()).getCreatedFromResId();
            // Unknown drawables appear as "?" so a mismatch shows in the assertion text.
            sb.append(i > 0 ? " " : "").append(id == R.drawable.ic_check_circle ? "check" : id == R.drawable.ic_p ? "pagar"
                    : id == R.drawable.ic_lock ? "lock" : "?");
        }
        return sb.toString();
    }

    private Dialog tocarIcono(int fila) {
        // Refreshes the rows first so getChildAt sees the current list.
        marcas();
        info.listCuotas.getChildAt(fila).findViewById(R.id.pagar_cuota).performClick();
        // Returns the last dialog shown. When the tap opens none, this can be an earlier dialog,
        // so callers check textosDialogo instead.
        return ShadowDialog.getLatestDialog();
    }

    /** Abre el panel del menu menu_prestamo y pulsa uno de sus botones. */
    private void boton(int id) {
        // Each call reopens the panel, since pressing one of its buttons hides it.
        shadowOf(info).clickMenuItem(R.id.menu_prestamo);
        View panel = info.findViewById(R.id.reveal_items);
        assertEquals(View.VISIBLE, panel.getVisibility());
        View b = panel.findViewById(id);
        assertTrue(b.isShown());
        b.performClick();
    }
}
