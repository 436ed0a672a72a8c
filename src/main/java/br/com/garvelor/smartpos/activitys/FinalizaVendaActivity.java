/*
 * Settles the sale that the database holds as pending payment. It shows the net total and the
 * items, and lets the operator send the charge to an external payment app, request a Pix charge
 * and poll for it, award loyalty points to a consumer, or cancel the sale. onCreate loads the sale
 * through VendaDAO and wires the buttons only when one exists; every later step changes that one
 * Venda object and saves it with vendaDAO.update. The Pix path runs from the button to the
 * provider request, the QR dialog and a Timer whose ConsultaPixTimer calls ConsultaPix on the UI
 * thread; a paid status there sends the sale to the backend, prints a receipt and closes the
 * screen. The points path runs through the scoring dialog and EnviarPontuacaoCupomDesconto,
 * optionally through registration in EnviaCadastroConsumidor, and ends in ExibirPontuacao;
 * cancelling asks the backend to release linked abastecimento records before deleting the sale
 * locally.
 */
package br.com.garvelor.smartpos.activitys;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.res.ColorStateList;
import android.database.sqlite.SQLiteDatabase;
import android.graphics.Color;
import android.os.Bundle;
import android.text.Editable;
import android.text.TextWatcher;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.Window;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.Spinner;
import android.widget.TextView;
import android.widget.Toast;

import androidmads.library.qrgenearator.QRGContents;
import androidmads.library.qrgenearator.QRGEncoder;

import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.Toolbar;
import androidx.core.content.ContextCompat;

import br.com.alvonia.gedi.exceptions.GediException;
import br.com.garvelor.smartpos.R;
import br.com.garvelor.smartpos.adapters.FrentistaAdapter;
import br.com.garvelor.smartpos.adapters.ItensVendaAdapter;
import br.com.garvelor.smartpos.beans.AbastVendaAux;
import br.com.garvelor.smartpos.beans.Abastecimento;
import br.com.garvelor.smartpos.beans.Config;
import br.com.garvelor.smartpos.beans.Repositorio;
import br.com.garvelor.smartpos.beans.VItem;
import br.com.garvelor.smartpos.beans.Venda;
import br.com.garvelor.smartpos.conexao.ConexaoDb;
import br.com.garvelor.smartpos.dao.AbastecimentoDAO;
import br.com.garvelor.smartpos.dao.VItemDAO;
import br.com.garvelor.smartpos.dao.VendaDAO;
import br.com.garvelor.smartpos.enuns.Modelo_GPOS;
import br.com.garvelor.smartpos.enuns.PAYMENT_TYPE;
import br.com.garvelor.smartpos.enuns.TIPO_MENSAGEM;
import br.com.garvelor.smartpos.util.AlvoniaService;
import br.com.garvelor.smartpos.util.Loading;
import br.com.garvelor.smartpos.util.Util;
import br.com.garvelor.smartpos.util.alvonia.AlvoniaPos700Service;
import br.com.garvelor.smartpos.util.alvonia.tPRNTR;
import br.com.garvelor.smartpos.util.uzmibank.RetornoSolicitaPixUzmiBank;
import br.com.garvelor.smartpos.util.uzmibank.UZMIBANK_STATUS_PIX;
import br.com.garvelor.smartpos.util.uzmibank.Uzmibank;

import com.github.clans.fab.FloatingActionButton;
import com.google.android.material.floatingactionbutton.ExtendedFloatingActionButton;
import com.google.android.material.textfield.TextInputLayout;
import com.google.gson.Gson;
import com.google.gson.JsonArray;
import com.google.gson.JsonObject;
import com.koushikdutta.async.future.FutureCallback;
import com.koushikdutta.ion.Ion;

import java.text.NumberFormat;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.List;
import java.util.Locale;
import java.util.Timer;
import java.util.TimerTask;

public class FinalizaVendaActivity extends AppCompatActivity  {

