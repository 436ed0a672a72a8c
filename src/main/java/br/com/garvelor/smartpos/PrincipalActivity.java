/*
 * Runs the main point-of-sale screen. It loads the saved Config, fetches nozzles (bicos) and
 * attendants from the local pump server, and opens the options menu and the dialogs for login,
 * voucher validation and rescue, consumer registration and discounted fueling. A discounted
 * fueling is a chain of async Ion calls. IniciarAbastecimento gets the discount, EnviarPresetBomba
 * presets the pump, MonitorarBicoEmAbastecimento polls it, and CapturarAbastecimento stores the
 * result as a sale item. The steps hand data over through instance fields such as xBico, vDesc,
 * vAbast, vLitros, ultRegBico and isEztech, so they must run in that order. Pump calls use
 * getBaseUrl(), while discount calls use getBaseUrlApi() with the token kept in Config.
 */
package br.com.garvelor.smartpos;

import static android.Manifest.permission.MANAGE_EXTERNAL_STORAGE;
import static android.Manifest.permission.REQUEST_INSTALL_PACKAGES;
import static android.Manifest.permission.WRITE_EXTERNAL_STORAGE;

import android.Manifest;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.res.ColorStateList;
import android.database.sqlite.SQLiteDatabase;
import android.graphics.Color;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.text.Editable;
import android.text.InputType;
import android.text.TextWatcher;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.Spinner;
import android.widget.TextView;
import android.widget.Toast;

import androidx.activity.result.ActivityResultLauncher;
import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.Toolbar;
import androidx.core.app.ActivityCompat;
import androidx.core.content.ContextCompat;
import androidx.core.content.FileProvider;
import androidx.core.widget.CompoundButtonCompat;
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;

import br.com.alvonia.gedi.exceptions.GediException;
import br.com.brirelor.tectoy.Dispositivo;
import br.com.brirelor.tectoy.TecToy;
import br.com.brirelor.tectoy.TecToyCameraProfundidadeCallback;
import br.com.brirelor.tectoy.TecToyNfcCallback;
import br.com.brirelor.tectoy.TecToyScannerCallback;
import br.com.brirelor.tectoy.TectoyBalancaCallback;
import br.com.garvelor.smartpos.activitys.AbastecimentosActivity;
import br.com.garvelor.smartpos.activitys.ConfigActivity;
import br.com.garvelor.smartpos.activitys.ExtratoPixActivity;
import br.com.garvelor.smartpos.activitys.VendaNaoEfetivadaActivity;
import br.com.garvelor.smartpos.activitys.ExtratoResgateActivity;
import br.com.garvelor.smartpos.activitys.FinalizaVendaActivity;
import br.com.garvelor.smartpos.adapters.BicoAdapter;
import br.com.garvelor.smartpos.adapters.FrentistaAdapter;
import br.com.garvelor.smartpos.beans.Abastecimento;
import br.com.garvelor.smartpos.beans.Bico;
import br.com.garvelor.smartpos.beans.Config;
import br.com.garvelor.smartpos.beans.Frentista;
import br.com.garvelor.smartpos.beans.Premio;
import br.com.garvelor.smartpos.beans.Repositorio;
import br.com.garvelor.smartpos.beans.VItem;
import br.com.garvelor.smartpos.beans.Venda;
import br.com.garvelor.smartpos.conexao.ConexaoDb;
import br.com.garvelor.smartpos.dao.AbastecimentoDAO;
import br.com.garvelor.smartpos.dao.ConfigDAO;
import br.com.garvelor.smartpos.dao.VItemDAO;
import br.com.garvelor.smartpos.dao.VendaDAO;
import br.com.garvelor.smartpos.enuns.Modelo_GPOS;
import br.com.garvelor.smartpos.enuns.ModoConexao;
import br.com.garvelor.smartpos.enuns.TIPO_MENSAGEM;
import br.com.garvelor.smartpos.util.ConfigEmail;
import br.com.garvelor.smartpos.util.ConfigPrint;
import br.com.garvelor.smartpos.util.EnvioEmail;
import br.com.garvelor.smartpos.util.AlvoniaService;
import br.com.garvelor.smartpos.util.ModalProdutos;
import br.com.garvelor.smartpos.util.ServidorMetodos;
import br.com.garvelor.smartpos.util.ToastMessage;
import br.com.garvelor.smartpos.util.Util;
import br.com.garvelor.smartpos.util.alvonia.AlvoniaPos700Service;
import br.com.garvelor.smartpos.util.alvonia.tPRNTR;

import com.bumptech.glide.Glide;
import com.github.clans.fab.FloatingActionButton;
import com.google.android.material.floatingactionbutton.ExtendedFloatingActionButton;
import com.google.android.material.textfield.TextInputLayout;
import com.google.gson.JsonArray;
import com.google.gson.JsonObject;
import com.journeyapps.barcodescanner.ScanContract;
import com.journeyapps.barcodescanner.ScanOptions;
import com.koushikdutta.async.future.FutureCallback;
import com.koushikdutta.ion.Ion;
import com.koushikdutta.ion.builder.Builders;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.nio.channels.FileChannel;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.List;
import java.util.Locale;
import java.util.Timer;
import java.util.TimerTask;
import java.util.concurrent.TimeoutException;

public class PrincipalActivity extends AppCompatActivity {

    private AlertDialog alertFrentistas;
    private AlvoniaPos700Service serviceGPos700;
    private AlvoniaService alvoniaService;
    private VendaDAO vendaDAO;
    private VItemDAO vItemDAO;
    private ConfigPrint configPrintAlvonia;
    /**
     * Pump price of the chosen nozzle, copied from the matching Bico in IniciarAbastecimento. The
     * monitor shows this price minus vDesc and multiplies by it, so both values must be set before
     * monitoring starts.
     */
    private double vPrecoCombustivel;
    /**
     * Requested money amount, set by IniciarAbastecimento only when the liters field is empty. It
     * is sent as the amount segment of the preset URL and shown in the monitor dialog when above
     * zero.
     */
    private double vAbast;
    /**
     * Requested volume in liters, set by IniciarAbastecimento when the liters field is filled, and
     * sent as the liters segment of the preset URL. When both form fields are filled this one is
     * used, because the liters branch is tested first.
     */
    private double vLitros;
    private ListView listViewBicos;
    private BicoAdapter adapter;
    private AlertDialog menuModal;
    private ExtendedFloatingActionButton btnCupomDesconto;
    /**
     * Registered in onCreate because the Activity Result API requires registration before the
     * activity is started. The QR button of the voucher dialog launches it, and its callback
     * writes the scanned text into txtCodVouncher.
     */
    private ActivityResultLauncher<ScanOptions> barcodeLauncher;
    private ConfigDAO configDAO;
    /**
     * Loaded once in onCreate and also handed to Repositorio. The login and logout handlers change
     * its discount token and persist it with configDAO, and every discount and voucher request
     * reads the token from here.
     */
    private Config config;
    /**
     * Card value of the attendant picked in the registration spinner. It reaches
     * CadastrarConsumidor through String.valueOf, so a value that was never set arrives as the
     * text "null", which the validation there rejects.
     */
    private String identified;
    private CheckBox checkEncherTanque;
    private AlertDialog modalLogin123Bonus;
    /**
     * Application object used as shared state between screens. Config, both base URLs, the nozzle
     * and attendant lists, the unit id, the database helper and the printer driver are stored
     * here.
     */
    private Repositorio repositorio;
    private ServidorMetodos servidorMetodos;
    /**
     * Rows behind listViewBicos. The item click handler indexes this list by list position, so it
     * must be replaced together with the adapter, as BuscarDadosBicos and GerarDadosBico do.
     */
    private List<Bico> bicos;
    private Button btnImprimir;
    private Button btnMsg;
    private AlertDialog modalCadastrarConsumidor;
    private Button btnCancelaCupomDesconto;
    private Button btnEnviaCupomDesconto;
    private AlertDialog modalCupomDesconto;
    private String nomeConsumidor;
    private EditText txtBico;
    private EditText txtValor;
    private EditText txtLitros;
    private AlertDialog modalIdentificarConsumidor;
    /**
     * Nozzle code as typed, set to "0" when the field is empty. It is used raw as a path segment
     * in the preset, monitor and capture URLs, and parsed to find the matching Bico.
     */
    private String xBico;
    /**
     * Per-liter discount returned by the validateDiscount call, reset to 0 at the start of each
     * IniciarAbastecimento. It is sent with the preset and subtracted from the pump price while
     * monitoring.
     */
    private double vDesc;
    private BuscarDadosBicosThread buscarDadosBicosThread;
    private Timer timerBuscarDadosBico;
    /**
     * Set from the preset reply's "eztech" flag. When true, the monitor dialog hides the live
     * digits and goes straight to capture instead of polling the pump status.
     */
    private boolean isEztech = false;
    private String descProd;
    /**
     * Record number read from the preset reply's "ultReg", or 0 when it is missing or unreadable.
     * It is sent as the last path segment of every capture request.
     */
    private int ultRegBico;
    private TextView txvNomeConsumidor;
    private TextView txvValAbast;
    private TextView txvDescProd;
    private TextView txvVirgulaVal1;
    private TextView txvVirgulaVal2;
    private TextView txvUnidVal;
    private TextView txvDezVal;
    private TextView txvCentVal;
    private TextView txvVirgulaVol1;
    private TextView txvVirgulaVol2;
    private TextView txvUnidVol;
    private TextView txvDezVol;
    private TextView txvCentVol;
    private AlertDialog modalMonitoraAbast;
    private TextView txvMonitoraMessage;
    private TextView txvVirgulaPreco1;
    private TextView txvVirgulaPreco2;
    private TextView txvUnidPreco;
    private TextView txvDezPreco;
    private ProgressBar pgBarMonitoraAbast;
    private AbastecimentoDAO abastecimentoDAO;
    private LinearLayout containerVouncher;
    private EditText txtCodVouncher;
    private TextView txvDescPremio;
    private TextView txvValorPremio;
    private TextView txvValidadePremio;
    /**
     * Prize data filled by ValidarVouncherExecute and read by imprimirResgate, so a rescue receipt
     * prints the details of the last voucher that validated.
     */
    private Premio premio;
    private ImageView imagePremio;
    private Spinner spCodAtendente;
    private ImageButton btnQrCode;
    private Button btnCancelar;
    private Button btnValidarVouncher;
    private AlertDialog modalProdutos;
    /**
     * Shared database handle, reopened by the cart button and by BuscarDadosBicos and closed in
     * their finally blocks. The DAOs built in CapturarAbastecimento receive whatever handle this
     * field holds.
     */
    private SQLiteDatabase dbSQLite;
    private TextView txvUnidMilharVal;
    private EditText txtCpfCnpj;
    private AlertDialog modalValidarVouncher;
    private SwipeRefreshLayout swipeBicos;
    private TextInputLayout txtInputLayoutLitros;
    private TextInputLayout txtInputLayoutValor;
    /**
     * Shows the NFC reading as a long toast. The runOnUiThread wrapper lets the callback be
     * invoked from a thread other than the main one.
     */
    TecToyNfcCallback nfcCallback = s -> runOnUiThread(() -> Toast.makeText(getApplicationContext(), s, Toast.LENGTH_LONG).show());

