/*
 * Configuration screen for a POS terminal. It loads the current Config from the application-wide
 * Repositorio, or from ConfigDAO when none is cached, and fills the server IP, port, company name,
 * terminal and device-model fields. On save it validates the fields and writes them to the
 * database through ConfigDAO. It also stores the Config in Repositorio together with a REST base
 * URL built from the IP and port. A second button replaces the app's SQLite database with a backup
 * file from the Download folder on external storage, after a dialog that shows the backup's
 * modification time.
 */
package br.com.garvelor.smartpos.activitys;

import android.Manifest;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.database.sqlite.SQLiteDatabase;
import android.os.Bundle;
import android.os.Environment;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.Spinner;
import android.widget.Toast;

import androidx.appcompat.app.AppCompatActivity;
import androidx.core.app.ActivityCompat;

import br.com.garvelor.smartpos.PrincipalActivity;
import br.com.garvelor.smartpos.R;
import br.com.garvelor.smartpos.adapters.ModelosGPosAdapter;
import br.com.garvelor.smartpos.beans.Config;
import br.com.garvelor.smartpos.beans.Repositorio;
import br.com.garvelor.smartpos.conexao.ConexaoDb;
import br.com.garvelor.smartpos.dao.ConfigDAO;
import br.com.garvelor.smartpos.enuns.Modelo_GPOS;
import br.com.garvelor.smartpos.enuns.TIPO_MENSAGEM;
import br.com.garvelor.smartpos.util.ToastMessage;
import br.com.garvelor.smartpos.util.Util;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;

public class ConfigActivity extends AppCompatActivity {