    //atributos de classe
    private SQLiteDatabase dbSQLite;
    /**
     * Helper that opens dbSQLite in onCreate. That writable handle is given to VendaDAO and
     * VItemDAO and closed in onDestroy, while AbastecimentoDAO is built from the context alone.
     */
    private ConexaoDb conexaoDb;
    private SimpleDateFormat formatoData = new SimpleDateFormat("dd/MM/yyyy");
    private SimpleDateFormat formatoHora = new SimpleDateFormat("H:mm");
    private TextView txvTotVenda;
    private Button btnCancelaVenda, btnDinheiro, btnPix, btnPontuar;
    /**
     * The Application object, cast in onCreate. It supplies the config, base URLs, unit id,
     * tokens, attendant list and one printer helper.
     */
    private Repositorio repositorio;
    private PAYMENT_TYPE paymentType;
    private SimpleDateFormat dateFormat;
    private ListView listViewItensVenda;
    private AlvoniaService alvoniaService;
    private AlvoniaPos700Service serviceGPos700;
    private ItensVendaAdapter adapter;
    private Gson gson;
    /**
     * Read once from repositorio in onCreate. carregarComponentes reads it, so it must be set
     * before that call.
     */
    private Config config;
    /**
     * alertDialog holds the Pix QR dialog, which is dismissed on Pix cancel or payment. The other
     * two hold the registration and scoring dialogs so that their callbacks can dismiss them.
     */
    private AlertDialog alertDialog, modalCadastrarConsumidor, modalPontuarCupomDesconto;
    private Date dtPagtoPix, hPagtoPix;
    private FloatingActionButton btnVoltar;
    private ExtendedFloatingActionButton btnEnviaCupomDesconto, btnCancelaCupomDesconto;
    /**
     * The single pending sale this screen works on. Every path changes this object and saves it
     * with vendaDAO.update, and refreshDadosVenda replaces it with a fresh load.
     */
    private Venda venda;
    private VendaDAO vendaDAO;
    private VItemDAO itemDAO;
    private AbastecimentoDAO abastecimentoDAO;
    private NumberFormat numberFormat;
    /**
     * identified is set by the attendant spinner in the registration dialog and read when that
     * dialog saves. nomeConsumidor first takes the first name from the document lookup and may be
     * replaced by the name that the scoring response returns.
     */
    private String msgError, xDataPagamento, identified, nomeConsumidor;
    private Loading loading;
    /**
     * timerConsulta drives Pix polling. It is cancelled on payment, on Pix cancel, before a new
     * Pix request and in onDestroy.
     */
    private Timer timerUpdateCaption, timerConsulta;
    private UpdateCaptionTimer updateCaptionTimer;
    private ConsultaPixTimer consultaPixTimer;
    private TextView txvCaptionPix, txvNomeConsumidor;
    private ProgressBar pgBar;
    private Button btnEnviaPontuacao, btnCancelaPontuacao, btnCancelaConsumidor, btnSalvarConsumidor;
    private String nomePagador = "";
    /**
     * consultando is true only while ConsultaPix runs, so a poll that arrives during that time is
     * skipped.
     */
    private boolean pixPago, consultando;
    private String txidConsulta;
    /**
     * Collects abastecimento ids for AtualizarPontuacaoAbast. It is created once in onCreate and
     * only added to after that, so ids from an earlier call stay in it.
     */
    private JsonArray abastList;
    private int tentativas = 0;


    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_finaliza_venda);

        //setar a actionbar
        Toolbar toolbar = findViewById(R.id.actionBar);
        setSupportActionBar(toolbar);


        //valores
        dateFormat = new SimpleDateFormat("dd/MM/yyyy H:mm");
        // Uses the default locale with exactly two fraction digits, so 94.5 shows as 94,50 in a
        // Portuguese locale or 94.50 in an English one. It formats the value shown in the Pix
        // dialog.
        numberFormat = NumberFormat.getNumberInstance();
        numberFormat.setMinimumFractionDigits(2);
        numberFormat.setMaximumFractionDigits(2);

        conexaoDb = new ConexaoDb(this);
        // The handle stays open for the activity's lifetime, and both DAOs below share it.
        dbSQLite = conexaoDb.getWritableDatabase();
        vendaDAO = new VendaDAO(this, dbSQLite);
        itemDAO = new VItemDAO(this, dbSQLite);
        abastecimentoDAO = new AbastecimentoDAO(this);

        //recupera a venda pendente de pagamento
        venda = vendaDAO.getVendaPendentePagamento();
        // A sale id of 0 means the DAO found no pending sale. The screen then only shows a message
        // and finishes once it is confirmed; no config, printer service, views or listeners are
        // set up.
        if(venda.getId() == 0){
            Util.Mensagem(this, "Finalizar Venda", "Nenhuma venda encontrada", TIPO_MENSAGEM.INFORMATION, new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialogInterface, int i) {
                    finish();
                }
            });
            return;
        }

        gson = new Gson();
        // getApplication is cast to Repositorio here and in several callbacks, so the app's
        // Application class must be Repositorio.
        repositorio = (Repositorio) getApplication();
        config = repositorio.getConfig();
        abastList = new JsonArray();

        //inicializa a impressora
        if(repositorio.getConfig().getModeloGpos() == Modelo_GPOS.ALVONIA_GPOS_800){
            alvoniaService = new AlvoniaService(this);
        }
        if(repositorio.getConfig().getModeloGpos() == Modelo_GPOS.ALVONIA_GPOS_700){
            serviceGPos700 = new AlvoniaPos700Service(this);
        }

        // Order matters. carregarComponentes finds the views and reads config, setDados fills
        // them, and only then are listeners attached to the buttons that were found.
        carregarComponentes();
        setDados();
        addEventListenner();

    }

    /**
     * Shows the total net of the sale's discount and binds the item list to a new adapter over the
     * sale's items. For example, a total of 100.00 with a discount of 5.50 passes 94.5 to
     * Util.FormatFloat.
     */
    private void setDados(){
        txvTotVenda.setText("Total: R$ " + Util.FormatFloat(venda.getTotal() - venda.getVlDesconto()));
        adapter = new ItensVendaAdapter(this, venda.getItens());
        listViewItensVenda.setAdapter(adapter);
    }

    /**
     * Sets the sale's gross total and shows it with two fraction digits in the default locale,
     * without subtracting the discount that setDados subtracts. For example, 120 shows as 120,00
     * in a Portuguese locale; the new total is not saved to the database here.
     */
    public void updateLabelTotVenda(double totalVenda){
        NumberFormat numberFormat = NumberFormat.getNumberInstance();
        numberFormat.setMinimumFractionDigits(2);
        numberFormat.setMaximumFractionDigits(2);

        venda.setTotal(totalVenda);

        String xValor = numberFormat.format(venda.getTotal());
        txvTotVenda.setText("Total: R$ " + xValor);
    }

    private void addEventListenner(){
        btnDinheiro.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Hands the charge to an external app through an implicit intent.
                // TRANSACTION_VALUE is formatted with Locale.US, so the decimal mark is a dot
                // whatever the device locale: a net total of 94.5 becomes 94.50.
                Intent intent = new Intent("com.sopague.START");
                intent.putExtra("TRANSACTION_VALUE", String.format(Locale.US, "%.2f", venda.getTotal() - venda.getVlDesconto()));
                paymentType = PAYMENT_TYPE.DINHEIRO;

                // paymentType was just set to DINHEIRO, so that case runs; the other cases share
                // the same launch. onActivityResult checks for request code 1113.
                switch (paymentType){
                    case DINHEIRO:
                    case CREDIT:
                    case DEBIT:
                    case PIX:
                        intent.putExtra("OPERATION_TYPE", paymentType.getDescription());
                        startActivityForResult(intent, 1113);
                        break;
                }
            }
        });
        btnVoltar.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Listeners are attached only after onCreate found a sale with a nonzero id, so a
                // positive id takes the confirm-and-cancel path and finish alone is left for any
                // other id.
                if(venda.getId() > 0){
                    Util.Confirm(FinalizaVendaActivity.this, "Cancelar venda", "Confirma cancelar a venda?", new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialogInterface, int i) {
                            cancelarVenda();
                        }
                    });
                }else{
                    finish();
                }

            }
        });
        btnPix.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {

                // An empty item list stops the request before any token or charge call is made.
                if(venda.getItens().isEmpty()){
                    Util.Mensagem(FinalizaVendaActivity.this, "Solicitar Pix", "Nenhum item lançado", TIPO_MENSAGEM.INFORMATION, null);
                    return;
                }

                // Each click builds a new provider helper. GetToken and SolicitaPix are called
                // directly in the click handler, on the UI thread.
                Uzmibank uzmibank = new Uzmibank(FinalizaVendaActivity.this);

                // A token is requested only when the application holds none or an empty one. A
                // failure shows a message and no charge is requested.
                if (((Repositorio)getApplication()).getTokenUzmiBank() == null || ((Repositorio)getApplication()).getTokenUzmiBank().isEmpty()){
                    try {
                        uzmibank.GetToken(repositorio.getUnidadeId());
                    }catch (Exception ex){
                        Util.Mensagem(FinalizaVendaActivity.this, "Token", "Falha ao solicitar token " + ex.getMessage(), TIPO_MENSAGEM.ERROR, null);
                        return;
                    }
                }

                // The provider's authentication code becomes the sale txid and the base64 QR image
                // is stored on the sale; both are persisted before the dialog opens, so polling
                // can use the txid. The charge is the total net of the discount, as shown.
                RetornoSolicitaPixUzmiBank retornoSolicitaPixUzmiBank = uzmibank.SolicitaPix(venda.getTotal() - venda.getVlDesconto(), "");
                venda.setTxid(retornoSolicitaPixUzmiBank.getAutenticacao());
                venda.setQrCode(retornoSolicitaPixUzmiBank.getQrCodeBase64());
                // dtValidade is set to the moment of the request, and the Pix dialog hides it.
                venda.setDtValidade(Calendar.getInstance().getTime());

                vendaDAO.update(venda);
                OpenModalSolicitaPix();

                // Polling starts 1 s after the request and repeats every 8 s until a paid status
                // cancels the timer; an earlier request's polling ends here.
                if (timerConsulta != null)
                    timerConsulta.cancel();
                // A fresh task and Timer are needed each time, because java.util.Timer refuses to
                // schedule a task that was already scheduled or cancelled, and it refuses any
                // schedule on a cancelled Timer.
                consultaPixTimer = new ConsultaPixTimer();
                timerConsulta = new Timer();
                timerConsulta.schedule(consultaPixTimer, 1000, 8000);

            }
        });
        btnPontuar.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                AbrirModalPontuarCupomDesconto();


            }
        });
        btnCancelaVenda.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Same confirmation as the back button, without the id check.
                Util.Confirm(FinalizaVendaActivity.this, "Cancelar venda", "Confirma cancelar a venda?", new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialogInterface, int i) {
                        cancelarVenda();
                    }
                });
            }
        });
    }

    /**
     * Opens the scoring dialog after three checks on the first item's abastecimento record: the
     * sale has items, the record is not yet scored, and its insert time is within the configured
     * limit. Only that first record is checked, and later steps send only the first item's nozzle,
     * quantity and value.
     */
    private void AbrirModalPontuarCupomDesconto(){
        if(venda.getItens().isEmpty()){
            Util.Mensagem(this, "Pontuar consumidor", "Nenhum item lançado", TIPO_MENSAGEM.INFORMATION, null);
            return;
        }

        Abastecimento abastecimento = abastecimentoDAO.getById(venda.getItens().get(0).getIdAbast());

        if(abastecimento.isPontuado()){
            Util.Mensagem(this, "Pontuar consumidor", "Abastecimento já pontuado", TIPO_MENSAGEM.INFORMATION, null);
            return;
        }

        Date dhAbast = abastecimento.getDhInsert();

        // A record without an insert time skips the time limit.
        if(dhAbast != null){
            Calendar calendarAbast = Calendar.getInstance();
            calendarAbast.setTime(dhAbast);
            Calendar calendar = Calendar.getInstance();
            // Counts whole minutes since insert, truncated by integer division. A record inserted
            // 12.5 minutes ago gives 750000 / 60000 = 12, which passes a limit of 12 because 12 >
            // 12 is false; 13 minutes would fail it.
            long diferenca = (System.currentTimeMillis() - calendarAbast.getTimeInMillis()) / 60000;

            if(diferenca > repositorio.getTempoBloqAbast()){
                // Over the limit, the message closes the whole screen once it is acknowledged, and
                // the sale stays pending.
                Util.Mensagem(this, "Atenção", "Tempo limite do abastecimento para pontuação ultrapassado. Tempo máximo configurado é de " + String.valueOf(repositorio.getTempoBloqAbast()) + " minuto(s).", TIPO_MENSAGEM.INFORMATION, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialogInterface, int i) {
                        finish();
                    }
                });
                return;
            }
        }


        //cria o modal
        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        // The dialog is not cancelable, so back or a tap outside does not close it; only its two
        // buttons do.
        View layoutHeader = LayoutInflater.from(this).inflate(R.layout.model_header_pontuar_cupom_desconto, null);
        builder.setCustomTitle(layoutHeader);
        builder.setCancelable(false);

        View layoutBody = LayoutInflater.from(this).inflate(R.layout.model_pontuar_cupom_desconto, null);

        final EditText txtCpfCnpj = (EditText) layoutBody.findViewById(R.id.txtCpfCnpj);
        // Kept in a field so that the lookup callback can write the consumer name into it.
        txvNomeConsumidor = (TextView) layoutBody.findViewById(R.id.txvNomeConsumidor);
        final LinearLayout containerConsumidor = (LinearLayout) layoutBody.findViewById(R.id.containerConsumidor);
        txtCpfCnpj.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence charSequence, int i, int i1, int i2) {

            }

            @Override
            public void onTextChanged(CharSequence charSequence, int i, int i1, int i2) {

            }

            @Override
            public void afterTextChanged(Editable editable) {
                // The lookup fires only when the trimmed text is exactly 11 (CPF) or 14 (CNPJ)
                // characters long. Every other length leaves the consumer panel as it was.
                if(txtCpfCnpj.getText().toString().trim().length() == 11 || txtCpfCnpj.getText().toString().trim().length() == 14){
                    String doc = txtCpfCnpj.getText().toString().trim();
                    //consulta o cadastro
                    Ion.with(FinalizaVendaActivity.this)
                            .load("GET", ((Repositorio)getApplication()).getBaseUrlApi() + "/Consumer/Find?documento=" + doc)
                            .addHeader("token", config.getToken123Bonus())
                            .asJsonObject()
                            .setCallback(new FutureCallback<JsonObject>() {
                                @Override
                                public void onCompleted(Exception e, JsonObject result) {
                                    if (e == null && result != null) {
                                        if("0".equals(result.get("error").getAsString()) && result.get("consumidor") != null && !result.get("consumidor").isJsonNull()){
                                            JsonObject consumer = result.get("consumidor").getAsJsonObject();
                                            // nomeConsumidor keeps only the first word of the name
                                            // for the later greetings, so Maria Silva becomes
                                            // Maria, while the label shows the full name.
                                            nomeConsumidor = consumer.get("nome").getAsString();

                                            if(!nomeConsumidor.isEmpty()){
                                                String [] nomes = nomeConsumidor.split(" ");
                                                nomeConsumidor = nomes[0];
                                            }

                                            txvNomeConsumidor.setText("Consumidor: " + consumer.get("nome").getAsString());
                                            containerConsumidor.setVisibility(View.VISIBLE);
                                        }else{
                                            containerConsumidor.setVisibility(View.GONE);
                                        }
                                    }
                                }

                            });
                }
            }
        });

        if(abastecimento.getDocResgate() != null && !"".equals(abastecimento.getDocResgate())){
            // setText runs after the watcher was added, so a stored document of 11 or 14
            // characters fires the lookup at once. The field is then locked and greyed.
            txtCpfCnpj.setText(abastecimento.getDocResgate());
            txtCpfCnpj.setClickable(false);
            txtCpfCnpj.setFocusable(false);
            txtCpfCnpj.setBackgroundColor(Color.LTGRAY);
        }

        // Read-only display of the sale's gross total, before its discount. The value sent for
        // points is computed separately from the first item.
        EditText txtValorCompra = (EditText) layoutBody.findViewById(R.id.txtValorCompra);
        txtValorCompra.setFocusable(false);
        txtValorCompra.setClickable(false);
        txtValorCompra.setBackgroundColor(Color.LTGRAY);
        NumberFormat numberFormat = NumberFormat.getNumberInstance();
        numberFormat.setMinimumFractionDigits(2);
        numberFormat.setMaximumFractionDigits(2);
        txtValorCompra.setText("R$ " + numberFormat.format(venda.getTotal()));

        btnEnviaPontuacao = (Button) layoutBody.findViewById(R.id.btnEnviaCupomDesconto);
        btnCancelaPontuacao = (Button) layoutBody.findViewById(R.id.btnCancelaCupomDesconto);
        btnCancelaPontuacao.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Cancel closes both the dialog and the screen without scoring.
                modalPontuarCupomDesconto.dismiss();
                finish();
            }
        });

        btnEnviaPontuacao.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Sends the typed document with the first item's nozzle, quantity, and total minus
                // that item's discount. For example, an item total of 150.00 with a discount of
                // 3.00 sends 147.0.
                String doc = txtCpfCnpj.getText().toString();
                EnviarPontuacaoCupomDesconto(doc, venda.getItens().get(0).getBico(), venda.getItens().get(0).getQtde(), venda.getItens().get(0).getTotal() - venda.getItens().get(0).getVlDesconto(),0);
            }
        });

        builder.setView(layoutBody);
        modalPontuarCupomDesconto = builder.create();
        modalPontuarCupomDesconto.show();


    }


    /**
     * Posts a points award for one purchase. On success it records the consumer on the sale, marks
     * the abastecimento record scored, reports the records to the backend and shows the result.
     * The dialog's buttons are locked while the request runs and restored first thing in the
     * callback on every outcome, so the method needs the scoring dialog's buttons to exist.
     */
    private void EnviarPontuacaoCupomDesconto(final String doc, final int bico, final double volumeVendido, final double valorItem,int abast) {
        btnEnviaPontuacao.setClickable(false);
        btnEnviaPontuacao.setText("Aguarde");
        btnCancelaPontuacao.setClickable(false);
        // This local hides the field that the attendant spinner sets; its value comes from the
        // first item's abastecimento record instead.
        String identified = "";

        if (venda.getItens().isEmpty() == false)
            identified  = abastecimentoDAO.getIdentified(venda.getItens().get(0).getIdAbast());

        String unidadeId;
        // A unit id of 0 or less is sent as an empty string rather than a number.
        if(repositorio.getUnidadeId() > 0)
            unidadeId = String.valueOf(repositorio.getUnidadeId());
        else
            unidadeId = "";


        Log.d("UnidadeId",unidadeId);
        // Form-encoded POST with the token in an authorization header. Numbers go through
        // String.valueOf, so a value of 147.0 is sent as 147.0 and nozzle 3 is sent as 3.
        Ion.with(FinalizaVendaActivity.this)
                .load("POST", ((Repositorio)getApplication()).getBaseUrlApi() + "/Point/create/json")
                .addHeader("authorization", config.getToken123Bonus())
                .setBodyParameter("documento", doc)
                .setBodyParameter("identified", identified)
                .setBodyParameter("cod_bico",String.valueOf(bico))
                .setBodyParameter("unidade_id", unidadeId)

                .setBodyParameter("valor_compra", String.valueOf(valorItem))
                    .setBodyParameter("volume", String.valueOf(volumeVendido))
                    .asJsonObject()
                    .setCallback(new FutureCallback<JsonObject>() {
                        @Override
                        public void onCompleted(Exception e, JsonObject result) {
                            btnEnviaPontuacao.setText("Salvar");
                            btnEnviaPontuacao.setClickable(true);
                            btnCancelaPontuacao.setClickable(true);

                            //erro de conexão
                            if (e != null) {
                                Util.Mensagem(FinalizaVendaActivity.this, "Atenção", "Falha ao enviar pontuação " + e.getMessage(), TIPO_MENSAGEM.ERROR, null);
                                return;
                            }
                            //erro de conexão
                            if (result == null) {
                                Util.Mensagem(FinalizaVendaActivity.this, "Atenção", "Falha de comunicação com o servidor ", TIPO_MENSAGEM.ERROR, null);
                                return;
                            }

                            // An error value of 1 means the award was refused. codError 1103 means
                            // the document has no registration; the user may then register, and a
                            // successful registration retries the award with the same document.
                            String error = result.get("error").getAsString();
                            if ("1".equals(error)) {
                                //não cadastrado
                                if(result.get("codError") != null && !result.get("codError").isJsonNull() && "1103".equals(result.get("codError").getAsString())){
                                    Util.Confirm(FinalizaVendaActivity.this, "Atenção", "Consumidor não cadastrado deseja realizar o cadastro?", new DialogInterface.OnClickListener() {
                                        @Override
                                        public void onClick(DialogInterface dialog, int which) {
                                            AbrirModalCadConsumidor(doc);
                                        }
                                    });
                                }else{
                                    //exibir mensagem de erro
                                    Util.Mensagem(FinalizaVendaActivity.this, "Atenção", result.get("msg").getAsString(), TIPO_MENSAGEM.ERROR, null);
                                }

                                return;
                            }

                            // A non-empty name in the response replaces the first name from the
                            // lookup. Otherwise the lookup's value, possibly null, is kept.
                            if(result.get("consumidor") != null && !"".equals(result.get("consumidor").getAsString()))
                                nomeConsumidor = result.get("consumidor").getAsString();

                            //atualiza dados da venda
                            venda.setCpfConsumidor(doc);
                            venda.setNomeConsumidor(nomeConsumidor);
                            venda.setPontuado(true);
                            venda.setHoras(new Date());
                            vendaDAO.update(venda);

                            // Every item's abastecimento record gets the sale's current txid.
                            for(VItem item : venda.getItens())
                                abastecimentoDAO.updateTxid(item.getIdAbast(),venda.getTxid());

                            // Reports all item records to the backend. A failure there only shows
                            // a message and does not undo the local changes.
                            AtualizarPontuacaoAbast(doc, nomeConsumidor);


                            JsonObject birthday = null;

                            // A present, non-null birthDay object turns on the birthday greeting;
                            // its contents are not read.
                            if (result.get("birthDay") != null && !result.get("birthDay").isJsonNull()) {
                                birthday = result.get("birthDay").getAsJsonObject();
                            }

                            int newPoint = 0;

                            try {
                                // newPoint arrives as a number and is rounded, so 152.6 gives 153.
                                // A missing or non-numeric value throws, the exception is
                                // swallowed, and newPoint stays 0.
                                newPoint = Math.round(result.get("newPoint").getAsFloat());
                            } catch (Exception ex) {

                            }

                            // The first item's record is reloaded and marked scored. This is the
                            // flag that AbrirModalPontuarCupomDesconto checks to block a second
                            // award.
                            Abastecimento abast = abastecimentoDAO.getById(venda.getItens().get(0).getIdAbast());;
                            abast.setPontuado(true);
                            abastecimentoDAO.update(abast);

                            ExibirPontuacao(newPoint, nomeConsumidor, birthday);


                        }
                    });
    }

    /**
     * Shows the new point balance in a non-cancelable dialog; for example, newPoint 153 for Maria
     * gives "Parabéns Maria agora você possui 153pts". It dismisses the scoring dialog first,
     * which must already exist, and closing this dialog ends the screen.
     */
    private void ExibirPontuacao(final int newPoint, String nomeConsumidor, JsonObject birthday) {
        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        View header = LayoutInflater.from(this).inflate(R.layout.custom_header, null);
        builder.setCustomTitle(header);
        builder.setCancelable(false);

        ImageView imgHeader = (ImageView) header.findViewById(R.id.imgHeader);
        TextView txvCaptionHeader = (TextView) header.findViewById(R.id.txvCaptionHeader);

        View body = LayoutInflater.from(this).inflate(R.layout.model_exibir_pontuacao, null);

        LinearLayout containerBirthday = (LinearLayout) body.findViewById(R.id.containerBirthday);
        TextView txvNovaPontuacao = (TextView) body.findViewById(R.id.txvNovaPontuacao);
        TextView txvBirthdayMessage = (TextView) body.findViewById(R.id.txvBirthdayMessage);
        Button btnClose = (Button) body.findViewById(R.id.btnClose);

        // The birthday panel appears only when the response carried a birthDay object.
        if (birthday != null) {
            containerBirthday.setVisibility(View.VISIBLE);
            txvBirthdayMessage.setText("Feliz aniversário " + nomeConsumidor + ", muitos anos de vida.");
        }

        txvNovaPontuacao.setText("Parabéns " + nomeConsumidor + " agora você possui " + String.valueOf(newPoint) + "pts");

        builder.setView(body);
        final AlertDialog dialogPontuacao = builder.create();

        btnClose.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                dialogPontuacao.dismiss();
                finish();
            }
        });

        modalPontuarCupomDesconto.dismiss();
        dialogPontuacao.show();
    }

    /**
     * Posts the ids of all the sale's abastecimento records to the backend at getBaseUrl, together
     * with the consumer's document and name. The ids are added to the shared abastList rather than
     * to a fresh list.
     */
    private void AtualizarPontuacaoAbast(String doc, String nomeConsumidor) {
//atualizar o cpf e o nome no banco de dados alterado
        Log.d("retorno", ((Repositorio)getApplication()).getBaseUrl() + "AtualizaAbastPontuacao");
        for (VItem item : venda.getItens())
            abastList.add(item.getIdAbast());

        JsonObject dadosEnvio = new JsonObject();
        dadosEnvio.add("abastList",abastList);
        dadosEnvio.addProperty("cpf_consumidor", doc);
        dadosEnvio.addProperty("nome_consumidor", nomeConsumidor);

        // setJsonPojoBody serializes the JsonObject with Gson. The reply is only logged; just a
        // failure or an empty reply is shown to the user.
        Ion.with(this)
                .load(((Repositorio)getApplication()).getBaseUrl() + "AtualizaAbastPontuacao")
                .setJsonPojoBody(dadosEnvio) // use this or setJsonObjectBody
                .asJsonObject()
                .setCallback(new FutureCallback<JsonObject>() {
                    @Override
                    public void onCompleted(Exception e, JsonObject result) {

                        Log.d("retorno", String.valueOf(result));

                        if (e != null) {
                            Util.Mensagem(FinalizaVendaActivity.this, "Atenção", "Falha ao pontuação de abastecimentos " + e.getMessage(), TIPO_MENSAGEM.ERROR, null);
                            return;
                        }

                        //erro de conexão
                        if (result == null) {
                            Util.Mensagem(FinalizaVendaActivity.this, "Atenção", "Falha ao pontuação de abastecimentos ", TIPO_MENSAGEM.ERROR, null);
                            return;
                        }

                    }
                });
    }

    /**
     * Builds the registration dialog for a document that the points service did not know. The
     * document is shown locked, the phone and birth date fields get typing masks, and an attendant
     * spinner sets the identified field. Saving validates and posts through
     * EnviaCadastroConsumidor, which on success dismisses this dialog and retries the award.
     */
    private void AbrirModalCadConsumidor(final String doc) {
        //cria o modal
        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        View layoutHeader = LayoutInflater.from(this).inflate(R.layout.model_header_login_123_bonus, null);
        builder.setCustomTitle(layoutHeader);

        TextView txvLabelHeader = (TextView) layoutHeader.findViewById(R.id.txvLabelHeader);
        ImageView imageView = (ImageView) layoutHeader.findViewById(R.id.imgLogin123Bonus);
        imageView.setImageResource(R.drawable.ic_person);
        txvLabelHeader.setText("Cadastrar consumidor");

        View layout = LayoutInflater.from(this).inflate(R.layout.model_cupom_desconto, null);
        builder.setView(layout);

        btnCancelaConsumidor = (Button) layout.findViewById(R.id.btnCancelaConsumidor);
        btnSalvarConsumidor = (Button) layout.findViewById(R.id.btnSalvarConsumidor);

        btnCancelaConsumidor.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                modalCadastrarConsumidor.dismiss();
            }
        });

        final EditText txtCelular = (EditText) layout.findViewById(R.id.txtCelular);
        final EditText txtCpfCnpj = (EditText) layout.findViewById(R.id.txtCpfCnpj);
        final EditText txtDataNascimento = (EditText) layout.findViewById(R.id.txtDataNascimento);
        //aplica máscara ao celular
        txtCelular.addTextChangedListener(new TextWatcher() {
            // beforeLength is captured before each change and compared with the length after it,
            // so each rule fires only on the one keystroke that reaches its length.
            private int newLength, beforeLength=0;
            @Override
            public void beforeTextChanged(CharSequence charSequence, int i, int i1, int i2) {
                beforeLength = charSequence.toString().trim().length();
            }

            @Override
            public void onTextChanged(CharSequence charSequence, int i, int i1, int i2) {

            }

            @Override
            public void afterTextChanged(Editable editable) {
                newLength = editable.toString().trim().length();
                // Trace for typing 1,1,9,8,7,6,5: 1 becomes (1, then (11 becomes (11), and
                // (11)98765 becomes (11)98765-. Each setText re-enters the watcher, but that pass
                // goes from 1 to 2, 3 to 4 or 9 to 10 characters, which no rule matches; deleting
                // never matches because the length shrinks.
                if(beforeLength == 0 && newLength == 1){
                    txtCelular.setText("(" + txtCelular.getText().toString());
                    txtCelular.setSelection(txtCelular.getText().length());
                }
                if(beforeLength == 2 && newLength == 3){
                    txtCelular.setText(txtCelular.getText().toString() + ")");
                    txtCelular.setSelection(txtCelular.getText().length());
                }
                if(beforeLength == 8 && newLength == 9){
                    txtCelular.setText(txtCelular.getText().toString() + "-");
                    txtCelular.setSelection(txtCelular.getText().length());
                }
            }
        });
        txtDataNascimento.addTextChangedListener(new TextWatcher() {

            private int newLength, beforeLength;
            @Override
            public void beforeTextChanged(CharSequence charSequence, int i, int i1, int i2) {
                beforeLength = charSequence.toString().trim().length();
            }

            @Override
            public void onTextChanged(CharSequence charSequence, int i, int i1, int i2) {

            }

            @Override
            public void afterTextChanged(Editable editable) {
                newLength = editable.toString().trim().length();
                // Adds a slash after the day and after the month, so 25 becomes 25/ and 25/12
                // becomes 25/12/. The re-entrant pass (2 to 3 or 5 to 6 characters) matches
                // nothing, and deleting adds no slash.
                if((beforeLength == 1 && newLength == 2) || (beforeLength == 4 && newLength==5)){
                    txtDataNascimento.setText(txtDataNascimento.getText().toString() + "/");
                    txtDataNascimento.setSelection(txtDataNascimento.getText().length());
                }
            }
        });
        // The document is fixed to the one that failed to score, and the field is disabled and
        // unfocusable.
        txtCpfCnpj.setText(doc);
        txtCpfCnpj.setEnabled(false);
        txtCpfCnpj.setFocusable(false);

        final EditText txtNomeConsumidor = (EditText) layout.findViewById(R.id.txtNomeConsumidor);
        btnSalvarConsumidor.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                EnviaCadastroConsumidor(doc, txtCelular.getText().toString(), txtNomeConsumidor.getText().toString(), identified, txtDataNascimento.getText().toString());
                modalCadastrarConsumidor.dismiss();

            }
        });
        ColorStateList colorStateList = ContextCompat.getColorStateList(this, R.color.amarelo);
        TextInputLayout txtInputLayoutCelular = (TextInputLayout) layout.findViewById(R.id.txtInputLayoutCelular);
        TextInputLayout txtInputLayoutConsumidor = (TextInputLayout) layout.findViewById(R.id.txtInputLayoutConsumidor);
        final Spinner spCodAtendente = (Spinner) layout.findViewById(R.id.spCodAtendente);

        // Setting a listener again replaces the earlier one; cancel behaves as before.
        btnCancelaConsumidor.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                modalCadastrarConsumidor.dismiss();
            }
        });

        // Replaces the save handler above. Saving sends the locked field's document, which equals
        // doc, and leaves the dialog open; a successful registration dismisses it in
        // EnviaCadastroConsumidor, and a failed one keeps the form open for correction.
        btnSalvarConsumidor.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                EnviaCadastroConsumidor(txtCpfCnpj.getText().toString(), txtCelular.getText().toString(), txtNomeConsumidor.getText().toString(), identified, txtDataNascimento.getText().toString());
            }
        });

        // The spinner lists repositorio's attendants and its position indexes that same list. A
        // selection stores that attendant's card code in the identified field that save reads.
        FrentistaAdapter frentistaAdapter = new FrentistaAdapter(this, repositorio.getFrentistas());
        spCodAtendente.setAdapter(frentistaAdapter);
        spCodAtendente.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
            @Override
            public void onItemSelected(AdapterView<?> adapterView, View view, int i, long l) {
                identified = repositorio.getFrentistas().get(i).getCartaoCompanytec();
            }

            @Override
            public void onNothingSelected(AdapterView<?> adapterView) {

            }
        });

        modalCadastrarConsumidor = builder.create();
        modalCadastrarConsumidor.show();

    }

    /**
     * Checks the form in this order: birth date, document, phone, attendant. It stops at the first
     * failure with a message, then posts the registration. The birth date needs at least three
     * slash-separated parts, so 25/12 is refused; the attendant code must not be null, the text
     * null, blank or 0.
     */
    private void EnviaCadastroConsumidor(String documento, String celular, String nomeConsumidor, String identified, String dtAniversario) {
        if("".equals(dtAniversario.trim()) || dtAniversario.split("/").length < 3){
            Util.Mensagem(this, "Atenção", "Favor informar a data de nascimento do consumidor", TIPO_MENSAGEM.ERROR, null);
            return;
        }
        if("".equals(documento.trim())){
            Util.Mensagem(this, "Atenção", "Favor informar o documento do consumidor", TIPO_MENSAGEM.ERROR, null);
            return;
        }
        if("".equals(celular.trim())){
            Util.Mensagem(this, "Atenção", "Favor informar o celular do consumidor", TIPO_MENSAGEM.ERROR, null);
            return;
        }
        if(identified == null || "null".equals(identified) || "".equals(identified.trim()) || "0".equals(identified.trim())){
            Util.Mensagem(this, "Atenção", "Código do atendente não informado", TIPO_MENSAGEM.ERROR, null);
            return;
        }

        String[] ar;
        String dt = "";
        // Expects day/month/year separated by slashes and sends it as year-month-day, e.g.
        // "25/12/1990" becomes "1990-12-25". Fewer than three parts were refused above.
        if(dtAniversario != null && !"".equals(dtAniversario)){
            ar = dtAniversario.split("/");
            dt = ar[2] + "-" + ar[1] + "-" + ar[0];
        }


        // The button is disabled during the request and restored in the callback on every outcome.
        btnSalvarConsumidor.setClickable(false);
        btnSalvarConsumidor.setClickable(false);
        btnSalvarConsumidor.setText("Aguarde..");

        // Form POST with a 5 s timeout and the token header. Unlike the award request, unidade_id
        // is always the plain number, 0 included.
        Ion.with(FinalizaVendaActivity.this)
                .load(((Repositorio) getApplication()).getBaseUrlApi() + "/Consumer/create/json")
                .setTimeout(5000)
                .addHeader("token", config.getToken123Bonus())
                .setBodyParameter("doc", documento)
                .setBodyParameter("name", nomeConsumidor)
                .setBodyParameter("phone", celular)
                .setBodyParameter("identified", identified)
                .setBodyParameter("birthday", dt)
                .setBodyParameter("unidade_id", String.valueOf(repositorio.getUnidadeId()))
                .asJsonObject()
                .setCallback(new FutureCallback<JsonObject>() {
                    @Override
                    public void onCompleted(Exception e, JsonObject result) {
                        btnSalvarConsumidor.setText("Salvar");
                        btnSalvarConsumidor.setClickable(true);

                        btnSalvarConsumidor.setClickable(true);

                        if (e != null) {
                            Util.Mensagem(FinalizaVendaActivity.this, "Atenção", e.getMessage(), TIPO_MENSAGEM.ERROR, null);
                            return;
                        }

                        if (result == null) {
                            Util.Mensagem(FinalizaVendaActivity.this, "Atenção", "Nenhuma resposta do servidor, tente novamente", TIPO_MENSAGEM.ERROR, null);
                            return;
                        }

                        // An error value of 1 shows the server's message and keeps the form open.
                        // Any other error value counts as success: it closes the form and retries
                        // the award with the same document and the first item's values. A missing
                        // error field counts as a failure.
                        if (result.get("error") != null && !result.get("error").isJsonNull()) {
                            if ("1".equals(result.get("error").getAsString())) {
                                Util.Mensagem(FinalizaVendaActivity.this, "Atenção", result.get("msg").getAsString(), TIPO_MENSAGEM.ERROR, null);
                                return;
                            } else {
                                //pontua
                                modalCadastrarConsumidor.dismiss();
                                EnviarPontuacaoCupomDesconto(documento, venda.getItens().get(0).getBico(), venda.getItens().get(0).getQtde(), venda.getItens().get(0).getTotal() - venda.getItens().get(0).getVlDesconto(), 0);
                                return;
                            }
                        }
                        Util.Mensagem(FinalizaVendaActivity.this, "Atenção", "Falha na resposta do servidor, tente novamente", TIPO_MENSAGEM.ERROR, null);
                    }
                });
    }

    /**
     * Counter task that advances progress on the UI thread each run. progress cycles from 1 to
     * 101: at 101 the next run resets it to 0 and then increments it to 1.
     */
    class UpdateCaptionTimer extends TimerTask{
        private String pontos = ".";
        private int progress = 0;

        public UpdateCaptionTimer(){

        }

        @Override
        public void run() {
            FinalizaVendaActivity.this.runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    if(progress > 100)
                        progress = 0;

                    progress++;

                }
            });
        }

    }

    /**
     * Pix poll task. Timer runs it on its own thread, and it posts to the UI thread so that
     * ConsultaPix, the dialogs and the sale updates all run there. A poll is skipped while
     * consultando is set.
     */
    class ConsultaPixTimer extends TimerTask{

        public ConsultaPixTimer(){

        }

        @Override
        public void run() {
            FinalizaVendaActivity.this.runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    if(!consultando)
                        ConsultaPix();

                }
            });
        }

    }

    /**
     * Cancels the sale. Items linked to an abastecimento record (id greater than 0) must first be
     * released by the backend; only after the backend answers with error 0 are the records
     * unlinked, the items and sale deleted locally and the screen closed. A network failure only
     * shows a toast and leaves everything in place; a refusal offers a retry, which runs the whole
     * method again with a new request.
     */
    private void cancelarVenda() {
        List<AbastVendaAux> abastVendaList = new ArrayList<AbastVendaAux>();

        //venda sem id gravado
        if(venda.getId() == 0){
            // A sale that was never saved has nothing linked, so it is deleted and the screen
            // closes.
            vendaDAO.deleteVenda(venda.getId());
            finish();
            return;
        }

        for(VItem item : venda.getItens()) {
            if(item.getIdAbast() > 0){
                AbastVendaAux abastVendaAux = new AbastVendaAux();
                // The backend identifies records by this controle value, which is set from the
                // item's record id.
                abastVendaAux.setControle(item.getIdAbast());
                abastVendaList.add(abastVendaAux);
            }
        }

        if(abastVendaList.size() > 0){
            Ion.with(this)
                    .load(((Repositorio)getApplication()).getBaseUrl() + "LiberaAbastecimento")
                    .setJsonPojoBody(abastVendaList) // use this or setJsonObjectBody
                    .asJsonObject()
                    .setCallback(new FutureCallback<JsonObject>() {
                        @Override
                        public void onCompleted(Exception e, JsonObject result) {
                            if (e != null) {
                                Toast.makeText(FinalizaVendaActivity.this, "Falha ao liberar abastecimento " + e.getMessage(), Toast.LENGTH_SHORT).show();
                                return;
                            }
                            //erro de conexão
                            if (result == null) {
                                Toast.makeText(FinalizaVendaActivity.this, "Falha de comunicação com o servidor ", Toast.LENGTH_SHORT).show();
                                return;
                            }
                            // Only the first element of the result array is read; error 0 there
                            // counts as success for the whole list.
                            String error = result.get("result").getAsJsonArray().get(0).getAsJsonObject().get("error").getAsString();

                            if ("0".equals(error)) {
                                // Order: records lose their link to the sale id first, then the
                                // items are deleted, then the sale, so no record is left pointing
                                // to a deleted sale.
                                abastecimentoDAO.ClearIdVenda(venda.getId());
                                itemDAO.deleteItem(venda.getId());
                                vendaDAO.deleteVenda(venda.getId());
                                finish();
                            } else {
                                Util.Confirm(FinalizaVendaActivity.this, "Falha ao cancelar venda", "Falha ao cancelar venda, tentar novamente?", new DialogInterface.OnClickListener() {
                                    @Override
                                    public void onClick(DialogInterface dialogInterface, int i) {
                                        cancelarVenda();
                                    }
                                });
                            }

                        }
                    });
        }else{
            // With no linked records there is no backend call, and deletion happens at once.
            abastecimentoDAO.ClearIdVenda(venda.getId());
            itemDAO.deleteItem(venda.getId());
            vendaDAO.deleteVenda(venda.getId());
            finish();
        }

    }

    /**
     * Posts the whole sale as JSON to finalizaTransPix, stamped with the configured terminal.
     * Error 0 in the first result element marks the sale sent and saves it; any other value leaves
     * it unsent. Once a non-null reply arrives, a sale that carries a points document also goes to
     * EnviarCupomDesconto, whichever value came back.
     */
    private void EnviaVendaPIX() {
        venda.setTerminal(config.getTerminal());
        Ion.with(this)
                .load(((Repositorio)getApplication()).getBaseUrl() + "finalizaTransPix")
                .setJsonPojoBody(venda) // use this or setJsonObjectBody
                .asJsonObject()
                .setCallback(new FutureCallback<JsonObject>() {
                    @Override
                    public void onCompleted(Exception e, JsonObject result) {
                        if (e != null) {
                            Toast.makeText(FinalizaVendaActivity.this, "Falha ao finalizar transacao pix " + e.getMessage(), Toast.LENGTH_SHORT).show();
                            return;
                        }
                        //erro de conexão
                        if (result == null) {
                            Toast.makeText(FinalizaVendaActivity.this, "Falha de comunicação com o servidor ", Toast.LENGTH_SHORT).show();
                            return;
                        }

                        JsonObject respJson = result.get("result").getAsJsonArray().get(0).getAsJsonObject();

                        if (respJson.get("error") != null && "0".equals(respJson.get("error").getAsString())) {
                            venda.setEnviado(true);
                            vendaDAO.update(venda);
                        }

                        if (venda.getDoc123Bonus() != null && !"".equals(venda.getDoc123Bonus())) {
                            EnviarCupomDesconto(venda);
                        }


                    }
                });
    }

    /**
     * Posts a points award for the sale's stored points document and gross total, with identified
     * taken from the first item's record; the parameter hides the venda field. Only transport
     * failures and empty replies are shown, the reply body is not acted on, and exceptions are
     * logged or swallowed.
     */
    private void EnviarCupomDesconto(Venda venda) {
        try {
            String identified = "";

            if(venda.getItens().size() > 0)
                identified = abastecimentoDAO.getIdentified(venda.getItens().get(0).getIdAbast());

            //enviar para 123
            Ion.with(FinalizaVendaActivity.this)
                    .load(((Repositorio) getApplication()).getBaseUrlApi() + "/Point/create/json")
                    .addHeader("authorization", config.getToken123Bonus())
                    .setBodyParameter("documento", venda.getDoc123Bonus())
                    .setBodyParameter("valor_compra", String.valueOf(venda.getTotal()))
                    .setBodyParameter("identified", identified)
                    .asJsonObject()
                    .setCallback(new FutureCallback<JsonObject>() {
                        @Override
                        public void onCompleted(Exception e, JsonObject result) {
                            try {
                                if (e != null) {
                                    Util.Mensagem(FinalizaVendaActivity.this, "Atenção", e.getMessage(), TIPO_MENSAGEM.ERROR, null);
                                    return;
                                }

                                if (result == null) {
                                    Util.Mensagem(FinalizaVendaActivity.this, "Atenção", "Falha de comunicação com a 123Bonus ", TIPO_MENSAGEM.ERROR, null);
                                    return;
                                }




                            } catch (Exception ex) {

                            }
                        }
                    });

        } catch (Exception ex) {
            Log.e("_LOG_", ex.getMessage());
        }
    }

    /**
     * Shows the non-cancelable Pix dialog built from the sale's saved QR code and net value, so
     * the request's result must already be stored on the sale. The image comes from decoding the
     * stored base64 with Util.base64ToBitmap. If that throws, any loading dialog is dismissed, a
     * message appears and this dialog is not shown.
     */
    private void OpenModalSolicitaPix() {
        // cria o alerta
        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        View layout = LayoutInflater.from(this).inflate(R.layout.model_pix, null);
        builder.setView(layout);
        builder.setCancelable(false);
        Button btnCancelaPix, btnConfirmaPagamentoPix;
        ImageView imgQrCode = (ImageView) layout.findViewById(R.id.imgQrCode);
        btnCancelaPix = (Button) layout.findViewById(R.id.btnCancelaPix);
        btnConfirmaPagamentoPix = (Button) layout.findViewById(R.id.btnConfirmaPagamentoPix);
        TextView txvVlPix = (TextView) layout.findViewById(R.id.txvVlPix);
        TextView txvValidadePix = (TextView) layout.findViewById(R.id.txvValidadePix);
        pgBar = (ProgressBar) layout.findViewById(R.id.pgBar);
        txvCaptionPix = (TextView) layout.findViewById(R.id.txvCaptionPix);

        btnCancelaPix.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                if(btnCancelaPix.getId() == 1){
                    return;
                }
                
                Util.Confirm(FinalizaVendaActivity.this, "Cancelar Pix", "Confirma o cancelamento da transação PIX?", new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        // Clearing QR code and txid in the stored sale drops the pending charge,
                        // so a new Pix request starts from scratch (null clears them, "" would
                        // keep them), and its polling stops.
                        venda.setQrCode(null);
                        venda.setTxid(null);
                        vendaDAO.update(venda);
                        timerConsulta.cancel();
                        alertDialog.dismiss();
                    }
                });
            }
        });

        btnConfirmaPagamentoPix.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                //confirmar pagto direto na uzmibank
                Uzmibank uzmibank = new Uzmibank(FinalizaVendaActivity.this);
                // Asks the provider to confirm payment for the stored txid. The return value is
                // not read; a paid status reaches the sale only through the polling in
                // ConsultaPix.
                uzmibank.ConfirmarPagamentoPix(venda.getTxid());
            }
        });

        // Uses the numberFormat field, with two fraction digits in the default locale, so 94.5
        // shows as Valor: R$ 94,50 in a Portuguese locale.
        txvVlPix.setText("Valor: R$ " + numberFormat.format((venda.getTotal() - venda.getVlDesconto())));
        txvValidadePix.setVisibility(View.GONE);
        try {
            QRGEncoder qrgEncoder = new QRGEncoder(venda.getQrCode(), null, QRGContents.Type.TEXT, 800);
            qrgEncoder.getBitmap();
            imgQrCode.setImageBitmap(Util.base64ToBitmap(venda.getQrCode()));
        } catch (Exception ex) {
            if (loading != null)
                loading.dismiss();
            Util.Mensagem(this, "Atenção", "Falha ao gerar QrCode", TIPO_MENSAGEM.ERROR, null);
            return;
        }
        alertDialog = builder.create();
        // requestWindowFeature has to come before show, since show is when the dialog's window
        // content is set up.
        alertDialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
        alertDialog.show();

    }


    /**
     * Public with a View argument, the signature a layout onClick attribute needs. It only closes
     * the screen and leaves the sale pending.
     */
    public void AbortarVendaClick(View view){
        finish();
    }


    /**
     * Finds the screen's views. It reads config, so it runs after onCreate sets config. The points
     * button is hidden when the points token is empty or null; the two checks are needed because
     * "".equals(null) is false.
     */
    private void carregarComponentes(){
        txvTotVenda = (TextView) findViewById(R.id.txvTotVenda);
        btnCancelaVenda = (Button) findViewById(R.id.btnCancelaVenda);
        btnPix = (Button) findViewById(R.id.btnPix);
        btnPontuar = (Button) findViewById(R.id.btnPontuar);
        btnDinheiro = (Button) findViewById(R.id.btnDinheiro);
        listViewItensVenda = (ListView) findViewById(R.id.listViewItensVenda);
        btnVoltar = (FloatingActionButton) findViewById(R.id.btnVoltar);

        if("".equals(config.getToken123Bonus()) || config.getToken123Bonus() == null){
            btnPontuar.setVisibility(View.GONE);
        }
    }




    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // The payment app's answer: paid, the sale is marked paid and the screen closed
        if (requestCode == 1113 && resultCode == RESULT_OK) {
            // The sale is stored with the text pago, the same value ConsultaPix writes on a Pix
            // payment. Any other result, such as a cancel, leaves the sale pending and the screen
            // open.
            venda.setPago("pago");
            venda.setHoras(new Date());
            vendaDAO.update(venda);
            finish();
        }
    }

    @Override
    protected void onDestroy() {
        // Opened unconditionally in onCreate, so it is open in every path that reaches here.
        // A Pix charge's polling ends with the screen.
        if (timerConsulta != null)
            timerConsulta.cancel();
        dbSQLite.close();
        super.onDestroy();
    }

    /**
     * Asks the provider once for the status of the stored txid; the call runs on the UI thread,
     * where ConsultaPixTimer posts it. consultando is raised while it runs so that an overlapping
     * tick skips, and any status other than PAGO does nothing, leaving the next tick to ask again.
     */
    private void ConsultaPix() {
        Uzmibank uzmibank = new Uzmibank(FinalizaVendaActivity.this);

        consultando = true;

        if(uzmibank.VerificaPagamentoPix(venda.getTxid()) == UZMIBANK_STATUS_PIX.PAGO) {
            // Polling stops once paid and the sale goes to the station, whose reply arrives while
            // the message shows; the sale is marked paid, the receipt printed and the screen closed
            // when the user confirms the message.
            timerConsulta.cancel();
            EnviaVendaPIX();
            Util.Mensagem(this, "Pagamento realizado", "Pagamento realizado com sucesso", TIPO_MENSAGEM.INFORMATION, new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialogInterface, int i) {
                    //procede
                    venda.setPago("pago");
                    venda.setHoras(new Date());
                    vendaDAO.update(venda);
                    alertDialog.dismiss();
                    // The receipt prints before finish, while the printer services created in
                    // onCreate are still in place.
                    ImprimiComprovantePix();
                    finish();
                }
            });
        }

        consultando = false;

    }

    /**
     * Prints a Pix receipt on the printer that the configured model selects: company name, title,
     * date and time, a dash line, the txid, the net value and the terminal, then blank lines. The
     * three model tests check one config value against different constants, so at most one branch
     * prints. Printer errors are logged or ignored and never stop the finish that follows in
     * ConsultaPix.
     */
    private void ImprimiComprovantePix(){
        //tectoy
        if(config.getModeloGpos() == Modelo_GPOS.TECTOY){
            try {
                // This model prints through repositorio's helper, with Util's on and off codes
                // wrapped around each styled line.
                repositorio.getTecToy().imprimir(
                        Util.TECTOY_STR_LIGA_EXTRA +
                                Util.TECTOY_STR_LIGA_NEGRITO +
                                Util.TECTOY_STR_LIGA_CENTRO +
                                config.getEmpName() + "\n" +
                                Util.TECTOY_STR_DESLIGA_CENTRO +
                                Util.TECTOY_STR_DESLIGA_NEGRITO +
                                Util.TECTOY_STR_DESLIGA_EXTRA );

                repositorio.getTecToy().imprimir(
                        Util.TECTOY_STR_LIGA_NEGRITO +
                                Util.TECTOY_STR_LIGA_CENTRO +
                                "Comprovante de pagamento de pix\n" +
                                Util.TECTOY_STR_DESLIGA_CENTRO + Util.TECTOY_STR_DESLIGA_NEGRITO);

                // substring(0, 5) keeps the first five characters of the time text, for example
                // 14:07 if TimeToStr returns 14:07:33. A shorter string would throw, and the catch
                // logs it.
                repositorio.getTecToy().imprimir("Data: " + Util.DateToStr(new Date()) + "           " + Util.TimeToStr(new Date()).substring(0, 5) + "\n");
                repositorio.getTecToy().imprimir("--------------------------------\n");
                repositorio.getTecToy().imprimir("Txid: " + venda.getTxid() + "\n\n");
                repositorio.getTecToy().imprimir(Util.TECTOY_STR_LIGA_NEGRITO + "Valor: " + Util.FormatFloat(venda.getTotal() - venda.getVlDesconto()) + Util.TECTOY_STR_DESLIGA_NEGRITO + "\n\n");
                repositorio.getTecToy().imprimir("Terminal: " + config.getTerminal() + "\n\n");
                repositorio.getTecToy().imprimir("\n\n\n\n\n");
                repositorio.getTecToy().imprimir("   ");


            } catch (Exception ex) {
                Log.e("__LOG__", ex.getMessage());
            }
        }
        //GPOS 800
        if(config.getModeloGpos() == Modelo_GPOS.ALVONIA_GPOS_800){
            try {
                // Font settings are put in the service's shared bundle and passed to the printer
                // by setFont, so each change is followed by a setFont before the text it styles.
                alvoniaService.IniciarImpressao();
                alvoniaService.getBundle().putString("font", "Typeface.DEFAULT");
                alvoniaService.getBundle().putInt("size", 34);
                alvoniaService.getBundle().putInt("format", 1);
                alvoniaService.getmPrinter().setFont(alvoniaService.getBundle());
                alvoniaService.getmPrinter().setAlignStyle(2);
                alvoniaService.getmPrinter().printStr(config.getEmpName() + "\n");
                alvoniaService.getmPrinter().printStr("Comprovante de pagamento de pix\n\n");
                alvoniaService.getBundle().putInt("size", 22);
                alvoniaService.getmPrinter().setAlignStyle(1);
                alvoniaService.getBundle().putInt("format", 0);
                alvoniaService.getmPrinter().setFont(alvoniaService.getBundle());
                alvoniaService.getmPrinter().printStr("Data: " + Util.DateToStr(new Date()) + "           " + Util.TimeToStr(new Date()).substring(0, 5) + "\n");
                alvoniaService.getmPrinter().printStr("--------------------------------\n");
                alvoniaService.getmPrinter().printStr("Txid: " + venda.getTxid() + "\n\n");
                alvoniaService.getBundle().putInt("format", 1);
                alvoniaService.getmPrinter().setFont(alvoniaService.getBundle());
                alvoniaService.getmPrinter().printStr("Valor: " + Util.FormatFloat(venda.getTotal() - venda.getVlDesconto()) + "\n\n");
                alvoniaService.getBundle().putInt("format", 0);
                alvoniaService.getmPrinter().setFont(alvoniaService.getBundle());

                alvoniaService.getBundle().putInt("size", 28);
                alvoniaService.getBundle().putInt("format", 1);
                alvoniaService.getmPrinter().setFont(alvoniaService.getBundle());
                alvoniaService.getmPrinter().printStr("Terminal: " + config.getTerminal() + "\n");
                alvoniaService.getmPrinter().printStr("\n");

                alvoniaService.getmPrinter().printStr("\n");
                alvoniaService.getmPrinter().printStr("\n");
                alvoniaService.getmPrinter().printStr("\n");
                alvoniaService.getmPrinter().printStr("\n");
                alvoniaService.getmPrinter().printStr("\n");

                alvoniaService.getmPrinter().print();

            } catch (Exception ex) {
                Log.e("__LOG__", ex.getMessage());
            }
        }
        //GPOS 700
        if(config.getModeloGpos() == Modelo_GPOS.ALVONIA_GPOS_700){
            try {
                // This model prints only when the printer status reads OK. Any other status skips
                // the receipt without a message, and a GediException from the printer is
                // swallowed.
                String statusPrinter = String.valueOf(serviceGPos700.getPrinter().Status());
                if("OK".equals(statusPrinter)){

                    //cabeçalho

                    //nome da empresa
                    tPRNTR.DrawString(this, serviceGPos700.getPrinter(), "CENTER", 10, 10, "NORMAL", true, false, false, 18, config.getEmpName() + "\n");

                    //titulo
                    tPRNTR.DrawString(this, serviceGPos700.getPrinter(), "CENTER", 10, 10, "NORMAL", false, false, false, 14, "Comprovante de pagamento de pix\n");

                    //data e hora
                    tPRNTR.DrawString(this, serviceGPos700.getPrinter(), "LEFT", 10, 10, "NORMAL", false, false,false, 14, "Data: " + Util.DateToStr(new Date()) + "           " + Util.TimeToStr(new Date()).substring(0, 5) + "\n");

                    //linha
                    tPRNTR.DrawString(this, serviceGPos700.getPrinter(), "LEFT", 10, 10, "NORMAL", false, false,false, 14, "--------------------------------\n");

                    //txid
                    tPRNTR.DrawString(this, serviceGPos700.getPrinter(), "LEFT", 10, 10, "NORMAL", false, false,false, 14, "Txid: " + venda.getTxid() + "\n\n");

                    //valor
                    tPRNTR.DrawString(this, serviceGPos700.getPrinter(), "LEFT", 10, 10, "NORMAL", false, false,false, 14, "Valor: " + Util.FormatFloat(venda.getTotal() - venda.getVlDesconto()) + "\n\n");

                    //terminal
                    tPRNTR.DrawString(this, serviceGPos700.getPrinter(), "LEFT", 10, 10, "NORMAL", false, false,false, 14, "Terminal: " + config.getTerminal() + "\n");

                    // These trailing blank lines advance the paper past the printed text.
                    tPRNTR.DrawString(this, serviceGPos700.getPrinter(), "LEFT", 10, 10, "NORMAL", false, false, false, 14, "\n ");
                    tPRNTR.DrawString(this, serviceGPos700.getPrinter(), "LEFT", 10, 10, "NORMAL", false, false,false, 14, "\n ");
                    tPRNTR.DrawString(this, serviceGPos700.getPrinter(), "LEFT", 10, 10, "NORMAL", false, false,false, 14, "\n ");
                    tPRNTR.DrawString(this, serviceGPos700.getPrinter(), "LEFT", 10, 10, "NORMAL", false, false,false, 14, "\n ");
                    tPRNTR.DrawString(this, serviceGPos700.getPrinter(), "LEFT", 10, 10, "NORMAL", false, false,false, 14, "\n ");
                }
            } catch (GediException e) {
            }
        }


    }

    /**
     * Reloads the pending sale from the database and refreshes the net total and the item list,
     * whose adapter then holds the reloaded sale's items. It assumes a pending sale still exists.
     */
    public void refreshDadosVenda() {
        venda = vendaDAO.getVendaPendentePagamento();
        setDados();
    }
}