    /**
     * Shows the "peso" entry of the scale reading map. It calls Toast directly without switching
     * threads, so it has to be invoked on the main thread.
     */
    TectoyBalancaCallback balancaCallback = map -> {
        Toast.makeText(getApplicationContext(), String.valueOf(map.get("peso")), Toast.LENGTH_LONG).show();

    };
    /**
     * Shows scanned text as a long toast. Like the scale callback it does not switch threads
     * before touching the UI.
     */
    TecToyScannerCallback scannerCallback = s -> Toast.makeText(getApplicationContext(), s, Toast.LENGTH_LONG).show();
    /**
     * Writes the depth reading with a " cm" suffix into txvUnidVal through runOnUiThread. That
     * view is bound only when the monitor dialog is built in AbrirModalMonitoraAbastecimento.
     */
    TecToyCameraProfundidadeCallback profundidadeCallback = i -> {
        runOnUiThread(() -> txvUnidVal.setText(String.valueOf(i) + " cm"));
    };

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_main);

        Toolbar toolbar = findViewById(R.id.actionBar);
        setSupportActionBar(toolbar);

        // Camera permission is requested up front for the QR scanner. The runtime request exists
        // only from Android M, so older versions skip the call. The request code is 100.
        if (ContextCompat.checkSelfPermission(this, Manifest.permission.CAMERA) != PackageManager.PERMISSION_GRANTED) {
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
                this.requestPermissions(new String[]{Manifest.permission.CAMERA}, 100);
            }
        }

        // The callback separates three cases: a null result, a result whose contents are null (the
        // scan read nothing or was cancelled), and real contents. Only real contents are written
        // into the voucher field of the open validation dialog, and a failure while setting them
        // is shown as a message.
        barcodeLauncher = registerForActivityResult(new ScanContract(),
                result -> {
                    if(result!=null) {
                        if(result.getContents() != null) {
                            try {
                                txtCodVouncher.setText(result.getContents());
                            } catch (Exception ex) {
                                Util.Mensagem(PrincipalActivity.this, "Ler QrCode", "Falha setar QrCode " + ex.getMessage(), TIPO_MENSAGEM.ERROR, null);
                            }
                        }else{ Util.Mensagem(PrincipalActivity.this, "Ler QrCode", "Falha ao ler QrCode conte\u00fado n\u00e3o retornado", TIPO_MENSAGEM.ERROR, null); }
                    }else{ Util.Mensagem(PrincipalActivity.this, "Ler QrCode", "Falha ao ler QrCode ", TIPO_MENSAGEM.ERROR, null); }
                });

        btnImprimir = (Button) findViewById(R.id.btnImprimir);
        btnImprimir.setVisibility(View.GONE);
        btnImprimir.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
            }
        });

        listViewBicos = (ListView) findViewById(R.id.listViewBicos);
        swipeBicos = (SwipeRefreshLayout) findViewById(R.id.swipeBicos);
        btnCupomDesconto = (ExtendedFloatingActionButton) findViewById(R.id.btnCupomDesconto);

        servidorMetodos = new ServidorMetodos();

        // Repositorio is the Application subclass. The TecToy driver, the database helper and an
        // empty product list are installed into it each time this activity is created, replacing
        // whatever an earlier instance left there.
        repositorio = (Repositorio) getApplication();
        repositorio.setTecToy(new TecToy(Dispositivo.V2_PRO, this));
        repositorio.setConexaoDb(new ConexaoDb(this));
        repositorio.setProdutos(new ArrayList<>());

        repositorio.setBaseUrlApi(getString(R.string.url123Bonus));
        configDAO = new ConfigDAO(PrincipalActivity.this);
        config = configDAO.getConfig();
        // An empty or null discount token hides the discount button. The login handler shows the
        // button again after a successful login, and logout hides it.
        if ("".equals(config.getToken123Bonus()) || config.getToken123Bonus() == null) {btnCupomDesconto.setVisibility(View.GONE);}


        // An id of 0 means no configuration has been saved yet. The config screen opens with
        // isEmpty=true, and this activity finishes and returns before any listener below is wired
        // or any nozzle load starts.
        if (config.getId() == 0) {
            Intent intent = new Intent(PrincipalActivity.this, ConfigActivity.class);
            intent.putExtra("isEmpty", true);
            startActivity(intent);
            finish();
            return;
        }

        ((Repositorio) getApplication()).setConfig(config);
        ((Repositorio) getApplication()).setBaseUrl("http://" + config.getIpServidor() + ":" + config.getPortaServidor() + "/datasnap/rest/TSM/");

        // Only the driver matching the configured model is created, so serviceGPos700 and
        // alvoniaService stay null otherwise. imprimirResgate checks the same model before using
        // each one.
        if (repositorio.getConfig().getModeloGpos() == Modelo_GPOS.ALVONIA_GPOS_700) {
            serviceGPos700 = new AlvoniaPos700Service(PrincipalActivity.this);
        }

        if (repositorio.getConfig().getModeloGpos() == Modelo_GPOS.ALVONIA_GPOS_800) {
            alvoniaService = new AlvoniaService(PrincipalActivity.this);
        }

        ExtendedFloatingActionButton btn_carrinho = (ExtendedFloatingActionButton) findViewById(R.id.btn_carrinho);
        FloatingActionButton btn_config = (FloatingActionButton) findViewById(R.id.btn_config);

        btnCupomDesconto.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                AbrirMenuCupomDesconto();
            }
        });

        // The options menu is inflated anew on each click, so its buttons and menuModal are fresh
        // every time. Handlers that leave the menu dismiss it through the menuModal field.
        btn_config.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {


                AlertDialog.Builder builder = new AlertDialog.Builder(PrincipalActivity.this);


                View customTitle = LayoutInflater.from(PrincipalActivity.this).inflate(R.layout.custom_header_menu_opcoes, null);

                builder.setCustomTitle(customTitle);

                View layout = LayoutInflater.from(PrincipalActivity.this).inflate(R.layout.model_menu_opcoes, null);

                Button btnSair = (Button) layout.findViewById(R.id.btnSair);
                Button btnExtrato = (Button) layout.findViewById(R.id.btnExtrato);
                Button btnVendasNaoEfetivadas = (Button) layout.findViewById(R.id.btnVendasNaoEfetivadas);
                Button btnConfig = (Button) layout.findViewById(R.id.btnConfig);
                Button btnLogin123Bonus = (Button) layout.findViewById(R.id.btnLogin123Bonus);
                Button btnAtualizarSistema = (Button) layout.findViewById(R.id.btnAtualizarSistema);
                Button btnBackupDados = (Button) layout.findViewById(R.id.btnBackupDados);


                // The label follows the token: with a saved token it offers logout, otherwise
                // login. The click handler below branches on the same test.
                if(config.getToken123Bonus() != null && !"".equals(config.getToken123Bonus()))
                    btnLogin123Bonus.setText("Logout WinCashbr");
                else btnLogin123Bonus.setText("Login WinCashbr");

                // Backup runs in the background through EnviarEmailBackup. An exception thrown
                // while starting it is ignored here, while failures inside the task are reported
                // by its onPostExecute.
                btnBackupDados.setOnClickListener(new View.OnClickListener() { @Override public void onClick(View view) {try{EnviarEmailBackup();}catch (Exception ignored){}} });

                btnExtrato.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        startActivity(new Intent(PrincipalActivity.this, ExtratoPixActivity.class));
                        menuModal.dismiss();
                    }
                });

                btnVendasNaoEfetivadas.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        startActivity(new Intent(PrincipalActivity.this, VendaNaoEfetivadaActivity.class));
                        menuModal.dismiss();
                    }
                });

                btnAtualizarSistema.setOnClickListener(new View.OnClickListener() { @Override public void onClick(View view) { AtualizarSistema(); } });

                btnLogin123Bonus.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        // Logout happens only after confirmation: it clears the token, saves the
                        // Config and hides the discount button. Without a token the click opens
                        // AbrirModalLogin123Bonus, which dismisses this menu itself.
                        if(config.getToken123Bonus() != null && !"".equals(config.getToken123Bonus())) {
                            Util.Confirm(PrincipalActivity.this, "Logout", "Confirma sair da plataforma de desconto?", new DialogInterface.OnClickListener() {@Override public void onClick(DialogInterface dialogInterface, int i) {

                                config.setToken123Bonus(null);
                                configDAO.Salvar(config);
                                btnCupomDesconto.setVisibility(View.GONE);
                                btnLogin123Bonus.setText("Login WincashBr");
                                new ToastMessage(PrincipalActivity.this, "Logout efetuado.", "Aten\u00e7\u00e3o", Toast.LENGTH_SHORT, getResources().getDrawable(R.drawable.ic_warning)).show();

                            }});
                        }else {AbrirModalLogin123Bonus();}
                    }
                });

                btnConfig.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        startActivity(new Intent(PrincipalActivity.this, ConfigActivity.class));
                        menuModal.dismiss();
                    }
                });

                btnSair.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        Util.Confirm(PrincipalActivity.this, "Sair do sistema", "Confirma fechar o aplicativo?", new DialogInterface.OnClickListener() { @Override public void onClick(DialogInterface dialog, int which) { finish(); } });
                    }
                });

                builder.setView(layout);
                menuModal = builder.create();
                menuModal.show();

            }
        });

        btn_carrinho.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                try {

                    // A writable database is opened just for the pending-sale check. The finally
                    // block closes it on both paths, including the early return when no sale is
                    // pending.
                    dbSQLite = ((Repositorio) getApplication()).getConexaoDb().getWritableDatabase();
                    vendaDAO = new VendaDAO(PrincipalActivity.this, dbSQLite);

                    if (!vendaDAO.existeVendaPendentePagamento()) {
                        Util.Mensagem(PrincipalActivity.this, "Aten\u00e7\u00e3o", "Nenhum item lan\u00e7ado", TIPO_MENSAGEM.INFORMATION, null);
                        return;
                    }

                    startActivity(new Intent(PrincipalActivity.this, FinalizaVendaActivity.class));

                } finally {
                    dbSQLite.close();
                }
            }
        });

        listViewBicos.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                // Nozzle codes below 99 open the fuelings list for that nozzle, with the code
                // passed as the "bico" extra. Any other code opens ModalProdutos instead. For
                // example code 3 opens AbastecimentosActivity with bico=3, while 99 shows
                // products.
                if(bicos.get(position).getCodigo() < 99){
                    Intent i = new Intent(PrincipalActivity.this, AbastecimentosActivity.class);
                    i.putExtra("bico", bicos.get(position).getCodigo());
                    startActivity(i);
                }else {
                    new ModalProdutos(PrincipalActivity.this);
                }
            }
        });

        // The first nozzle load runs immediately. A pull-down gesture repeats it through the same
        // method, which also turns the refresh spinner off when the reply is handled.
        BuscarDadosBicos();

        swipeBicos.setOnRefreshListener(
                new SwipeRefreshLayout.OnRefreshListener() {
                    @Override
                    public void onRefresh() {
                        BuscarDadosBicos();
                    }
                }
        );

        // The company name is checked after the nozzle load has started. When it is missing, the
        // message's button opens the config screen without finishing this activity.
        if(config.getEmpName() == null || "".equals(config.getEmpName())){
            Util.Mensagem(PrincipalActivity.this, "Gravar nome da empresa", "Favor informar o nome do posto na configura\u00e7\u00e3o do sistema", TIPO_MENSAGEM.INFORMATION, new DialogInterface.OnClickListener() { @Override public void onClick(DialogInterface dialog, int which) { Intent it = new Intent(PrincipalActivity.this, ConfigActivity.class); startActivity(it); } });
            return;
        }
    }

    /**
     * Fills the nozzle list with four fixed entries, codes 1 to 4. Each entry has five pending
     * fuelings, and its tank and product equal its code. The list is bound to Repositorio and to
     * the list view the same way BuscarDadosBicos does with server data.
     */
    private void GerarDadosBico() {

        bicos = new ArrayList<>();

        for(int i = 0; i < 4; i++){
            Bico bico = new Bico();
            bico.setCodigo(i + 1);
            bico.setCodProd(i+1);
            if(i==0){bico.setCombustivel("Gasolina"); bico.setPreco(6.05); }
            else if(i==1){bico.setCombustivel("Gas. Adt."); bico.setPreco(6.05); }
            else if(i==2){bico.setCombustivel("Alcool"); bico.setPreco(4.05); }
            else if(i==3){bico.setCombustivel("Diesel"); bico.setPreco(6.15); }

            bico.setQtdAbast(5);
            bico.setTanque(i+1);
            bicos.add(bico);
        }

        repositorio.setBicosList(bicos);

        PrincipalActivity.this.adapter = new BicoAdapter(PrincipalActivity.this, bicos);
        PrincipalActivity.this.listViewBicos.setAdapter(PrincipalActivity.this.adapter);
    }

    /**
     * Copies the file at Download/smartpos.db on external storage over the app's database file.
     * That is the path EnviarEmailBackup writes, and both methods share it through the
     * backupDBPath field.
     */
    private void RestaurarBackup() {
        // Without storage permission the method only requests it, with request code 0, and
        // returns. The restore has to be triggered again after permission is granted.
        if (ActivityCompat.checkSelfPermission(PrincipalActivity.this, Manifest.permission.WRITE_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED) {ActivityCompat.requestPermissions(PrincipalActivity.this, new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE}, 0); return;}

        backupDBPath = "/Download/smartpos.db";
        File sd = Environment.getExternalStorageDirectory();
        String smartPosDbPath = "/data/data/br.com.garvelor.smartpos/databases/smartpos.db";
        File backupDB = new File(sd, backupDBPath);

        if(!backupDB.exists()){Util.Mensagem(PrincipalActivity.this, "Aten\u00e7\u00e3o", "Nenhum backup encontrado", TIPO_MENSAGEM.INFORMATION, null); return;}

        File destino = new File(smartPosDbPath);
        // Both streams are closed by try-with-resources. The loop copies 1 KB at a time while read
        // returns a positive count, and an IOException at any point shows the failure message with
        // its text.
        try (InputStream in = new FileInputStream(backupDB); OutputStream out = new FileOutputStream(destino)) {
            byte[] buf = new byte[1024];
            int len;
            while ((len = in.read(buf)) > 0) {out.write(buf, 0, len);}
            Util.Mensagem(PrincipalActivity.this, "Aten\u00e7\u00e3o", "Backup estornado com sucesso", TIPO_MENSAGEM.INFORMATION, null);
        }catch (IOException ex){
            Util.Mensagem(PrincipalActivity.this, "Aten\u00e7\u00e3o", "Falha ao estornar backup " + ex.getMessage(), TIPO_MENSAGEM.ERROR, null);
        }
    }

    /**
     * Checks the update service for a newer APK. It needs the discount token, asks for
     * confirmation, calls System/Update with the token as the authorization header, and hands a
     * newer download path to DownloadAPK.
     */
    private void AtualizarSistema(){

        String token = config.getToken123Bonus();

        // Without a token, the message's button goes straight to the login dialog, and no request
        // is made.
        if(token == null || "".equals(token)){
            Util.Mensagem(PrincipalActivity.this, "Aten\u00e7\u00e3o", "Voc\u00ea n\u00e3o est\u00e1 logado na WincashBr. Favor efetuar o login.", TIPO_MENSAGEM.INFORMATION, new DialogInterface.OnClickListener() { @Override public void onClick(DialogInterface dialogInterface, int i) { AbrirModalLogin123Bonus(); } });
            return;
        }

        Util.Confirm(PrincipalActivity.this, "Atualizar sistema", "Confirma atualizar sistema?", new DialogInterface.OnClickListener() { @Override
        public void onClick(DialogInterface dialog, int which) {

            try{

                Ion.with(PrincipalActivity.this).load(((Repositorio)getApplication()).getBaseUrlApi() + "/System/Update").addHeader("authorization", token).asJsonObject().setCallback(new FutureCallback<JsonObject>() { @Override public void onCompleted(Exception e, JsonObject result) {

                    if(e != null){new ToastMessage(PrincipalActivity.this, e.getMessage(), "Aten\u00e7\u00e3o", Toast.LENGTH_SHORT, getResources().getDrawable(R.drawable.ic_warning)).show(); return;}
                    if(result == null){ new ToastMessage(PrincipalActivity.this, "Nenhuma informa\u00e7\u00e3o retornada", "Aten\u00e7\u00e3o", Toast.LENGTH_SHORT, getResources().getDrawable(R.drawable.ic_warning)).show(); return; }
                    // A reply whose "error" is "1" is shown with the server's "msg". Any other
                    // reply continues to the version comparison.
                    if(result.get("error") != null && "1".equals(result.get("error").getAsString())){Util.Mensagem(PrincipalActivity.this, "Aten\u00e7\u00e3o", result.get("msg").getAsString(), TIPO_MENSAGEM.ERROR, null); return;}

                    // The reply's "system" object carries "versao_int" and "path_download". A
                    // JSON-null object ends the check without a message.
                    JsonObject versaoObject = result.get("system").getAsJsonObject();
                    int versaoApk = getResources().getInteger(R.integer.versao_int);

                    if(versaoObject == null || versaoObject.isJsonNull() ){return;}

                    int versao = versaoObject.get("versao_int").getAsInt();
                    String pathDownload = versaoObject.get("path_download").getAsString();

                    // For example, if the server reports versao_int 42 and the
                    // R.integer.versao_int resource is 41, the APK is downloaded. A server value
                    // of 41 or lower only shows the up-to-date toast.
                    if(versao > versaoApk){ DownloadAPK(pathDownload);} else { new ToastMessage(PrincipalActivity.this, "Seu sistema j\u00e1 est\u00e1 atualizado", "Aten\u00e7\u00e3o", Toast.LENGTH_SHORT, getResources().getDrawable(R.drawable.ic_warning)).show(); }

                }});

            }catch (Exception e) {Util.Mensagem(PrincipalActivity.this, "Aten\u00e7\u00e3o", e.getMessage(), TIPO_MENSAGEM.ERROR, null); }

        }});
    }

    /**
     * Downloads the APK to Download/SmartPosto.apk on external storage, verifies it with
     * apkAssinadoPeloApp, and opens the system installer for it.
     */
    private void DownloadAPK(String pathDownload){

        int writeExternalStorage = ActivityCompat.checkSelfPermission(PrincipalActivity.this, WRITE_EXTERNAL_STORAGE);
        int manager = ActivityCompat.checkSelfPermission(PrincipalActivity.this, MANAGE_EXTERNAL_STORAGE);
        int installPackage = ActivityCompat.checkSelfPermission(PrincipalActivity.this, REQUEST_INSTALL_PACKAGES);

        // Missing permissions are counted first, so the request array is sized exactly with no
        // empty slots. For example, if only WRITE_EXTERNAL_STORAGE and REQUEST_INSTALL_PACKAGES
        // are missing, qtdRegistros is 2 and the array becomes [WRITE_EXTERNAL_STORAGE,
        // REQUEST_INSTALL_PACKAGES].
        int qtdRegistros = 0;
        if (writeExternalStorage != PackageManager.PERMISSION_GRANTED) qtdRegistros++;
        if (manager != PackageManager.PERMISSION_GRANTED) qtdRegistros++;
        if (installPackage != PackageManager.PERMISSION_GRANTED) qtdRegistros++;

        String[] permissoes = new String[qtdRegistros];
        int indice = 0;
        if (writeExternalStorage != PackageManager.PERMISSION_GRANTED) {
            permissoes[indice] = WRITE_EXTERNAL_STORAGE;
            indice++;
        }
        if (manager != PackageManager.PERMISSION_GRANTED) {
            permissoes[indice] = MANAGE_EXTERNAL_STORAGE;
            indice++;
        }
        if (installPackage != PackageManager.PERMISSION_GRANTED) {
            permissoes[indice] = REQUEST_INSTALL_PACKAGES;
       }

        // The permission request is asynchronous. The loading dialog and download below start
        // right away, without waiting for the user's answer.
        if (permissoes.length > 0) ActivityCompat.requestPermissions(PrincipalActivity.this, permissoes, 1);

        AlertDialog alertDialog = Util.loading(PrincipalActivity.this, "Baixando arquivo");
        alertDialog.show();
        String pathArqApk = Environment.getExternalStorageDirectory().toString() + "/Download/SmartPosto.apk";

        File arquivoAPK = new File(Environment.getExternalStorageDirectory(), "/Download/SmartPosto.apk");

        // A previous file with the same name is removed, so the new download is written in its
        // place.
        if(arquivoAPK.exists()) arquivoAPK.delete();

        // doInBackground only starts the Ion download, which is itself asynchronous, and returns
        // true at once. Signature checking and the install intent happen in the Ion callback.
        new AsyncTask<Void, Void, Boolean>(){
            @Override
            protected Boolean doInBackground(Void... voids) {

                Ion.with(PrincipalActivity.this).load(pathDownload).write(new File(pathArqApk)).setCallback(new FutureCallback<File>() { @Override public void onCompleted(Exception e, File result) {

                    if(e != null){ new ToastMessage(PrincipalActivity.this, e.getMessage(), "Aten\u00e7\u00e3o", Toast.LENGTH_SHORT, getResources().getDrawable(R.drawable.ic_warning)).show(); return; }

                    if(result.exists()){
                        // A file whose package name or signing certificates differ from this app's
                        // is deleted and rejected before any install intent is built.
                        if (!apkAssinadoPeloApp(result)) {
                            result.delete();
                            alertDialog.dismiss();
                            new ToastMessage(PrincipalActivity.this, "Arquivo de atualiza\u00e7\u00e3o inv\u00e1lido", "Aten\u00e7\u00e3o", Toast.LENGTH_SHORT, getResources().getDrawable(R.drawable.ic_warning)).show();
                            return;
                        }
                        // From Android N, file URIs cannot be handed to other apps, so the APK is
                        // exposed through the FileProvider authority with a read grant. Older
                        // versions pass a plain file URI with ACTION_VIEW.
                        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
                            Intent intent = new Intent(Intent.ACTION_INSTALL_PACKAGE);
                            Uri fileProvider = FileProvider.getUriForFile(PrincipalActivity.this,"br.com.garvelor.smartpos.fileprovider", arquivoAPK);
                            intent.setDataAndType(fileProvider, "application/vnd.android.package-archive");
                            intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);
                            intent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
                            startActivity(intent);
                        } else {
                            try{
                                Intent intent = new Intent(Intent.ACTION_VIEW);
                                intent.setDataAndType(Uri.fromFile(arquivoAPK), "application/vnd.android.package-archive");
                                startActivity(intent);
                            }catch (Exception ex){ new ToastMessage(PrincipalActivity.this, ex.getMessage(), "Aten\u00e7\u00e3o", Toast.LENGTH_SHORT, getResources().getDrawable(R.drawable.ic_warning)).show(); }
                        }
                    }

                    alertDialog.dismiss();
                }});

                return true;
            }
        }.execute();
    }

    /**
     * Returns true only when the archive parses, declares this app's package name, has at least
     * one signature, and has a signature array equal element by element (Arrays.equals) to the
     * installed app's. If the installed package cannot be looked up, it returns false.
     */
    private boolean apkAssinadoPeloApp(File apk) {
        try {
            PackageManager pm = getPackageManager();
            PackageInfo arquivo = pm.getPackageArchiveInfo(apk.getAbsolutePath(), PackageManager.GET_SIGNATURES);
            PackageInfo instalado = pm.getPackageInfo(getPackageName(), PackageManager.GET_SIGNATURES);
            if (arquivo == null || !getPackageName().equals(arquivo.packageName)) return false;
            return arquivo.signatures != null && arquivo.signatures.length > 0 && Arrays.equals(arquivo.signatures, instalado.signatures);
        } catch (PackageManager.NameNotFoundException e) {
            return false;
        }
    }

    /**
     * Builds the login dialog. menuModal is dismissed at the end, so this must run after the
     * options menu has been shown at least once, as it is for both callers, which are reached from
     * that menu.
     */
    private void AbrirModalLogin123Bonus(){

        AlertDialog.Builder builder = new AlertDialog.Builder(PrincipalActivity.this);
        View layoutHeader = LayoutInflater.from(PrincipalActivity.this).inflate(R.layout.model_header_login_123_bonus, null);
        builder.setCustomTitle(layoutHeader);

        View layout = LayoutInflater.from(PrincipalActivity.this).inflate(R.layout.model_login_123_bonus, null);
        builder.setView(layout);

        EditText txtLoginEmail = (EditText) layout.findViewById(R.id.txtLoginEmail);
        EditText txtLoginPassword = (EditText) layout.findViewById(R.id.txtLoginPassword);
        Button btnCancelar = (Button) layout.findViewById(R.id.btnCancelar);
        Button btnLogar = (Button) layout.findViewById(R.id.btnLogar);

        btnCancelar.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                modalLogin123Bonus.dismiss();
            }
        });

        btnLogar.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {

                // Posts email and password as form fields with a 5-second timeout. On success, the
                // reply's "token" is stored in Config and saved, which enables the later discount
                // and voucher calls, and the discount button is shown.
                Ion.with(PrincipalActivity.this).load("POST", ((Repositorio)getApplication()).getBaseUrlApi() + "/Manager/login/json")
                        .setTimeout(5000)
                        .setBodyParameter("email", txtLoginEmail.getText().toString())
                        .setBodyParameter("password", txtLoginPassword.getText().toString()).asJsonObject().setCallback(new FutureCallback<JsonObject>() { @Override public void onCompleted(Exception e, JsonObject result) {

                    // A timeout gets its own message, and other exceptions show their own text. An
                    // empty reply or an "error" of "1" also stops the flow, leaving the dialog
                    // open for another try.
                    if(e != null && e instanceof TimeoutException){new ToastMessage(PrincipalActivity.this, "Servidor n\u00e3o est\u00e1 respondendo, tente novamente", "Aten\u00e7\u00e3o", Toast.LENGTH_SHORT, getResources().getDrawable(R.drawable.ic_warning)).show(); swipeBicos.setRefreshing(false); return; }
                    if(e != null){ new ToastMessage(PrincipalActivity.this, e.getMessage(), "Aten\u00e7\u00e3o", Toast.LENGTH_SHORT, getResources().getDrawable(R.drawable.ic_warning)).show(); swipeBicos.setRefreshing(false); return; }
                    if(result == null){new ToastMessage(PrincipalActivity.this, "Nenhuma resposta recebida, tente novamente", "Aten\u00e7\u00e3o", Toast.LENGTH_SHORT, getResources().getDrawable(R.drawable.ic_warning)).show(); swipeBicos.setRefreshing(false); return;}
                    if(result.get("error") != null && "1".equals(result.get("error").getAsString())) { new ToastMessage(PrincipalActivity.this, result.get("msg").getAsString(), "Aten\u00e7\u00e3o", Toast.LENGTH_SHORT, getResources().getDrawable(R.drawable.ic_warning)).show(); swipeBicos.setRefreshing(false); return; }

                    config.setToken123Bonus(result.get("token").getAsString());
                    configDAO.Salvar(config);
                    modalLogin123Bonus.dismiss();
                    btnCupomDesconto.setVisibility(View.VISIBLE);
                    new ToastMessage(PrincipalActivity.this, "Login realizado com sucesso", "Aten\u00e7\u00e3o", Toast.LENGTH_SHORT, getResources().getDrawable(R.drawable.ic_warning)).show();

                }});

            }
        });

        modalLogin123Bonus = builder.create();
        modalLogin123Bonus.show();
        menuModal.dismiss();

    }

    /**
     * Opens the discount menu, reusing the login header layout with a new label. Its buttons open
     * the rescue statement, voucher validation and consumer registration, and the back button
     * dismisses it through modalCupomDesconto.
     */
    private void AbrirMenuCupomDesconto(){

        AlertDialog.Builder builder = new AlertDialog.Builder(PrincipalActivity.this);
        View layoutHeader = LayoutInflater.from(PrincipalActivity.this).inflate(R.layout.model_header_login_123_bonus, null);
        builder.setCustomTitle(layoutHeader);
        TextView txvLabelHeader = (TextView) layoutHeader.findViewById(R.id.txvLabelHeader);
        txvLabelHeader.setText("Menu WincashBr");

        View layout = LayoutInflater.from(PrincipalActivity.this).inflate(R.layout.model_menu_cupom_desconto, null);
        builder.setView(layout);

        Button btnVoltarMenuCupomDesconto = (Button) layout.findViewById(R.id.btnVoltarMenuCupomDesconto);
        Button btnCadastrarConsumidor = (Button) layout.findViewById(R.id.btnCadastrarConsumidor);
        Button btnIdentificarConsumidor = (Button) layout.findViewById(R.id.btnIdentificarConsumidor);
        Button btnValidarVouncher = (Button) layout.findViewById(R.id.btnValidarVouncher);
        Button btnExtratoResgates = (Button) layout.findViewById(R.id.btnExtratoResgates);

        btnExtratoResgates.setOnClickListener(new View.OnClickListener() { @Override public void onClick(View view) { startActivity(new Intent(PrincipalActivity.this, ExtratoResgateActivity.class));  } });
        // The identify button is hidden, so AbrirModalIdentificarConsumidor is not reached from
        // this menu, even though its listener is set below.
        btnIdentificarConsumidor.setVisibility(View.GONE);

        btnValidarVouncher.setOnClickListener(new View.OnClickListener() { @Override public void onClick(View view) { AbrirModalValidarVouncher(); } });

        btnVoltarMenuCupomDesconto.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                modalCupomDesconto.dismiss();
            }
        });

        btnCadastrarConsumidor.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                AbrirModalCadastrarConsumidor();

            }
        });

        btnIdentificarConsumidor.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                AbrirModalIdentificarConsumidor();
            }
        });

        modalCupomDesconto = builder.create();
        modalCupomDesconto.show();
    }

    /**
     * Each opening inflates a new layout and rebinds the shared voucher fields (btnCancelar,
     * txtCodVouncher, containerVouncher and the prize views) to it. The QR callback and the
     * validate and rescue calls therefore act on the dialog opened last.
     */
    private void AbrirModalValidarVouncher() {

        AlertDialog.Builder builder = new AlertDialog.Builder(PrincipalActivity.this);
        View layoutHeader = LayoutInflater.from(PrincipalActivity.this).inflate(R.layout.model_header_login_123_bonus, null);
        builder.setCustomTitle(layoutHeader);
        TextView txvLabelHeader = (TextView) layoutHeader.findViewById(R.id.txvLabelHeader);
        ImageView imgLogin123Bonus = (ImageView) layoutHeader.findViewById(R.id.imgLogin123Bonus);
        imgLogin123Bonus.setImageResource(R.drawable.ic_icon_bico);
        txvLabelHeader.setText("Resgatar Cupom");

        Locale locale = new Locale("pt", "BR");

        View layout = LayoutInflater.from(PrincipalActivity.this).inflate(R.layout.model_validar_vouncher, null);
        btnCancelar = (Button) layout.findViewById(R.id.btnCancelar);
        btnQrCode = (ImageButton) layout.findViewById(R.id.btnQrCode);
        btnValidarVouncher = (Button) layout.findViewById(R.id.btnValidarVouncher);
        txtCodVouncher = (EditText) layout.findViewById(R.id.txtCodVouncher);
        txvDescPremio = (TextView) layout.findViewById(R.id.txvDescPremio);
        txvValorPremio = (TextView) layout.findViewById(R.id.txvValorPremio);
        txvValidadePremio = (TextView) layout.findViewById(R.id.txvValidadePremio);
        imagePremio = (ImageView) layout.findViewById(R.id.imagePremio);

        containerVouncher = (LinearLayout) layout.findViewById(R.id.containerVouncher);
        // The prize panel stays hidden until a validation succeeds.
        containerVouncher.setVisibility(View.GONE);

        btnQrCode.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                try {
                    ScanOptions options = new ScanOptions();
                    options.setOrientationLocked(true);
                    options.setBeepEnabled(true);
                    options.setDesiredBarcodeFormats(ScanOptions.QR_CODE);
                    options.setPrompt("Posicione seu QrCode na linha vermelha");
                    barcodeLauncher.launch(options);
                } catch (Exception ex) {
                    Util.Mensagem(PrincipalActivity.this, "Ler QrCode", ex.getMessage(), TIPO_MENSAGEM.ERROR, null);
                }
            }
        });

        btnCancelar.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                modalValidarVouncher.dismiss();
            }
        });


        btnValidarVouncher.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // The button's text acts as the dialog's state. "Validar" validates the typed
                // code, and any other text asks for confirmation and rescues.
                // ValidarVouncherExecute switches the text to "Resgatar" on success, so editing
                // the code afterwards rescues the new text without validating it.
                if ("Validar".equals(btnValidarVouncher.getText().toString().trim())) {
                    ValidarVouncherExecute(txtCodVouncher.getText().toString());
                } else {
                    Util.Confirm(PrincipalActivity.this, "Aten\u00e7\u00e3o", "Confirma o resgate do cupom de desconto?", new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialogInterface, int i) {
                            ResgatarVouncherExecute(txtCodVouncher.getText().toString());
                        }
                    });
                }
            }
        });

        builder.setView(layout);
        modalValidarVouncher = builder.create();
        modalValidarVouncher.show();


    }

    /**
     * Redeems the voucher on the discount service, prints a receipt from premio, then closes the
     * dialog.
     */
    private void ResgatarVouncherExecute(String vouncher){

        // unidades_id is sent as an empty string when Repositorio holds no positive unit id, for
        // example when the nozzle list reply lacked "unidade_id".
        String unidadeId = "";
        if(repositorio.getUnidadeId() > 0){
            unidadeId = String.valueOf(repositorio.getUnidadeId());
        }

        // Both buttons stop responding and the label reads "Aguarde" while the request runs. The
        // callback restores them and sets the label back to "Resgatar" whatever the outcome.
        btnCancelar.setClickable(false);
        btnValidarVouncher.setClickable(false);
        btnValidarVouncher.setText("Aguarde");

        String baseURL = ((Repositorio) getApplication()).getBaseUrlApi();
        baseURL += "/Vouncher/Rescue/json";

        Ion.with(this).load(baseURL)
                .addHeader("authorization", config.getToken123Bonus())
                .addQuery("vouncher", vouncher)
                .addQuery("unidades_id", unidadeId)
                .asJsonObject().setCallback(new FutureCallback<JsonObject>() { @Override public void onCompleted(Exception e, JsonObject result) {

                    btnCancelar.setClickable(true);
                    btnValidarVouncher.setClickable(true);
                    btnValidarVouncher.setText("Resgatar");

                    if (e != null) {new ToastMessage(PrincipalActivity.this, "Falha ao resgatar cupom", "Aten\u00e7\u00e3o", Toast.LENGTH_SHORT, getResources().getDrawable(R.drawable.ic_danger)).show(); return;}
                    if ("1".equals(result.get("error").getAsString())) {new ToastMessage(PrincipalActivity.this, "Falha ao resgatar cupom " + result.get("msg").getAsString(), "Aten\u00e7\u00e3o", Toast.LENGTH_SHORT, getResources().getDrawable(R.drawable.ic_danger)).show(); return;}

                    // Printing runs before the success toast and before the dialog closes. It uses
                    // premio from the earlier validation and reads the code again from
                    // txtCodVouncher.
                    imprimirResgate();

                    new ToastMessage(PrincipalActivity.this, "Cupom Resgatado com sucesso ", "Aten\u00e7\u00e3o", Toast.LENGTH_SHORT, getResources().getDrawable(R.drawable.ic_information)).show();
                    modalValidarVouncher.dismiss();

        }});
    }

    /**
     * Prints the rescue receipt on the printer selected by Config.getModeloGpos(). Each model has
     * its own block with its own formatting calls, and since each block tests for a different
     * value, at most one runs.
     */
    private void imprimirResgate() {

        if(config.getModeloGpos() == Modelo_GPOS.TECTOY)
        {
            try {
                // TecToy text is wrapped in Util control strings that are switched on before each
                // segment and off after it, so each call leaves the printer in plain mode.
                repositorio.getTecToy().imprimir(Util.TECTOY_STR_LIGA_EXTRA + Util.TECTOY_STR_LIGA_NEGRITO + Util.TECTOY_STR_LIGA_CENTRO +"WinCashBr\n" + Util.TECTOY_STR_DESLIGA_CENTRO + Util.TECTOY_STR_DESLIGA_NEGRITO + Util.TECTOY_STR_DESLIGA_EXTRA);
                repositorio.getTecToy().imprimir(Util.TECTOY_STR_LIGA_NEGRITO + Util.TECTOY_STR_LIGA_CENTRO + "Comprovante de Resgate\n" + Util.TECTOY_STR_DESLIGA_CENTRO + Util.TECTOY_STR_DESLIGA_NEGRITO);
                // Only the first five characters of the time text are printed. On all three
                // models, consumer names are cut to 32 characters by Elipsize and stripped of
                // accents before printing.
                repositorio.getTecToy().imprimir("Data: " + Util.DateToStr(new Date()) + "           " + Util.TimeToStr(new Date()).substring(0, 5) + "\n");
                repositorio.getTecToy().imprimir("--------------------------------\n");
                repositorio.getTecToy().imprimir("Consumidor: " + Util.removerAcentos(Util.Elipsize(premio.getNomeConsumidor(), 32)) + "\n\n");
                repositorio.getTecToy().imprimir(Util.TECTOY_STR_LIGA_NEGRITO + "Vouncher: " + txtCodVouncher.getText().toString() + Util.TECTOY_STR_DESLIGA_NEGRITO + "\n\n");
                repositorio.getTecToy().imprimir("Premio: " + Util.removerAcentos(premio.getDescPremio()) + "\n");
                repositorio.getTecToy().imprimir("\n");
                repositorio.getTecToy().imprimir(Util.TECTOY_STR_LIGA_EXTRA + Util.TECTOY_STR_LIGA_NEGRITO + "Valor: R$ " + Util.FormatFloat(premio.getValor()) + Util.TECTOY_STR_DESLIGA_NEGRITO + Util.TECTOY_STR_DESLIGA_EXTRA + "\n\n\n\n");

                repositorio.getTecToy().imprimir("   ");
            } catch (Exception ex) {Log.e("__LOG__", ex.getMessage());}
        }

        if (config.getModeloGpos() == Modelo_GPOS.ALVONIA_GPOS_700) {
            try {

                // The GPOS 700 printer is used only when its Status() text is "OK". Otherwise
                // nothing prints and no message is shown, and a GediException from the driver is
                // ignored.
                String statusPrinter = String.valueOf(serviceGPos700.getPrinter().Status());
                if ("OK".equals(statusPrinter)) {
                    tPRNTR.DrawString(PrincipalActivity.this, serviceGPos700.getPrinter(), "CENTER", 10, 10, "NORMAL", true, false, false, 18, "WinCashBr\n");
                    tPRNTR.DrawString(PrincipalActivity.this, serviceGPos700.getPrinter(), "CENTER", 10, 10, "NORMAL", false, false, false, 14, "Comprovante de Resgate\n");

                    tPRNTR.DrawString(PrincipalActivity.this, serviceGPos700.getPrinter(), "LEFT", 10, 10, "NORMAL", false, false, false, 14, "Data: " + Util.DateToStr(new Date()) + "           " + Util.TimeToStr(new Date()).substring(0, 5) + "\n");
                    tPRNTR.DrawString(PrincipalActivity.this, serviceGPos700.getPrinter(), "LEFT", 10, 10, "NORMAL", false, false, false, 14, "--------------------------------\n");
                    tPRNTR.DrawString(PrincipalActivity.this, serviceGPos700.getPrinter(), "LEFT", 10, 10, "NORMAL", false, false, false, 14, "Consumidor: " + Util.removerAcentos(Util.Elipsize(premio.getNomeConsumidor(), 32)) + "\n\n");
                    tPRNTR.DrawString(PrincipalActivity.this, serviceGPos700.getPrinter(), "LEFT", 10, 10, "NORMAL", false, false, false, 14, "Vouncher: " + txtCodVouncher.getText().toString() + "\n\n");
                    tPRNTR.DrawString(PrincipalActivity.this, serviceGPos700.getPrinter(), "LEFT", 10, 10, "NORMAL", false, false, false, 14, "Premio: " + Util.removerAcentos(premio.getDescPremio()) + "\n");
                    tPRNTR.DrawString(PrincipalActivity.this, serviceGPos700.getPrinter(), "LEFT", 10, 10, "NORMAL", false, false, false, 14, "\n");
                    tPRNTR.DrawString(PrincipalActivity.this, serviceGPos700.getPrinter(), "LEFT", 10, 10, "NORMAL", true, false, false, 20, "Valor: R$ " + Util.FormatFloat(premio.getValor()) + "    ");
                    // These line feeds advance the paper after the value line.
                    tPRNTR.DrawString(PrincipalActivity.this, serviceGPos700.getPrinter(), "LEFT", 10, 10, "NORMAL", false, false, false, 14, "\n ");
                    tPRNTR.DrawString(PrincipalActivity.this, serviceGPos700.getPrinter(), "LEFT", 10, 10, "NORMAL", false, false, false, 14, "\n ");
                    tPRNTR.DrawString(PrincipalActivity.this, serviceGPos700.getPrinter(), "LEFT", 10, 10, "NORMAL", false, false, false, 14, "\n ");
                    tPRNTR.DrawString(PrincipalActivity.this, serviceGPos700.getPrinter(), "LEFT", 10, 10, "NORMAL", false, false, false, 14, "\n ");
                    tPRNTR.DrawString(PrincipalActivity.this, serviceGPos700.getPrinter(), "LEFT", 10, 10, "NORMAL", false, false, false, 14, "\n ");
                }
            } catch (GediException ignored) { }
        }

        if (config.getModeloGpos() == Modelo_GPOS.ALVONIA_GPOS_800) {
            try{

                // For the GPOS 800, font choices are written into the service's Bundle and passed
                // to the printer by each setFont call. setAlignStyle switches between the header
                // setting (2) and the body setting (1).
                alvoniaService.IniciarImpressao();
                alvoniaService.getBundle().putString("font", "Typeface.DEFAULT");
                alvoniaService.getBundle().putInt("size", 34);
                alvoniaService.getBundle().putInt("format", 1);
                alvoniaService.getmPrinter().setFont(alvoniaService.getBundle());
                alvoniaService.getmPrinter().setAlignStyle(2);

                alvoniaService.getmPrinter().printStr("WinCashBr\n");
                alvoniaService.getmPrinter().printStr("Comprovante de Resgate\n\n");

                alvoniaService.getBundle().putInt("size", 22);
                alvoniaService.getmPrinter().setAlignStyle(1);
                alvoniaService.getBundle().putInt("format", 0); alvoniaService.getmPrinter().setFont(alvoniaService.getBundle());
                alvoniaService.getmPrinter().printStr("Data: " + Util.DateToStr(new Date()) + "           " + Util.TimeToStr(new Date()).substring(0, 5) + "\n");
                alvoniaService.getmPrinter().printStr("--------------------------------\n");
                alvoniaService.getmPrinter().printStr("Consumidor: " + Util.removerAcentos(Util.Elipsize(premio.getNomeConsumidor(), 32)) + "\n\n");
                alvoniaService.getBundle().putInt("format", 1); alvoniaService.getmPrinter().setFont(alvoniaService.getBundle());
                alvoniaService.getmPrinter().printStr("Vouncher: " + txtCodVouncher.getText().toString() + "\n\n");
                alvoniaService.getBundle().putInt("format", 0); alvoniaService.getmPrinter().setFont(alvoniaService.getBundle());
                alvoniaService.getBundle().putInt("size", 28);
                alvoniaService.getBundle().putInt("format", 1); alvoniaService.getmPrinter().printStr("Premio: " + Util.removerAcentos(premio.getDescPremio()) + "\n");
                alvoniaService.getmPrinter().printStr("\n");
                alvoniaService.getmPrinter().setFont(alvoniaService.getBundle());
                alvoniaService.getmPrinter().printStr("Valor: R$ " + Util.FormatFloat(premio.getValor()));
                alvoniaService.getmPrinter().printStr("\n");
                alvoniaService.getmPrinter().printStr("\n");
                alvoniaService.getmPrinter().printStr("\n");
                alvoniaService.getmPrinter().printStr("\n");
                alvoniaService.getmPrinter().printStr("\n");
                // print() is called once, after all lines have been passed with printStr. Any
                // exception is logged instead of shown.
                alvoniaService.getmPrinter().print();
            }catch (Exception ex){Log.e("__LOG__", ex.getMessage());}
        }
    }

    /**
     * Checks a voucher code with the discount service. On success it fills premio and the prize
     * panel and turns the dialog button into the rescue action.
     */
    private void ValidarVouncherExecute(String vouncher) {

        btnCancelar.setClickable(false);
        btnValidarVouncher.setClickable(false);
        btnValidarVouncher.setText("Aguarde");

        String baseURL = ((Repositorio) getApplication()).getBaseUrlApi();
        baseURL += "/Vouncher/Validate/json?vouncher=" + vouncher;

        Ion.with(this).load(baseURL).addHeader("authorization", config.getToken123Bonus()).asJsonObject().setCallback(new FutureCallback<JsonObject>() { @Override public void onCompleted(Exception e, JsonObject result) {

            btnCancelar.setClickable(true);
            btnValidarVouncher.setClickable(true);
            btnValidarVouncher.setText("Validar");

            if(e != null){new ToastMessage(PrincipalActivity.this, "Falha ao validar cupom", "Aten\u00e7\u00e3o", Toast.LENGTH_SHORT, getResources().getDrawable(R.drawable.ic_danger)).show(); return;}
            // A reply with "error" set to "1" shows the server message. The label has already been
            // reset to "Validar", so the code can be corrected and checked again.
            if("1".equals(result.get("error").getAsString())){new ToastMessage(PrincipalActivity.this, "Falha ao validar cupom " + result.get("msg").getAsString(), "Aten\u00e7\u00e3o", Toast.LENGTH_SHORT, getResources().getDrawable(R.drawable.ic_danger)).show(); return;}

            try {

                // A missing or unreadable prize field is caught by the empty catch below. The
                // panel then stays hidden and the button stays on "Validar".
                premio = new Premio();
                premio.setDescPremio(result.get("desc_premio").getAsString());
                premio.setValor(result.get("valor").getAsDouble());
                premio.setNomeConsumidor(result.get("nome_consumidor").getAsString());
                premio.setUrlImagem(result.get("url_premio").getAsString());
                premio.setValidade(Util.ConverteDate(result.get("data_validade").getAsString()));

                // The value is formatted by Util.FormatFloat, and the date goes through
                // ConverteDate and then DateToStr. The image URL is handed to Glide, which loads
                // it into imagePremio asynchronously.
                txvValorPremio.setText("Valor: R$ " + Util.FormatFloat(result.get("valor").getAsFloat()));
                txvDescPremio.setText(result.get("desc_premio").getAsString());
                txvValidadePremio.setText("Validade: " + Util.DateToStr(Util.ConverteDate(result.get("data_validade").getAsString())));

                Glide.with(PrincipalActivity.this).load(result.get("url_premio").getAsString()).into(imagePremio);

                // From here on, the button's text makes the next click perform the rescue.
                btnValidarVouncher.setText("Resgatar");
                containerVouncher.setVisibility(View.VISIBLE);
                btnValidarVouncher.setId(1);
            } catch (Exception ex) { }
        }});
    }

    private void AbrirModalResgatarCupom() { }

    /**
     * Opens the fueling dialog on the consumer layout. Phone and name are hidden, leaving the
     * document field, the fill-tank check box and an "Abastecer" button that runs
     * IniciarAbastecimento.
     */
    private void AbrirModalIdentificarConsumidor(){

        AlertDialog.Builder builder = new AlertDialog.Builder(PrincipalActivity.this);
        View layoutHeader = LayoutInflater.from(PrincipalActivity.this).inflate(R.layout.model_header_login_123_bonus, null);
        builder.setCustomTitle(layoutHeader);
        TextView txvLabelHeader = (TextView) layoutHeader.findViewById(R.id.txvLabelHeader);
        ImageView imgLogin123Bonus = (ImageView) layoutHeader.findViewById(R.id.imgLogin123Bonus);
        imgLogin123Bonus.setImageResource(R.drawable.ic_icon_bico);
        txvLabelHeader.setText("Abastecimento");

        View layout = LayoutInflater.from(PrincipalActivity.this).inflate(R.layout.model_cupom_desconto, null);
        builder.setView(layout);

        btnCancelaCupomDesconto = (Button) layout.findViewById(R.id.btnCancelaCupomDesconto);
        btnEnviaCupomDesconto = (Button) layout.findViewById(R.id.btnEnviaCupomDesconto);
        EditText txtCelular = (EditText) layout.findViewById(R.id.txtCelular);
        txtCpfCnpj = (EditText) layout.findViewById(R.id.txtCpfCnpj);
        EditText txtNomeConsumidor = (EditText) layout.findViewById(R.id.txtNomeConsumidor);
        checkEncherTanque = (CheckBox) layout.findViewById(R.id.checkEncherTanque);

        txtNomeConsumidor.setVisibility(View.GONE);

        ColorStateList corCheckBox = ContextCompat.getColorStateList(PrincipalActivity.this, R.color.amarelo);
        CompoundButtonCompat.setButtonTintList(checkEncherTanque, corCheckBox);

        TextInputLayout txtInputLayoutCelular = (TextInputLayout) layout.findViewById(R.id.txtInputLayoutCelular);
        TextInputLayout txtInputLayoutConsumidor = (TextInputLayout) layout.findViewById(R.id.txtInputLayoutConsumidor);
        txtInputLayoutCelular.setVisibility(View.GONE);
        txtInputLayoutConsumidor.setVisibility(View.GONE);

        btnEnviaCupomDesconto.setText("Abastecer");

        // Fill-tank mode clears and locks both the value and liters fields, with TYPE_NULL input
        // and a grey background. Unchecking restores decimal number input and the normal
        // background, but not the cleared text.
        checkEncherTanque.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                if(checkEncherTanque.isChecked()){

                    txtValor.setClickable(false);
                    txtValor.setBackgroundColor(Color.LTGRAY);
                    txtValor.setInputType(InputType.TYPE_NULL);
                    txtValor.setText("");

                    txtLitros.setClickable(false);
                    txtLitros.setInputType(InputType.TYPE_NULL);
                    txtLitros.setBackgroundColor(Color.LTGRAY);
                    txtLitros.setText("");


                }else{
                    txtValor.setClickable(true);
                    txtValor.setBackgroundColor(getResources().getColor(R.color.light_gray));
                    txtValor.setInputType(InputType.TYPE_CLASS_NUMBER | InputType.TYPE_NUMBER_FLAG_DECIMAL);

                    txtLitros.setClickable(true);
                    txtLitros.setInputType(InputType.TYPE_CLASS_NUMBER | InputType.TYPE_NUMBER_FLAG_DECIMAL);
                    txtLitros.setBackgroundColor(getResources().getColor(R.color.light_gray));
                }
            }
        });

        btnCancelaCupomDesconto.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
               modalIdentificarConsumidor.dismiss();
            }
        });

        btnEnviaCupomDesconto.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                IniciarAbastecimento();
            }
        });

        modalIdentificarConsumidor = builder.create();
        modalIdentificarConsumidor.show();

    }

    /**
     * Opens the consumer registration dialog. It puts live masks on the birth date and phone
     * fields and feeds the attendant spinner from Repositorio, and the button passes the raw field
     * texts to CadastrarConsumidor.
     */
    private void AbrirModalCadastrarConsumidor(){

        AlertDialog.Builder builder = new AlertDialog.Builder(PrincipalActivity.this);
        View layoutHeader = LayoutInflater.from(PrincipalActivity.this).inflate(R.layout.model_header_login_123_bonus, null);
        builder.setCustomTitle(layoutHeader);
        TextView txvLabelHeader = (TextView) layoutHeader.findViewById(R.id.txvLabelHeader);
        ImageView imgLogin123Bonus = (ImageView) layoutHeader.findViewById(R.id.imgLogin123Bonus);
        imgLogin123Bonus.setImageResource(R.drawable.ic_person);
        txvLabelHeader.setText("Cadastrar consumidor");

        View layout = LayoutInflater.from(PrincipalActivity.this).inflate(R.layout.model_cupom_desconto, null);
        builder.setView(layout);

        // This dialog uses its own cancel and save button ids, but stores them in the same fields
        // as the fueling dialog. CadastrarConsumidor enables and disables them through those
        // fields.
        btnCancelaCupomDesconto = (Button) layout.findViewById(R.id.btnCancelaConsumidor);
        btnEnviaCupomDesconto = (Button) layout.findViewById(R.id.btnSalvarConsumidor);
        EditText txtCelular = (EditText) layout.findViewById(R.id.txtCelular);
        EditText txtDataNascimento = (EditText) layout.findViewById(R.id.txtDataNascimento);
        spCodAtendente = (Spinner) layout.findViewById(R.id.spCodAtendente);
        txtCpfCnpj = (EditText) layout.findViewById(R.id.txtCpfCnpj);
        EditText txtNomeConsumidor = (EditText) layout.findViewById(R.id.txtNomeConsumidor);
        checkEncherTanque = (CheckBox) layout.findViewById(R.id.checkEncherTanque);

        // Insere as barras da data de nascimento durante a digitação
        txtDataNascimento.addTextChangedListener(new TextWatcher() {
            // beforeLength is captured before each edit. The slash is added only when the trimmed
            // length grows exactly from 1 to 2 or from 4 to 5, so deleting characters never
            // inserts one.
            private int beforeLength, newLength;
            @Override
            public void beforeTextChanged(CharSequence charSequence, int i, int i1, int i2) { beforeLength = charSequence.toString().trim().length(); }
            @Override
            public void onTextChanged(CharSequence charSequence, int i, int i1, int i2) { }
            @Override
            public void afterTextChanged(Editable editable) {
                newLength = editable.toString().trim().length();
                // For example, typing 1 then 2 goes from length 1 to 2 and becomes "12/". Typing 0
                // then 5 goes from 4 to 5 and becomes "12/05/". The setText here fires the watcher
                // again, but that pass sees 2 to 3 or 5 to 6 and changes nothing.
                if(beforeLength == 1 && newLength == 2 || beforeLength == 4 && newLength == 5) {
                    txtDataNascimento.setText(txtDataNascimento.getText().toString() + "/");
                    txtDataNascimento.setSelection(txtDataNascimento.getText().length());
                }
            }
        });

        // Aplica a máscara (DD)NNNNN-NNNN ao celular durante a digitação
        txtCelular.addTextChangedListener(new TextWatcher() {
            // Same length-based scheme as the date mask, with three trigger points: the opening
            // parenthesis, the closing parenthesis and the hyphen.
            private int beforeLength, newLength;
            @Override
            public void beforeTextChanged(CharSequence charSequence, int i, int i1, int i2) { beforeLength = charSequence.toString().trim().length();  }
            @Override
            public void onTextChanged(CharSequence charSequence, int i, int i1, int i2) { }
            @Override
            public void afterTextChanged(Editable editable) {
                newLength = editable.toString().trim().length();
                // For example, typing 1 gives "(1", and the next 1 reaches length 3 and gives
                // "(11)". Digits 9876 bring the length to 8, and typing 5 gives "(11)98765-",
                // after which four more digits complete the number. Each setText re-enters the
                // watcher with lengths that match none of the three tests.
                if(beforeLength == 0 && newLength == 1) { txtCelular.setText("(" + txtCelular.getText().toString()); txtCelular.setSelection(txtCelular.getText().length()); }
                if(beforeLength == 2 && newLength == 3) { txtCelular.setText(txtCelular.getText().toString() + ")"); txtCelular.setSelection(txtCelular.getText().length()); }
                if(beforeLength == 8 && newLength == 9) { txtCelular.setText(txtCelular.getText().toString() + "-"); txtCelular.setSelection(txtCelular.getText().length()); }
            }
        });

        ColorStateList corCheckBox = ContextCompat.getColorStateList(PrincipalActivity.this, R.color.amarelo);
        CompoundButtonCompat.setButtonTintList(checkEncherTanque, corCheckBox);

        // The spinner gets an adapter only when Repositorio already holds attendants, which
        // BuscarDadosBicos fills from the server reply.
        if(repositorio.getFrentistas() != null){
            FrentistaAdapter frentistaAdapter = new FrentistaAdapter(this, repositorio.getFrentistas());
            spCodAtendente.setAdapter(frentistaAdapter);
        }

        // Spinner positions match Repositorio's attendant list one to one, including the
        // placeholder at index 0. The selected position therefore indexes that list directly.
        spCodAtendente.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
            @Override
            public void onItemSelected(AdapterView<?> adapterView, View view, int i, long l) {
                identified = repositorio.getFrentistas().get(i).getCartaoCompanytec();
            }
            @Override
            public void onNothingSelected(AdapterView<?> adapterView) { }
        });

        TextInputLayout txtInputLayoutCelular = (TextInputLayout) layout.findViewById(R.id.txtInputLayoutCelular);
        TextInputLayout txtInputLayoutConsumidor = (TextInputLayout) layout.findViewById(R.id.txtInputLayoutConsumidor);

        btnEnviaCupomDesconto.setText("Cadastrar");

        btnCancelaCupomDesconto.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                modalCadastrarConsumidor.dismiss();
            }
        });

        btnEnviaCupomDesconto.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                CadastrarConsumidor(txtCpfCnpj.getText().toString(),txtCelular.getText().toString(), txtNomeConsumidor.getText().toString(), txtDataNascimento.getText().toString(), String.valueOf(identified));
            }
        });

        modalCadastrarConsumidor = builder.create();
        modalCadastrarConsumidor.show();

    }

    /**
     * Validates the registration fields in a fixed order and stops at the first failure with a
     * message. Only after every check passes does it lock the buttons and post the consumer to the
     * discount service.
     */
    private void CadastrarConsumidor(String documento, String celular, String nomeConsumidor, String dtAniversario, String codAtendente) {

        // Names shorter than 12 characters after trimming are rejected, so a 9-character name
        // fails here before any other field is checked.
        if("".equals(nomeConsumidor) || nomeConsumidor.trim().length() < 12){Util.Mensagem(PrincipalActivity.this, "Aten\u00e7\u00e3o", "O nome do consumidor dever\u00e1 ter no m\u00ednimo 12 caracteres", TIPO_MENSAGEM.ERROR, null); return; }
        // The date must split into at least three parts on "/". The conversion below reads ar[0]
        // to ar[2].
        if("".equals(dtAniversario.trim()) || dtAniversario.split("/").length < 3){Util.Mensagem(PrincipalActivity.this, "Aten\u00e7\u00e3o", "Favor informar a data de nascimento do consumidor", TIPO_MENSAGEM.ERROR, null); return; }
        if("".equals(documento.trim())){Util.Mensagem(PrincipalActivity.this, "Aten\u00e7\u00e3o", "Favor informar o documento do consumidor", TIPO_MENSAGEM.ERROR, null); return; }
        if("".equals(celular.trim())){Util.Mensagem(PrincipalActivity.this, "Aten\u00e7\u00e3o", "Favor informar o celular do consumidor", TIPO_MENSAGEM.ERROR, null); return; }
        // The attendant code arrives through String.valueOf, so a selection that was never set
        // shows up as the text "null". Blank text and "0" are rejected too.
        if(codAtendente == null || codAtendente == "null" || "".equals(codAtendente.trim()) || "0".equals(codAtendente.trim())){Util.Mensagem(PrincipalActivity.this, "Aten\u00e7\u00e3o", "C\u00f3digo do atendente n\u00e3o informado", TIPO_MENSAGEM.ERROR, null); return; }

        btnEnviaCupomDesconto.setClickable(false);
        btnCancelaCupomDesconto.setClickable(false);
        btnEnviaCupomDesconto.setText("Aguarde..");

        // For example, "12/05/1990" becomes "1990-05-12". The checks above already rule out an
        // empty date, so dt is filled here.
        String dt = "";

        // Converte DD/MM/AAAA para AAAA-MM-DD
        if(dtAniversario != null && !"".equals(dtAniversario)){ String[] ar = dtAniversario.split("/"); dt = ar[2] + "-" + ar[1] + "-" + ar[0]; }

        // Sent as form fields with a 5-second timeout. The token goes in a "token" header here,
        // while the voucher and update calls send it as "authorization".
        Ion.with(PrincipalActivity.this).load(((Repositorio)getApplication()).getBaseUrlApi() + "/Consumer/create/json")
                .setTimeout(5000)
                .addHeader("token", config.getToken123Bonus())
                .setBodyParameter("doc", documento)
                .setBodyParameter("name", nomeConsumidor)
                .setBodyParameter("phone", celular)
                .setBodyParameter("unidade_id", String.valueOf(repositorio.getUnidadeId()))
                .setBodyParameter("birthday", dt)
                .setBodyParameter("identified", codAtendente)
                .asJsonObject().setCallback(new FutureCallback<JsonObject>() { @Override public void onCompleted(Exception e, JsonObject result) {

                    btnEnviaCupomDesconto.setText("Cadastrar");

                    if(e != null){btnEnviaCupomDesconto.setClickable(true); btnCancelaCupomDesconto.setClickable(true); btnEnviaCupomDesconto.setText("Cadastrar"); Util.Mensagem(PrincipalActivity.this, "Aten\u00e7\u00e3o", e.getMessage(), TIPO_MENSAGEM.ERROR, null); return; }
                    if(result == null){btnEnviaCupomDesconto.setClickable(true); btnCancelaCupomDesconto.setClickable(true); btnEnviaCupomDesconto.setText("Cadastrar");Util.Mensagem(PrincipalActivity.this, "Aten\u00e7\u00e3o", "Nenhuma resposta do servidor, tente novamente", TIPO_MENSAGEM.ERROR, null); return; }
                    // A reply without an "error" field is treated as a failure and shown in full
                    // through result.toString(). Every failure branch re-enables both buttons so
                    // the form can be sent again.
                    if(result.get("error") == null || result.get("error").isJsonNull()) {btnEnviaCupomDesconto.setClickable(true); btnCancelaCupomDesconto.setClickable(true);btnEnviaCupomDesconto.setText("Cadastrar");Util.Mensagem(PrincipalActivity.this, "Aten\u00e7\u00e3o", "Falha na resposta do servidor, tente novamente " + result.toString(), TIPO_MENSAGEM.ERROR, null); return; }
                    if("1".equals(result.get("error").getAsString())){btnEnviaCupomDesconto.setClickable(true); btnCancelaCupomDesconto.setClickable(true); btnEnviaCupomDesconto.setText("Cadastrar"); Util.Mensagem(PrincipalActivity.this, "Aten\u00e7\u00e3o", result.get("msg").getAsString(), TIPO_MENSAGEM.ERROR, null); return ;}

                    modalCadastrarConsumidor.dismiss();
                    Util.Mensagem(PrincipalActivity.this, "Aten\u00e7\u00e3o", "Consumidor cadastrado com sucesso.", TIPO_MENSAGEM.INFORMATION, null);

        }});
    }

    /**
     * Reads the fueling form, resolves the nozzle's product and price, and stores the requested
     * amount. It then asks the discount service for this consumer's discount before presetting the
     * pump.
     */
    private void IniciarAbastecimento(){

        String doc = txtCpfCnpj.getText().toString();
        xBico = txtBico.getText().toString();
        String valorEmLitros = txtLitros.getText().toString();
        String valorEmDinheiro = txtValor.getText().toString();
        boolean encherTanque = checkEncherTanque.isChecked();
        int codProd = 0;

        vDesc = 0;

        // At least one of value or liters must be filled. If both are empty, the method stops here
        // and only vDesc has been changed.
        if("".equals(valorEmDinheiro) && "".equals(valorEmLitros)){Util.Mensagem(PrincipalActivity.this, "Aten\u00e7\u00e3o", "Favor informar o valor do abastecimento em valor ou em litros", TIPO_MENSAGEM.ERROR, null); return; }

        // An empty nozzle field becomes "0". codProd stays 0 when no Bico in Repositorio has the
        // resulting code.
        if("".equals(xBico) || xBico == null){xBico = "0";}

        // Linear search over Repositorio's list without a break, so with duplicate codes the last
        // match sets codProd and the price.
        for(Bico bico : repositorio.getBicosList()){
            if(bico.getCodigo() == new Integer(xBico)){
                codProd = bico.getCodProd();
                vPrecoCombustivel = bico.getPreco();
            }
        }

        // Liters take priority: with "10" liters and "50" money, only vLitros is set, to 10 after
        // Util.Arreondar. Commas become dots first, so "10,5" parses as 10.5.
        if(!"".equals(valorEmLitros)){
            String xVlLitros = valorEmLitros.replace(",", ".");
            vLitros = Util.Arreondar(new Double(xVlLitros));
        } else {

            String xVlDinheiro = valorEmDinheiro.replace(",", ".");
            vAbast = Util.Arreondar(new Double(xVlDinheiro));
        }

        // Posts the document and product code. The reply must carry "discount", "description" and
        // "name_consumer", which become vDesc, descProd and nomeConsumidor for the monitor dialog.
        Ion.with(this).load(((Repositorio)getApplication()).getBaseUrlApi() + "/Consumer/validateDiscount/json")
                .addHeader("token", config.getToken123Bonus())
                .setTimeout(5000)
                .setBodyParameter("doc", doc)
                .setBodyParameter("codProd", String.valueOf(codProd)).asJsonObject().setCallback(new FutureCallback<JsonObject>() { @Override public void onCompleted(Exception e, JsonObject result) {

                    if(e != null){btnEnviaCupomDesconto.setClickable(true); btnCancelaCupomDesconto.setClickable(true); btnEnviaCupomDesconto.setText("Cadastrar"); Util.Mensagem(PrincipalActivity.this, "Aten\u00e7\u00e3o", e.getMessage(), TIPO_MENSAGEM.ERROR, null); return; }
                    if(result == null){btnEnviaCupomDesconto.setClickable(true); btnCancelaCupomDesconto.setClickable(true); btnEnviaCupomDesconto.setText("Cadastrar");Util.Mensagem(PrincipalActivity.this, "Aten\u00e7\u00e3o", "Nenhuma resposta do servidor, tente novamente", TIPO_MENSAGEM.ERROR, null); return; }
                    if(result.get("error") == null || result.get("error").isJsonNull()) {btnEnviaCupomDesconto.setClickable(true); btnCancelaCupomDesconto.setClickable(true);Util.Mensagem(PrincipalActivity.this, "Aten\u00e7\u00e3o", "Falha na resposta do servidor, tente novamente", TIPO_MENSAGEM.ERROR, null); return; }
                    if("1".equals(result.get("error").getAsString())){btnEnviaCupomDesconto.setClickable(true); btnCancelaCupomDesconto.setClickable(true);Util.Mensagem(PrincipalActivity.this, "Aten\u00e7\u00e3o", result.get("msg").getAsString(), TIPO_MENSAGEM.ERROR, null); return ;}
                    if(result.get("discount") == null || result.get("discount").isJsonNull()) {btnEnviaCupomDesconto.setClickable(true); btnCancelaCupomDesconto.setClickable(true);Util.Mensagem(PrincipalActivity.this, "Aten\u00e7\u00e3o", "Falha ao buscar desconto de combust\u00edvel tente novamente", TIPO_MENSAGEM.ERROR, null); return; }

                    // The flow moves on to the pump preset only after every reply check above has
                    // passed.
                    vDesc = result.get("discount").getAsDouble();
                    descProd = result.get("description").getAsString();
                    nomeConsumidor = result.get("name_consumer").getAsString();

                    EnviarPresetBomba();


                }});

    }

    /**
     * Presets the pump through the local server with the nozzle, amount, liters and discount. On
     * an "Ok" reply it records ultReg and the eztech flag and opens the monitor dialog.
     */
    private void EnviarPresetBomba(){

        // Commas produced by FormatFloat become dots so each number stays one readable path
        // segment. For example, a discount formatted as "0,10" is sent as "0.10".
        String xvDesc = Util.FormatFloat(vDesc); xvDesc = xvDesc.replace(",", ".");
        String xvAbast = Util.FormatFloat(vAbast); xvAbast = xvAbast.replace(",", ".");
        String xvLitros = Util.FormatFloat(vLitros); xvLitros = xvLitros.replace(",", ".");
        // The path is PresetBico/{xBico}/{amount}/{liters}/{discount}, and both the amount and
        // liters segments are sent on every preset.
        Ion.with(PrincipalActivity.this).load(((Repositorio)getApplication()).getBaseUrl() + "PresetBico/" + xBico + "/" + xvAbast + "/" + xvLitros + "/" + xvDesc).asJsonObject().setCallback(new FutureCallback<JsonObject>() {
            @Override
            public void onCompleted(Exception e, JsonObject result) {

                try {
                    if (e != null) {
                        Util.Mensagem(PrincipalActivity.this, "Aten\u00e7\u00e3o", "Erro ao iniciar abastecimento tente novamente", TIPO_MENSAGEM.WARNING, null);
                        return;
                    }

                    // The reply wraps its data as result[0]. A missing structure throws and lands
                    // in the outer catch, which shows the exception text as a toast.
                    JsonObject retorno = result.get("result").getAsJsonArray().get(0).getAsJsonObject();

                    if (retorno.get("retorno") == null || "".equals(retorno.get("retorno").getAsString())) {
                        new ToastMessage(PrincipalActivity.this, "Nenhuma informa\u00e7\u00e3o retornada", "Erro Preset", Toast.LENGTH_SHORT, getResources().getDrawable(R.drawable.ic_warning)).show();
                        return;
                    }

                    // Only the exact text "Ok" counts as success. Any other text, including "OK",
                    // is treated as a failed preset.
                    if (!"Ok".equals(retorno.get("retorno").getAsString())) {
                        Util.Mensagem(PrincipalActivity.this, "Aten\u00e7\u00e3o", "Erro ao iniciar abastecimento tente novamente", TIPO_MENSAGEM.WARNING, null);
                        return;
                    }

                    // Both optional fields fall back without a message: ultReg to 0 and eztech to
                    // false, which selects polling mode.
                    try {
                        ultRegBico = retorno.get("ultReg").getAsInt();
                    } catch (Exception e2) {
                        ultRegBico = 0;
                    }

                    try {
                        isEztech = "S".equals(retorno.get("eztech").getAsString());
                    } catch (Exception ex) {
                        isEztech = false;
                    }

                    // The fueling dialog closes before the monitor opens.
                    modalIdentificarConsumidor.dismiss();
                    AbrirModalMonitoraAbastecimento();

                } catch (Exception ex) {
                    new ToastMessage(PrincipalActivity.this, ex.getMessage(), "Erro Preset", Toast.LENGTH_SHORT, getResources().getDrawable(R.drawable.ic_warning)).show();
                }
            }
        });

    }

    /**
     * Builds the monitor dialog and fills in the consumer, product and requested amount. It binds
     * the digit views used by the polling loop, then starts polling or capturing depending on
     * isEztech.
     */
    private void AbrirModalMonitoraAbastecimento(){

        AlertDialog.Builder builder = new AlertDialog.Builder(PrincipalActivity.this);
        View layoutHeader = LayoutInflater.from(PrincipalActivity.this).inflate(R.layout.model_header_login_123_bonus, null);
        builder.setCustomTitle(layoutHeader);
        // The dialog is not cancelable, so back presses and outside taps cannot close it.
        // CapturarAbastecimento dismisses it once a fueling is recorded.
        builder.setCancelable(false);
        TextView txvLabelHeader = (TextView) layoutHeader.findViewById(R.id.txvLabelHeader);
        ImageView imgLogin123Bonus = (ImageView) layoutHeader.findViewById(R.id.imgLogin123Bonus);
        imgLogin123Bonus.setImageResource(R.drawable.ic_person);

        View layout = LayoutInflater.from(PrincipalActivity.this).inflate(R.layout.model_monitora_abast, null);

        LinearLayout layoutMonitoraAbast = (LinearLayout) layout.findViewById(R.id.layoutMonitoraAbast);

        // For eztech the digit area is hidden, because that path skips
        // MonitorarBicoEmAbastecimento, which fills it.
        if(isEztech)
            layoutMonitoraAbast.setVisibility(View.GONE);


        txvNomeConsumidor = (TextView) layout.findViewById(R.id.txvNomeConsumidor);
        txvValAbast = (TextView) layout.findViewById(R.id.txvValAbast);
        txvDescProd = (TextView) layout.findViewById(R.id.txvDescProd);

        txvUnidMilharVal = (TextView) layout.findViewById(R.id.txvUnidMilharVal);
        txvCentVal = (TextView) layout.findViewById(R.id.txvCentVal);
        txvDezVal = (TextView) layout.findViewById(R.id.txvDezVal);
        txvUnidVal = (TextView) layout.findViewById(R.id.txvUnidVal);
        txvVirgulaVal2 = (TextView) layout.findViewById(R.id.txvVirgulaVal2);
        txvVirgulaVal1 = (TextView) layout.findViewById(R.id.txvVirgulaVal1);

        txvCentVol = (TextView) layout.findViewById(R.id.txvCentVol);
        txvDezVol = (TextView) layout.findViewById(R.id.txvDezVol);
        txvUnidVol = (TextView) layout.findViewById(R.id.txvUnidVol);
        txvVirgulaVol2 = (TextView) layout.findViewById(R.id.txvVirgulaVol2);
        txvVirgulaVol1 = (TextView) layout.findViewById(R.id.txvVirgulaVol1);
        txvMonitoraMessage = (TextView) layout.findViewById(R.id.txvMonitoraMessage);

        txvVirgulaPreco1 = (TextView) layout.findViewById(R.id.txvVirgulaPreco1);
        txvVirgulaPreco2 = (TextView) layout.findViewById(R.id.txvVirgulaPreco2);
        txvUnidPreco = (TextView) layout.findViewById(R.id.txvUnidPreco);
        txvDezPreco = (TextView) layout.findViewById(R.id.txvDezPreco);

        pgBarMonitoraAbast = (ProgressBar) layout.findViewById(R.id.pgBarMonitoraAbast);

        txvDescProd.setText("Combust\u00edvel: " + descProd);
        txvNomeConsumidor.setText(nomeConsumidor);
        // If both amounts are above zero, the liters text replaces the value text because it is
        // set second.
        if(vAbast > 0){txvValAbast.setText("Valor: R$ " + Util.FormatFloat(vAbast));}
        if(vLitros > 0){txvValAbast.setText(Util.FormatFloat(vLitros) + " Litros");}


        builder.setView(layout);

        imgLogin123Bonus.setImageResource(R.drawable.ic_icon_bico);
        txvLabelHeader.setText("Monitorar abastecimento");

        modalMonitoraAbast = builder.create();
        modalMonitoraAbast.show();

        txvMonitoraMessage.setText("Aguarde o fim do abastecimento");

        // Polling mode calls CapturarAbastecimento itself once the pump status is neither "A" nor
        // "P".
        if(!isEztech){
            MonitorarBicoEmAbastecimento();
        } else {
            CapturarAbastecimento();
        }

    }

    /**
     * Asks the local server, through SetPrecoRealBico, to restore the nozzle's regular price. Only
     * failures produce a message.
     */
    private void SetPrecoPadraoBico(String xBico){

        Ion.with(PrincipalActivity.this).load(((Repositorio)getApplication()).getBaseUrl() + "SetPrecoRealBico/" + xBico).asJsonObject().setCallback(new FutureCallback<JsonObject>() { @Override public void onCompleted(Exception e, JsonObject result) {

            if(e != null){Util.Mensagem(PrincipalActivity.this, "Abastecimento", "Falha ao alterar pre\u00e7o da bomba " + e.getMessage(), TIPO_MENSAGEM.INFORMATION, null); return;}

            // Reply data sits in result[0]. An "error" of "1" shows the server's "msg".
            JsonObject retorno = result.get("result").getAsJsonArray().get(0).getAsJsonObject();

            if(retorno == null || retorno.isJsonNull()){Util.Mensagem(PrincipalActivity.this, "Abastecimento", "Falha ao alterar pre\u00e7o da bomba", TIPO_MENSAGEM.INFORMATION, null); return; }
            if("1".equals(retorno.get("error").getAsString())){Util.Mensagem(PrincipalActivity.this, "Abastecimento", retorno.get("msg").getAsString(), TIPO_MENSAGEM.INFORMATION, null); return;}

        }});
    }

    /**
     * Loads nozzles, attendants and unit settings for this terminal from the local server and
     * rebuilds the list. Without a network connection it returns before starting the refresh
     * spinner.
     */
    private void BuscarDadosBicos(){

        if(!Util.VerificaConexao(PrincipalActivity.this)) return;

        Config c = ((Repositorio)getApplication()).getConfig();

        swipeBicos.setRefreshing(true);
        // 5-second timeout on ListBicos/{terminal}. Each failure branch below stops the spinner
        // before returning.
        Ion.with(PrincipalActivity.this).load(((Repositorio)getApplication()).getBaseUrl() + "ListBicos/" + String.valueOf(c.getTerminal())).setTimeout(5000).asJsonObject().setCallback(new FutureCallback<JsonObject>() { @Override public void onCompleted(Exception e, JsonObject result) {

            try{

                if(e != null && e instanceof TimeoutException){ new ToastMessage(PrincipalActivity.this, "Servidor n\u00e3o est\u00e1 respondendo, tente novamente", "Aten\u00e7\u00e3o", Toast.LENGTH_SHORT, getResources().getDrawable(R.drawable.ic_warning)).show(); swipeBicos.setRefreshing(false); return; }
                if(e != null){ new ToastMessage(PrincipalActivity.this, "Servidor n\u00e3o est\u00e1 respondendo, tente novamente", "Aten\u00e7\u00e3o", Toast.LENGTH_SHORT, getResources().getDrawable(R.drawable.ic_warning)).show(); swipeBicos.setRefreshing(false); return; }
                if(result == null){new ToastMessage(PrincipalActivity.this, "Nenhuma resposta recebida, tente novamente", "Aten\u00e7\u00e3o", Toast.LENGTH_SHORT, getResources().getDrawable(R.drawable.ic_warning)).show(); swipeBicos.setRefreshing(false); return;}

                // A missing or null "result" ends quietly with the spinner stopped, leaving the
                // previous list in place.
                if (result.get("result") == null || result.get("result").isJsonNull()) {swipeBicos.setRefreshing(false); return;}

                // Both arrays come from result[0]. If "bicos" or "frentistas" is missing, the
                // exception is shown by the outer catch.
                JsonArray bicosList = result.get("result").getAsJsonArray().get(0).getAsJsonObject().get("bicos").getAsJsonArray();
                JsonArray frentistaList = result.get("result").getAsJsonArray().get(0).getAsJsonObject().get("frentistas").getAsJsonArray();

                // Optional settings fall back when absent or unreadable: the unit id to 0 and the
                // blocking time to 5.
                try{((Repositorio)getApplication()).setUnidadeId(result.get("result").getAsJsonArray().get(0).getAsJsonObject().get("unidade_id").getAsInt());}catch (Exception ex){((Repositorio)getApplication()).setUnidadeId(0);}
                try{((Repositorio)getApplication()).setTempoBloqAbast(result.get("result").getAsJsonArray().get(0).getAsJsonObject().get("tempo_bloq_abast").getAsInt());}catch (Exception ex){((Repositorio)getApplication()).setTempoBloqAbast(5);}

                // Mode defaults to "I". Only "C" selects CONECTADO, and any other value selects
                // INDEPENDENTE. possuiPix is stored as true in every case.
                String modo = "I";
                boolean possuiPix = true;

                try{modo = result.get("result").getAsJsonArray().get(0).getAsJsonObject().get("modo").getAsString(); }catch (Exception ignored){}
                ((Repositorio)getApplication()).setPossuiPix(possuiPix);

                if("C".equals(modo)){((Repositorio)getApplication()).setModoConexao(ModoConexao.CONECTADO);}
                else {((Repositorio)getApplication()).setModoConexao(ModoConexao.INDEPENDENTE);}

                bicos = new ArrayList<Bico>();
                List<Frentista> frentistas = new ArrayList<Frentista>();

                try {

                    // A readable database is opened for the pending-count queries and closed in
                    // the finally block, even if parsing a nozzle fails.
                    dbSQLite = ((Repositorio) getApplication()).getConexaoDb().getReadableDatabase();
                    abastecimentoDAO = new AbastecimentoDAO(PrincipalActivity.this);

                    for (int i = 0; i < bicosList.size(); i++) {
                        Bico bico = new Bico();
                        String xPreco = bicosList.get(i).getAsJsonObject().get("preco").getAsString();

                        // Commas in the price become dots, so "6,05" parses as 6.05.
                        if (xPreco != null && !"".equals(xPreco)) {
                            xPreco = xPreco.replace(",", ".");
                            bico.setCodigo(bicosList.get(i).getAsJsonObject().get("bico").getAsInt());
                            bico.setPreco(new Double(xPreco));
                        }

                        // The tank falls back to 1 and the product code to 0 when missing or
                        // unreadable.
                        try {
                            bico.setTanque(bicosList.get(i).getAsJsonObject().get("tanque").getAsInt());
                        } catch (Exception ignored) {
                            bico.setTanque(1);
                        }

                        try {
                            bico.setCodProd(bicosList.get(i).getAsJsonObject().get("codprod").getAsInt());
                        } catch (Exception ex) {
                            bico.setCodProd(0);
                        }

                        // The pending fuelings count for this nozzle code comes from
                        // AbastecimentoDAO, which reads the local database.
                        bico.setQtdAbast(abastecimentoDAO.qtdAbastPendente(bico.getCodigo()));
                        bico.setPreco(new Double(xPreco));
                        bico.setCombustivel(bicosList.get(i).getAsJsonObject().get("combustivel").getAsString());
                        bicos.add(bico);
                    }


                    // A placeholder with code 0 is placed first, so spinner position 0 carries no
                    // real attendant. Server attendants follow in reply order, with an empty card
                    // when "cartao" is missing.
                    if(frentistaList != null){
                        Frentista fr = new Frentista();
                        fr.setCodigo(0);
                        fr.setNome("Selecione um atendente");
                        frentistas.add(fr);

                        for(int i = 0; i < frentistaList.size(); i++) {
                            fr = new Frentista();
                            fr.setCodigo(frentistaList.get(i).getAsJsonObject().get("codigo").getAsInt());
                            fr.setNome(frentistaList.get(i).getAsJsonObject().get("nome").getAsString());
                            try{fr.setCartaoCompanytec(frentistaList.get(i).getAsJsonObject().get("cartao").getAsString());}catch (Exception ex){fr.setCartaoCompanytec("");}
                            frentistas.add(fr);
                        }
                        repositorio.setFrentistas(frentistas);
                    }

                    repositorio.setBicosList(bicos);
                }finally {dbSQLite.close();}

                // The list and the adapter are replaced together, which keeps the click handler's
                // position lookup in step with the rows on screen.
                swipeBicos.setRefreshing(false);
                adapter = new BicoAdapter(PrincipalActivity.this, bicos);
                listViewBicos.setAdapter(adapter);

            }catch (Throwable ex){swipeBicos.setRefreshing(false); Util.Mensagem(PrincipalActivity.this, "Aten\u00e7\u00e3o", ex.getMessage(), TIPO_MENSAGEM.ERROR, null);}

        }});
    }

    /**
     * Asks the local server for the fueling of this nozzle and ultRegBico, and keeps asking until
     * one is returned. It then stores the fueling, attaches it to the pending sale and opens
     * FinalizaVendaActivity.
     */
    private void CapturarAbastecimento() {

        ColorStateList corPgBar = ContextCompat.getColorStateList(PrincipalActivity.this, R.color.amarelo);
        pgBarMonitoraAbast.setIndeterminateTintList(corPgBar);
        txvMonitoraMessage.setText("Aguarde capturando abastecimento");

        // Each request has a 15-second timeout. Every exception, error field, empty reply or
        // missing "abast" calls this method again, so the loop ends only when a fueling is parsed
        // and stored.
        Ion.with(PrincipalActivity.this).load(((Repositorio) getApplication()).getBaseUrl() + "CapturarAbastecimento/" + xBico + "/" + String.valueOf(ultRegBico)).setTimeout(15000).asJsonObject().setCallback(new FutureCallback<JsonObject>() {
            @Override
            public void onCompleted(Exception e, JsonObject result) {

                try {

                    if (e != null) {CapturarAbastecimento(); return;}

                    JsonObject retorno = result.get("result").getAsJsonArray().get(0).getAsJsonObject();

                    if (retorno == null || retorno.isJsonNull()) {CapturarAbastecimento(); return;}

                    if (retorno.get("error") != null && !retorno.get("error").isJsonNull()) {CapturarAbastecimento(); return;}

                    // Required fields are read strictly and a failure sends the flow back to
                    // retry. The attendant name, quantity, date and time are optional, with
                    // fallbacks.
                    if (retorno.get("abast") != null && !retorno.get("abast").isJsonNull()) {
                        Abastecimento abastecimento = new Abastecimento();
                        JsonObject abastJson = retorno.get("abast").getAsJsonObject();
                        abastecimento.setBico(abastJson.get("bomba").getAsInt());
                        abastecimento.setCodProd(abastJson.get("codProd").getAsInt());
                        abastecimento.setPreco(abastJson.get("preco").getAsDouble());
                        abastecimento.setTotal(abastJson.get("total").getAsDouble());
                        abastecimento.setRegistro(abastJson.get("registro").getAsInt());
                        abastecimento.setTerminal(abastJson.get("terminal").getAsInt());

                        try {abastecimento.setNomeFrentista(abastJson.get("nome_frentista").getAsString());}catch (Exception ex){abastecimento.setNomeFrentista("");}
                        try {abastecimento.setQtde(abastJson.get("qtde").getAsFloat());} catch (Exception ex) {abastecimento.setQtde(0);}
                        try {abastecimento.setData(Util.ConverteDate(abastJson.get("data").getAsString()));} catch (Exception ex) { }
                        try {abastecimento.setHoras(Util.ConverteTime(abastJson.get("horas").getAsString()));} catch (Exception ex) {}

                        // The DAOs are created lazily with the shared dbSQLite field.
                        if (vendaDAO == null) vendaDAO = new VendaDAO(PrincipalActivity.this, dbSQLite);

                        abastecimentoDAO.insert(abastecimento);
                        // getVendaPendentePagamento is expected to return a sale whose id is 0
                        // when none is pending. In that case a new sale is inserted carrying the
                        // consumer document from the fueling dialog.
                        Venda venda = vendaDAO.getVendaPendentePagamento();
                        if (venda.getId() == 0) {
                            venda.setDoc123Bonus(txtCpfCnpj.getText().toString());
                            vendaDAO.insert(venda);
                        }

                        if (vItemDAO == null) vItemDAO = new VItemDAO(PrincipalActivity.this, dbSQLite);

                        VItem item = new VItem();
                        item.setIdVenda(venda.getId());
                        // The item links to the fueling through getControle(), read after the
                        // fueling's insert. The fueling is later tied to the sale with
                        // updateIdVenda using the same value.
                        item.setIdAbast(abastecimento.getControle());
                        item.setUnitario(abastecimento.getPreco());
                        item.setQtde(abastecimento.getQtde());
                        item.setTotal(abastecimento.getTotal());
                        item.setBico(abastecimento.getBico());
                        item.setCodProd(abastecimento.getCodProd());
                        item.setDescProd(abastecimento.getDescProd());
                        vItemDAO.insert(item);

                        // The sale total accumulates item totals: a pending sale at 50.00 plus a
                        // 30.00 fueling becomes 80.00.
                        venda.setTotal(venda.getTotal() + item.getTotal());
                        vendaDAO.update(venda);

                        // Both dialogs are closed before checkout opens. modalCupomDesconto must
                        // already exist, which it does once the discount menu has been opened.
                        modalMonitoraAbast.dismiss();
                        modalCupomDesconto.dismiss();
                        abastecimentoDAO.updateIdVenda(venda.getId(), abastecimento.getControle());
                        Intent i = new Intent(PrincipalActivity.this, FinalizaVendaActivity.class);
                        startActivity(i);

                    } else {
                        CapturarAbastecimento();
                    }

                } catch (Exception ex) {
                    CapturarAbastecimento();
                }

            }
        });
    }

    /**
     * Polls the pump status for xBico and updates the price, volume and value digits while the
     * status is "A". It hands over to CapturarAbastecimento when the status is neither "A" nor
     * "P".
     */
    private void MonitorarBicoEmAbastecimento(){

        // A 300 ms pause before each poll, taken on the thread that calls this method.
        try{Thread.sleep(300);}catch (InterruptedException e){e.printStackTrace();}

        // For example, price 6.05 with discount 0.10 gives 5.95. If FormatFloat yields "5,95", the
        // loop below skips the comma and sets VirgulaPreco1 to 5, VirgulaPreco2 to 9 and UnidPreco
        // to 5. DezPreco is set only when a fourth digit exists.
        String[] precoArray = Util.FormatFloat((vPrecoCombustivel - vDesc)).split("");

        int cont = 0;

        // Preenche os dígitos do preço da direita para a esquerda, ignorando a vírgula
        for(int i = precoArray.length -1 ; i >= 0; i--){

            if(",".equals(precoArray[i])){continue;}

            if(cont == 0){txvVirgulaPreco1.setText(precoArray[i]); cont++;}
            else if(cont == 1){txvVirgulaPreco2.setText(precoArray[i]); cont++;}
            else if(cont == 2){txvUnidPreco.setText(precoArray[i]); cont++;}
            else if(cont == 3){txvDezPreco.setText(precoArray[i]); cont++;}
        }

        // No explicit timeout is set here. Any exception or empty reply, and any exception thrown
        // while parsing, triggers another poll.
        Ion.with(PrincipalActivity.this).load(((Repositorio)getApplication()).getBaseUrl() + "MonitorarBico/" + xBico).asJsonObject().setCallback(new FutureCallback<JsonObject>() { @Override public void onCompleted(Exception e, JsonObject result) {

            try {

                if (e != null && e instanceof TimeoutException){MonitorarBicoEmAbastecimento(); return;}

                if (e != null) { MonitorarBicoEmAbastecimento(); return; }

                if (result == null) { MonitorarBicoEmAbastecimento(); return; }

                JsonObject retorno = result.get("result").getAsJsonArray().get(0).getAsJsonObject();

                // A missing status stops polling without a message and leaves the dialog open.
                if (retorno.get("statusBico") == null || retorno.get("statusBico").isJsonNull()) {return ;}

                // "A" updates the display and polls again, "P" polls again without updating, and
                // any other status goes to capture.
                if ("A".equals(retorno.get("statusBico").getAsString())) {

                    String xVolume = retorno.get("valorAbast").getAsString();
                    // "valorAbast" is treated as the dispensed volume, and the money value is that
                    // volume times the discounted price. For example, 12.34 times 5.95 gives
                    // 73.423, which is then formatted by FormatFloat.
                    String xValorAbast =  Util.FormatFloat(retorno.get("valorAbast").getAsDouble() * (vPrecoCombustivel - vDesc));

                    if (retorno.get("valorAbast").getAsDouble() > 0) {

                        String[] valArray = xVolume.split("");

                        // Posição 2 é o separador decimal e não é exibida
                        int cont = 0;
                        // Digits are assigned from the right, and position 2, the separator, is
                        // skipped. For example, "12.34" puts 4 in VirgulaVol1, 3 in VirgulaVol2, 2
                        // in UnidVol and 1 in DezVol. Views past the string's length keep their
                        // earlier text.
                        for (int i = valArray.length - 1; i >= 0; i--) {

                            if (cont == 0) txvVirgulaVol1.setText(valArray[i]);
                            if (cont == 1) txvVirgulaVol2.setText(valArray[i]);
                            if (cont == 3) txvUnidVol.setText(valArray[i]);
                            if (cont == 4) txvDezVol.setText(valArray[i]);
                            if (cont == 5) txvCentVol.setText(valArray[i]);

                            cont++;
                        }

                        String[] valAbastArray = xValorAbast.split("");

                        cont = 0;
                        // The money value uses the same right-to-left layout, with one more place
                        // for the thousands digit.
                        for (int i = valAbastArray.length - 1; i >= 0; i--) {

                            if (cont == 0) txvVirgulaVal1.setText(valAbastArray[i]);
                            if (cont == 1) txvVirgulaVal2.setText(valAbastArray[i]);
                            if (cont == 3) txvUnidVal.setText(valAbastArray[i]);
                            if (cont == 4) txvDezVal.setText(valAbastArray[i]);
                            if (cont == 5) txvCentVal.setText(valAbastArray[i]);
                            if(cont == 6) txvUnidMilharVal.setText(valAbastArray[i]);

                            cont++;
                        }

                    }

                    // Polling recurses through the Ion callback, so each status reply schedules
                    // the next request.
                    MonitorarBicoEmAbastecimento();
                } else if ("P".equals(retorno.get("statusBico").getAsString())) {
                    MonitorarBicoEmAbastecimento();
                } else {
                    CapturarAbastecimento();
                }
            } catch (Exception ex){ MonitorarBicoEmAbastecimento(); }

        }});
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
    }




    /**
     * Attachment paths for the backup mail, rebuilt on each run of the task.
     */
    private List<String> anexos;
    /**
     * Relative path of the database copy under external storage. It is set by both
     * EnviarEmailBackup and RestaurarBackup.
     */
    private String backupDBPath;
    private String currentDBPath;

    /**
     * Copies the app database to Download and zips it to Pedidos.zip, then mails the zip from an
     * AsyncTask. A loading dialog stays up until the result message appears.
     */
    private void EnviarEmailBackup() {
        AsyncTask<Void, Void, Boolean> task;
        task = new AsyncTask<Void, Void, Boolean>() {

            private AlertDialog dialog;
            String error;

            @Override
            protected void onPreExecute() {
                dialog = Util.loading(PrincipalActivity.this, "Aguarde enviando E-mail");
                dialog.show();
                super.onPreExecute();
            }
            @Override
            protected Boolean doInBackground(Void... voids) {

                try {

                    // This check runs inside doInBackground. When permission is missing, it
                    // requests it and returns false with no error text, so the failure message
                    // shows without detail.
                    int writeExternalStorage = ActivityCompat.checkSelfPermission(PrincipalActivity.this, Manifest.permission.WRITE_EXTERNAL_STORAGE);
                    if (writeExternalStorage != PackageManager.PERMISSION_GRANTED) {ActivityCompat.requestPermissions(PrincipalActivity.this, new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE}, 0); return false;}

                    File sd = Environment.getExternalStorageDirectory();

                    anexos = new ArrayList<>();

                    // Copying is skipped when external storage is not writable. The zip is
                    // attached only if it exists, so the mail can still be sent without an
                    // attachment.
                    if (sd.canWrite()) {

                        currentDBPath = "/data/br.com.garvelor.smartpos/databases/smartpos.db";
                        backupDBPath = "/Download/smartpos.db";

                        File currentDB = getDatabasePath("smartpos.db");
                        File backupDB = new File(sd, backupDBPath);

                        if (currentDB.exists()) {
                            try (FileChannel src = new FileInputStream(currentDB).getChannel();
                                 FileChannel dst = new FileOutputStream(backupDB).getChannel()) {
                                // transferFrom copies src.size() bytes starting at position 0.
                                // Both channels are closed by try-with-resources.
                                dst.transferFrom(src, 0, src.size());
                            }

                            Util.CompactarZIP(sd + backupDBPath, sd + "/Download/Pedidos.zip");
                            // Three-second wait after zipping, before the zip file is checked and
                            // attached.
                            Thread.sleep(3000);
                        }
                    }

                    if (sd.canWrite()) {

                        File file = new File(Environment.getExternalStorageDirectory() + "/Download/Pedidos.zip");
                        if (file.exists()) {anexos.add(Environment.getExternalStorageDirectory() + "/Download/Pedidos.zip");}
                    }

                    //Inicializa o config email
                    ConfigEmail configEmail = new ConfigEmail();

                    configEmail.setHost(getString(R.string.smtpHost));
                    configEmail.setPorta(getResources().getInteger(R.integer.smtpPorta));
                    // The same port resource is used for both the port and the socket port, and a
                    // secure connection is requested.
                    configEmail.setPortaSocket(getResources().getInteger(R.integer.smtpPorta));
                    configEmail.setUsuario("backup@mail.example");
                    configEmail.setSenha("<SMTP_PASSWORD>");
                    configEmail.setEnderecoEmail("backup@mail.example");
                    configEmail.setNomeRemetente(((Repositorio)getApplication()).getConfig().getEmpName());
                    configEmail.setConexaoSegura(true);

                    //Cria uma nova instância de envio de email
                    EnvioEmail mail = new EnvioEmail(configEmail, "suporte@mail.example", ((Repositorio)getApplication()).getConfig().getEmpName(), "Backup SmartPos", anexos);
                    //cco
                    mail.setCco(new String[]{"copia@mail.example"});

                    //Envia o email
                    return mail.send();
                }catch (Exception e) {
                    // Kept for onPostExecute, which appends it to the failure message.
                    error = e.getMessage();
                    return false;
                }
            }
            @Override
            protected void onPostExecute(Boolean aBoolean) {
                // onPostExecute runs on the main thread. It dismisses the loading dialog and
                // reports success, or failure with the error text when one was captured.
                dialog.dismiss();
                if (aBoolean) Util.Mensagem(PrincipalActivity.this, "Backup dados", "Backup enviado com sucesso", TIPO_MENSAGEM.INFORMATION, null);
                else Util.Mensagem(PrincipalActivity.this, "Backup dados", "Falha ao enviar backup " + (error == null ? "" : error), TIPO_MENSAGEM.ERROR, null);
                super.onPostExecute(aBoolean);
            }
        };
        task.execute();
    }

    /**
     * Public hook that shows the discount button again.
     */
    public void SetBtnCupomDescontoVisible() {
        btnCupomDesconto.setVisibility(View.VISIBLE);
    }

    /**
     * TimerTask bodies run on the timer's own thread, so the reload is posted with runOnUiThread,
     * because BuscarDadosBicos touches views.
     */
    private class BuscarDadosBicosThread extends TimerTask{
        @Override public void run() {
            runOnUiThread(new Runnable() { @Override public void run() { BuscarDadosBicos(); } });
        }
    }
}