    private Spinner spinnerModeloGPos;
    private Button btnCancelaConfig,btnSalvar,btnRestauraBackupDados;
    private EditText txtIP,txtPorta,txtEmpName,txtTerminal;
    private ImageView imgQrCode;
    private ConexaoDb conexaoDb;
    private SQLiteDatabase dbSQLite;
    /**
     * Read from the launching intent's "isEmpty" extra, false when absent; when true, cancel opens
     * PrincipalActivity instead of closing this screen.
     */
    private boolean isEmpty;
    private ConfigDAO configDAO;
    /**
     * The single Config instance this screen edits; salvarDados mutates it in place, then saves it
     * and caches it in Repositorio.
     */
    private Config config;


    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_config);

        carregarComponente();
        setEventListenner();
    }

    private void carregarComponente() {
        Intent intent = getIntent();
        isEmpty = intent.getBooleanExtra("isEmpty",false);
        btnCancelaConfig = (Button) findViewById(R.id.btnCancelaConfig);
        spinnerModeloGPos = (Spinner)findViewById(R.id.spinnerModeloGPos);
        btnSalvar = (Button)findViewById(R.id.btnSalvar);
        btnRestauraBackupDados = (Button)findViewById(R.id.btnRestauraBackupDados);
        txtIP = (EditText)findViewById(R.id.txtIP);
        txtPorta = (EditText)findViewById(R.id.txtPorta);
        txtTerminal = (EditText)findViewById(R.id.txtTerminal);
        imgQrCode = (ImageView)findViewById(R.id.imgQrCode);
        txtEmpName = (EditText)findViewById(R.id.txtEmpName);

        configDAO = new ConfigDAO(ConfigActivity.this);
        // Prefers the Config already cached in Repositorio and falls back to the database; getId
        // is called next, so the result must not be null.
        config = ((Repositorio) getApplication()).getConfig() != null ? ((Repositorio) getApplication()).getConfig() : configDAO.getConfig();

        // Only a persisted config (id above 0) fills the text fields; otherwise they keep their
        // layout defaults. A terminal number of 0 or less is shown as "1".
        if(config.getId() > 0 ){
            txtIP.setText(config.getIpServidor());
            txtPorta.setText(String.valueOf(config.getPortaServidor()));
            txtEmpName.setText(config.getEmpName());
            if(config.getTerminal() > 0){
                txtTerminal.setText(String.valueOf(config.getTerminal()));
            }else {
                txtTerminal.setText("1");
            }
        }

        // This list order defines the spinner positions. The switch below and the if chain in
        // salvarDados both assume positions 0 to 3 map to these four values in this order, so
        // adding or reordering a model means changing all three places.
        List<Modelo_GPOS> modeloGPosList = new ArrayList<>();
        modeloGPosList.add(Modelo_GPOS.NAO_DEFINIDO);
        modeloGPosList.add(Modelo_GPOS.ALVONIA_GPOS_700);
        modeloGPosList.add(Modelo_GPOS.ALVONIA_GPOS_800);
        modeloGPosList.add(Modelo_GPOS.TECTOY);

        ModelosGPosAdapter adapter = new ModelosGPosAdapter(ConfigActivity.this,modeloGPosList);
        spinnerModeloGPos.setAdapter(adapter);

        int pos = 0;

        // Turns the saved model into its spinner index; any model not named in these cases keeps
        // pos at 0.
        switch (config.getModeloGpos()) {
            case NAO_DEFINIDO:
                pos = 0;
                break;
            case ALVONIA_GPOS_700:
                pos = 1;
                break;
            case ALVONIA_GPOS_800:
                pos = 2;
                break;
            case TECTOY:
                pos = 3;
                break;
        }

        spinnerModeloGPos.setSelection(pos);

    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
    }

    private void setEventListenner(){
        btnCancelaConfig.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // With isEmpty set, PrincipalActivity is started and this activity stays on the
                // back stack; otherwise the screen simply finishes.
                if(isEmpty){
                    startActivity(new Intent(ConfigActivity.this,PrincipalActivity.class));
                }else {
                    finish();
                }
            }
        });

        btnRestauraBackupDados.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Same path that RestaurarBackup uses; the existence check here only decides
                // whether a confirmation dialog is needed.
                String backupDBPath = "/Download/smartpos.db";
                File sd = Environment.getExternalStorageDirectory();
                File backupDB = new File(sd, backupDBPath);
                // Without a backup there is nothing to confirm: RestaurarBackup says so.
                if (!backupDB.exists()) {
                    RestaurarBackup();
                    return;
                }

                // The prompt shows the backup file's last-modified time formatted as
                // day/month/year hour:minute, so the user can tell which copy would be restored.
                String texto = "Confirma estornar backup smartPos.db realizado às "+
                        new SimpleDateFormat("dd/MM/yyyy HH:mm")
                                .format(new Date(backupDB.lastModified()))+"?";

                // The restore runs from the listener passed to the confirmation dialog, so the
                // database is not touched until the user answers it.
                Util.Confirm(ConfigActivity.this, "Estornar Backup",texto, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialogInterface, int i) {
                        RestaurarBackup();
                    }
                });
            }
        });

        btnSalvar.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                salvarDados();
            }
        });
    }

    private void salvarDados() {
        // Each check shows a single toast and stops, in the order IP, port, terminal, so only the
        // first empty field is reported.
        if("".equals(txtIP.getText().toString())){
            Toast.makeText(ConfigActivity.this, "IP do servidor deve ser informado.",Toast.LENGTH_SHORT).show();
            return;
        }
        if("".equals(txtPorta.getText().toString())){
            Toast.makeText(ConfigActivity.this, "Porta do servidor deve ser informada.",Toast.LENGTH_SHORT).show();
            return;
        }
        // The terminal must be non-empty and not the exact text "0", matching the screen's rule
        // that terminal numbers start at 1.
        if("".equals(txtTerminal.getText().toString()) || "0".equals(txtTerminal.getText().toString())){
            Toast.makeText(ConfigActivity.this, "Terminal informado inválido.",Toast.LENGTH_SHORT).show();
            return;
        }


        config.setIpServidor(txtIP.getText().toString());
        config.setPortaServidor(new Integer(txtPorta.getText().toString()));
        config.setTerminal(new Integer(txtTerminal.getText().toString()));
        config.setEmpName(txtEmpName.getText().toString());

        // Maps the spinner position back to the enum using the same order as the list built in
        // carregarComponente; a position outside 0 to 3 leaves the previous model unchanged.
        if(spinnerModeloGPos.getSelectedItemPosition() == 0){
            config.setModeloGpos(Modelo_GPOS.NAO_DEFINIDO);
        }else if(spinnerModeloGPos.getSelectedItemPosition() == 1){
            config.setModeloGpos(Modelo_GPOS.ALVONIA_GPOS_700);
        }else if(spinnerModeloGPos.getSelectedItemPosition() == 2){
            config.setModeloGpos(Modelo_GPOS.ALVONIA_GPOS_800);
        }else if(spinnerModeloGPos.getSelectedItemPosition() == 3){
            config.setModeloGpos(Modelo_GPOS.TECTOY);
        }

        configDAO.Salvar(config);
        ((Repositorio)getApplication()).setConfig(config);
        ((Repositorio)getApplication()).setBaseUrl("http://" + config.getIpServidor() + ":" + config.getPortaServidor() + "/datasnap/rest/TSM/");

        new ToastMessage(
                ConfigActivity.this,
                "Configuração salva com sucesso",
                "Atenção",
                Toast.LENGTH_SHORT,
                getResources().getDrawable(R.drawable.ic_warning)).show();
        ((Repositorio)getApplication()).setConfig(config);
    }


    private void RestaurarBackup() {
        // Without storage permission it only requests it (request code 0) and returns; the copy
        // does not continue in this call and needs a later call once permission is granted.
        if (ActivityCompat.checkSelfPermission(ConfigActivity.this, Manifest.permission.WRITE_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED) {
            ActivityCompat.requestPermissions(ConfigActivity.this, new String[] { Manifest.permission.WRITE_EXTERNAL_STORAGE}, 0);
            return;
        }

        String backupDBPath = "/Download/smartpos.db";

        File sd = Environment.getExternalStorageDirectory();
        String smartPosDbPath = getDatabasePath("smartpos.db").getPath();
        File backupDB = new File(sd, backupDBPath);

        // Reached directly from the button handler when no backup exists, which is how the user
        // gets this message instead of a dialog.
        if (!backupDB.exists()) {
            Util.Mensagem(ConfigActivity.this,"Atenção","Nenhum backup encontrado", TIPO_MENSAGEM.INFORMATION,null);
            return;
        }

        // The app's live database file, located through getDatabasePath so it is the same file
        // SQLite opens; the output stream below replaces its contents.
        File data = new File(smartPosDbPath);

        // Both files are closed on every path, a failed copy included
        try (InputStream in = new FileInputStream(backupDB);
             // Overwrite the app database with the backup file
             OutputStream out = new FileOutputStream(data)) {

            // Transfer bytes from the input file to the output file
            byte[] buf = new byte[1024];
            int len;
            // read returns -1 at end of stream, so the loop copies the backup in chunks of up to
            // 1024 bytes until the whole file is written.
            while ((len = in.read(buf)) > 0) {
                out.write(buf, 0, len);
            }
            // Shown only after every byte has been written without an IOException.
            Util.Mensagem(ConfigActivity.this,"Atenção","Backup estornado com sucesso",  TIPO_MENSAGEM.INFORMATION,null);

        } catch (IOException ex) {
            // The exception message is appended to the error text so the cause, such as a missing
            // or unreadable file, is visible to the user.
            Util.Mensagem(ConfigActivity.this,"Atenção","Falha ao estornar backup "+ex.getMessage(),  TIPO_MENSAGEM.ERROR,null);

        }

    }

}
