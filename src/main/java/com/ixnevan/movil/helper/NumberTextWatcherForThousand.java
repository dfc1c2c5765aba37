/*
 * Reformats an EditText after each edit. It strips existing commas, regroups the integer part in
 * threes from the right, keeps everything from the first dot on, and writes the result back only
 * when it differs from the current text.
 */
package com.ixnevan.movil.helper;

import android.text.Editable;
import android.text.TextWatcher;
import android.widget.EditText;

/**
 * Mientras se escribe un monto, agrega las comas de miles: "1500000" queda "1,500,000".
 * La parte decimal, si la hay, se conserva.
 */
public class NumberTextWatcherForThousand implements TextWatcher {

    private final EditText editText;

    public NumberTextWatcherForThousand(EditText editText) {
        this.editText = editText;
    }

    @Override
    public void beforeTextChanged(CharSequence s, int start, int count, int after) {
    }

    @Override
    public void onTextChanged(CharSequence s, int start, int before, int count) {
    }

    @Override
    public void afterTextChanged(Editable s) {
        String texto = s.toString().replaceAll(",", "");
        if (texto.isEmpty()) {
            return;
        }
        int punto = texto.indexOf('.');
        String entero = punto >= 0 ? texto.substring(0, punto) : texto;
        StringBuilder conComas = new StringBuilder();
        for (int i = 0; i < entero.length(); i++) {
            // A comma goes before each digit whose count of remaining digits is a multiple of
            // three: for 1500000 (length 7), commas go before i=1 and i=4, giving 1,500,000.
            if (i > 0 && (entero.length() - i) % 3 == 0) {
                conComas.append(',');
            }
            conComas.append(entero.charAt(i));
        }
        if (punto >= 0) {
            conComas.append(texto.substring(punto));
        }
        String formateado = conComas.toString();
        // The equality check stops the rewrite from repeating. Removing the listener around
        // setText keeps the new text from re-entering this method, and the cursor is then placed
        // after the last character.
        if (!formateado.equals(s.toString())) {
            editText.removeTextChangedListener(this);
            editText.setText(formateado);
            editText.setSelection(formateado.length());
            editText.addTextChangedListener(this);
        }
    }
}
