/*
 * Builds a plain dialog in code from a vertical layout holding a title, a text and one button; the
 * type only colours the title background, and the button runs its listener without closing the
 * dialog.
 */
package cn.refactor.lib.colordialog;

import android.app.Dialog;
import android.content.Context;
import android.graphics.Color;
import android.view.View;
import android.view.Window;
import android.view.animation.AlphaAnimation;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.TextView;

/**
 * Stand-in for the colordialog library's PromptDialog (no registry serves it): a dialog whose
 * header colour tells its type (2 wrong: red, 3 success: green, 4 warning: amber, else blue), with
 * a title, a text and one button.
 */
public class PromptDialog extends Dialog {

    public static final int DIALOG_TYPE_WRONG = 2;
    public static final int DIALOG_TYPE_SUCCESS = 3;
    public static final int DIALOG_TYPE_WARNING = 4;

    private final LinearLayout raiz;
    private final TextView titulo;
    private final TextView contenido;
    private final Button boton;
    private boolean animar;

    public interface OnPositiveListener {
        void onClick(PromptDialog dialog);
    }

    public PromptDialog(Context context) {
        super(context);
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        raiz = new LinearLayout(context);
        raiz.setOrientation(LinearLayout.VERTICAL);
        titulo = new TextView(context);
        titulo.setTextColor(Color.WHITE);
        titulo.setTextSize(20);
        titulo.setPadding(40, 40, 40, 40);
        contenido = new TextView(context);
        contenido.setPadding(40, 30, 40, 30);
        boton = new Button(context);
        raiz.addView(titulo);
        raiz.addView(contenido);
        raiz.addView(boton);
        setContentView(raiz);
        setDialogType(0);
    }

    public PromptDialog setDialogType(int type) {
        int color;
        switch (type) {
            case DIALOG_TYPE_WRONG:
                color = Color.rgb(0xC6, 0x28, 0x28);
                break;
            case DIALOG_TYPE_SUCCESS:
                color = Color.rgb(0x2E, 0x7D, 0x32);
                break;
            case DIALOG_TYPE_WARNING:
                color = Color.rgb(0xE6, 0x51, 0x00);
                break;
            default:
                color = Color.rgb(0x15, 0x65, 0xC0);
        }
        titulo.setBackgroundColor(color);
        return this;
    }

    public PromptDialog setAnimationEnable(boolean enable) {
        animar = enable;
        return this;
    }

    public PromptDialog setTitleText(CharSequence text) {
        titulo.setText(text);
        return this;
    }

    public PromptDialog setContentText(CharSequence text) {
        contenido.setText(text);
        return this;
    }

    public PromptDialog setPositiveListener(CharSequence text, final OnPositiveListener listener) {
        boton.setText(text);
        boton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                listener.onClick(PromptDialog.this);
            }
        });
        return this;
    }

    @Override
    public void show() {
        super.show();
        if (animar) {
            AlphaAnimation aparecer = new AlphaAnimation(0f, 1f);
            aparecer.setDuration(300);
            raiz.startAnimation(aparecer);
        }
    }
}
