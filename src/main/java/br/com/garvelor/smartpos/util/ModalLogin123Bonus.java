/*
 * Shows a login dialog and sends the typed email and password as a POST form to the API's login
 * endpoint. The server's JSON reply either carries an error flag with a message or a token. The
 * token is written into the Config taken from the application object and saved through ConfigDAO.
 * Every outcome is reported with a ToastMessage, and only a successful login closes the dialog.
 */
package br.com.garvelor.smartpos.util;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.Toast;

import br.com.garvelor.smartpos.R;
import br.com.garvelor.smartpos.beans.Config;
import br.com.garvelor.smartpos.beans.Repositorio;
import br.com.garvelor.smartpos.dao.ConfigDAO;

import com.google.gson.JsonObject;
import com.koushikdutta.async.future.FutureCallback;
import com.koushikdutta.ion.Ion;

import java.util.concurrent.TimeoutException;

public class ModalLogin123Bonus {
    private AlertDialog modalLogin123Bonus;
    private Context context;
    private ConfigDAO configDAO;

    private Repositorio repositorio;
    private Config config;


    /**
     * The context must be an Activity, since it is cast to reach the application object, which
     * must be a Repositorio.
     */
    public ModalLogin123Bonus(Context context) {
        this.context = context;
        repositorio = (Repositorio) ((Activity) context).getApplication();
        this.config = repositorio.getConfig();
    }

    /**
     * Builds and shows a new dialog on each call, replacing the modalLogin123Bonus reference. The
     * button listeners read that field, which is assigned before show, so it is set by the time
     * any click arrives.
     */
    public void Open() {
        AlertDialog.Builder builder = new AlertDialog.Builder(context);
        View layoutHeader = LayoutInflater.from(context).inflate(R.layout.model_header_login_123_bonus, null);
        builder.setCustomTitle(layoutHeader);

        View layout = LayoutInflater.from(context).inflate(R.layout.model_login_123_bonus, null);
        builder.setView(layout);

        final EditText txtLoginEmail = (EditText) layout.findViewById(R.id.txtLoginEmail);
        final EditText txtLoginPassword = (EditText) layout.findViewById(R.id.txtLoginPassword);

        //botões
        Button btnCancelar = (Button) layout.findViewById(R.id.btnCancelar);
        Button btnLogar = (Button) layout.findViewById(R.id.btnLogar);
        btnCancelar.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                modalLogin123Bonus.dismiss();
            }
        });
        btnLogar.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The timeout is in milliseconds: 5 * 1000 gives 5000, so five seconds. The base
                // URL is read from the application on each click, so a changed setting takes
                // effect on the next attempt.
                Ion.with(context).load("POST", ((Repositorio) ((Activity) context).getApplication()).getBaseUrlApi()+"/Manager/login/json").setTimeout(5 * 1000).setBodyParameter("email", txtLoginEmail.getText().toString()).setBodyParameter("password", txtLoginPassword.getText().toString()).asJsonObject().setCallback(new FutureCallback<JsonObject>() {
                    @Override
                    public void onCompleted(Exception e, JsonObject result) {
                        if (e != null) {
                            // A timeout gets a fixed retry message. Any other exception shows its
                            // own message text.
                            if (e instanceof TimeoutException) {
                                new ToastMessage(context, "Servidor não está respondendo, tente novamente", "Atenção", Toast.LENGTH_SHORT, ((Activity) context).getResources().getDrawable(R.drawable.ic_warning)).show();
                            } else {
                                new ToastMessage(context, e.getMessage(), "Atenção", Toast.LENGTH_SHORT, ((Activity) context).getResources().getDrawable(R.drawable.ic_warning)).show();
                            }
                        } else {
                            if (result == null) {
                                new ToastMessage(context, "Nenhuma resposta recebida, tente novamente", "Atenção", Toast.LENGTH_SHORT, ((Activity) context).getResources().getDrawable(R.drawable.ic_warning)).show();
                            } else {
                                // Only an error value of "1" counts as a failure. It shows the
                                // server's msg and returns, leaving the dialog open for another
                                // try. A missing error field or any other value falls through to
                                // reading the token.
                                if (result.get("error") != null) {
                                    if ("1".equals(result.get("error").getAsString())) {
                                        new ToastMessage(context, result.get("msg").getAsString(), "Atenção", Toast.LENGTH_SHORT, ((Activity) context).getResources().getDrawable(R.drawable.ic_warning)).show();
                                        return;
                                    }
                                }
                                // The token is stored on the Config instance obtained at
                                // construction, and that whole instance is then saved.
                                config.setToken123Bonus(result.get("token").getAsString());
                                configDAO = new ConfigDAO(context);
                                configDAO.Salvar(config);
                                // The dialog is closed only after the save, so a failure in the
                                // save keeps it open.
                                modalLogin123Bonus.dismiss();
                                new ToastMessage(context, "Login realizado com sucesso", "Atenção", Toast.LENGTH_SHORT, ((Activity) context).getResources().getDrawable(R.drawable.ic_warning)).show();
                            }
                        }
                    }
                });
            }
        });


        modalLogin123Bonus = builder.create();
        modalLogin123Bonus.show();
    }
}
