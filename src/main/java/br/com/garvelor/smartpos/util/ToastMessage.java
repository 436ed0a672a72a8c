/*
 * Builds a custom toast from the model_toast_message layout and shows it on request. The
 * constructor inflates the layout, binds its views, and fills in the title, the message and an
 * optional icon. show() then only displays the prepared Toast.
 */
package br.com.garvelor.smartpos.util;

import android.content.Context;
import android.graphics.drawable.Drawable;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import br.com.garvelor.smartpos.R;

public class ToastMessage {

    private Context contexto;
    private String message;
    private String titulo;
    private int duration;

    private LinearLayout container;
    private View layout;
    private TextView txvToastMessage;
    private TextView txvToastTitle;
    private ImageView imgToastIcon;
    private Toast toast;

    /**
     * duration goes straight to Toast.setDuration, so it takes Toast.LENGTH_SHORT or
     * Toast.LENGTH_LONG.
     */
    public ToastMessage(Context contexto, String message,String titulo, int duration, Drawable icon) {
        this.contexto = contexto;
        this.message = message;
        this.duration = duration;
        this.titulo = titulo;
        this.toast = new Toast(contexto);
        this.toast.setDuration(duration);
        LayoutInflater inflater = LayoutInflater.from(contexto);
        this.layout = inflater.inflate(R.layout.model_toast_message, null);
        this.imgToastIcon = (ImageView) layout.findViewById(R.id.imgToastIcon);
        this.txvToastTitle = (TextView) layout.findViewById(R.id.txvToastTitle);
        this.txvToastMessage = (TextView) layout.findViewById(R.id.txvToastMessage);
        this.container = (LinearLayout) layout.findViewById(R.id.container);
        // setView replaces the default toast text with the inflated layout, so title, message and
        // icon all appear.
        this.toast.setView(layout);
        // FILL_HORIZONTAL stretches the toast across the screen width, with zero x and y offsets.
        this.toast.setGravity(Gravity.FILL_HORIZONTAL, 0, 0);
        this.txvToastMessage.setText(message);
        this.txvToastTitle.setText(titulo);
        // With a null icon the ImageView keeps whatever the layout defines.
        if (icon != null) {
            this.imgToastIcon.setImageDrawable(icon);
        }
    }

    public void show() {
        toast.show();
    }
}
