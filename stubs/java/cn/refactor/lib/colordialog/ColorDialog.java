/*
 * Builds its whole layout in code. Each setPositiveListener or setNegativeListener call appends a
 * new equal-width button in call order, so calling one twice adds a second button.
 */
package cn.refactor.lib.colordialog;

import android.app.Dialog;
import android.content.Context;
import android.graphics.Color;
import android.view.View;
import android.view.Window;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.TextView;

/**
 * Stand-in for the colordialog library's ColorDialog (no registry serves it): a dialog with a
 * coloured header holding the title, a text, and a positive and a negative button.
 */
public class ColorDialog extends Dialog {

    private final TextView titulo;
    private final TextView contenido;
    private final LinearLayout botones;

    public interface OnPositiveListener {
        void onClick(ColorDialog dialog);
    }

    public interface OnNegativeListener {
        void onClick(ColorDialog dialog);
    }

    public ColorDialog(Context context) {
        super(context);
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        LinearLayout raiz = new LinearLayout(context);
        raiz.setOrientation(LinearLayout.VERTICAL);
        titulo = new TextView(context);
        titulo.setTextColor(Color.WHITE);
        titulo.setTextSize(20);
        titulo.setPadding(40, 40, 40, 40);
        titulo.setBackgroundColor(Color.rgb(0x15, 0x65, 0xC0));
        contenido = new TextView(context);
        contenido.setPadding(40, 30, 40, 30);
        botones = new LinearLayout(context);
        raiz.addView(titulo);
        raiz.addView(contenido);
        raiz.addView(botones);
        setContentView(raiz);
    }

    @Override
    public void setTitle(CharSequence title) {
        titulo.setText(title);
    }

    public ColorDialog setContentText(CharSequence text) {
        contenido.setText(text);
        return this;
    }

    public ColorDialog setPositiveListener(CharSequence text, final OnPositiveListener listener) {
        agregarBoton(text, new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                listener.onClick(ColorDialog.this);
            }
        });
        return this;
    }

    public ColorDialog setNegativeListener(CharSequence text, final OnNegativeListener listener) {
        agregarBoton(text, new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                listener.onClick(ColorDialog.this);
            }
        });
        return this;
    }

    private void agregarBoton(CharSequence text, View.OnClickListener listener) {
        Button boton = new Button(getContext());
        boton.setText(text);
        boton.setOnClickListener(listener);
        botones.addView(boton, new LinearLayout.LayoutParams(0, LinearLayout.LayoutParams.WRAP_CONTENT, 1));
    }
}
