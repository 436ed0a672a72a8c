/*
 * Shows a modal progress dialog with a message as soon as it is constructed. The caller keeps the
 * instance and calls dismiss when the work ends. No separate show step exists, so each instance
 * shows exactly one dialog.
 */
package br.com.garvelor.smartpos.util;

import android.app.AlertDialog;
import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.Window;
import android.widget.TextView;

import androidx.core.widget.ContentLoadingProgressBar;

import br.com.garvelor.smartpos.R;

public class Loading {

    private Context contexto;
    private AlertDialog.Builder builder;
    private AlertDialog alertDialog;
    private View view;
    private TextView txvLoadingMessage;
    private ContentLoadingProgressBar pgBar;

    public Loading(Context contexto, String message) {
        this.contexto = contexto;
        // Inflated without a parent because the dialog, not a view group, becomes the container.
        view = LayoutInflater.from(contexto).inflate(R.layout.model_loading, null);
        txvLoadingMessage = (TextView) view.findViewById(R.id.txvLoadingMessage);
        txvLoadingMessage.setText(message);
        pgBar = (ContentLoadingProgressBar) view.findViewById(R.id.pgBar);

        this.builder = new AlertDialog.Builder(contexto);
        builder.setView(view);
        this.alertDialog = builder.create();
        // Must come before show, because Android rejects window feature requests once the dialog
        // content has been installed.
        this.alertDialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
        this.alertDialog.show();
    }

    /**
     * Closes the dialog opened in the constructor; callers must call this on every exit path, or
     * the dialog stays on screen.
     */
    public void dismiss(){
            this.alertDialog.dismiss();

    }
}
