/*
 * Shows the fuellings recorded for one nozzle and moves a chosen one into the pending sale before
 * handing over to the sale-closing screen. Each load fetches the nozzle's list from the server,
 * rewrites the local fuelling rows for that nozzle and rebuilds the adapter from what the local
 * table then holds. Tapping an entry first checks with the server that the fuelling is released.
 * Only then is it added as an item of the pending sale, linked to that sale locally and taken out
 * of the list. The writable database opened in onCreate is shared by the sale and sale-item DAOs
 * and stays open until onDestroy.
 */
package br.com.garvelor.smartpos.activitys;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.database.sqlite.SQLiteDatabase;
import android.os.AsyncTask;
import android.os.Bundle;
import android.util.Log;
import android.view.Menu;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ListView;
import android.widget.Toast;

import androidx.activity.result.ActivityResultLauncher;
import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.view.menu.MenuView;
import androidx.appcompat.widget.Toolbar;
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;

import br.com.garvelor.smartpos.R;
import br.com.garvelor.smartpos.adapters.AbastecimentosAdapter;
import br.com.garvelor.smartpos.beans.Abastecimento;
import br.com.garvelor.smartpos.beans.Bico;
import br.com.garvelor.smartpos.beans.Repositorio;
import br.com.garvelor.smartpos.beans.VItem;
import br.com.garvelor.smartpos.beans.Venda;
import br.com.garvelor.smartpos.conexao.ConexaoDb;
import br.com.garvelor.smartpos.dao.AbastecimentoDAO;
import br.com.garvelor.smartpos.dao.VItemDAO;
import br.com.garvelor.smartpos.dao.VendaDAO;
import br.com.garvelor.smartpos.enuns.TIPO_MENSAGEM;
import br.com.garvelor.smartpos.util.ServidorMetodos;
import br.com.garvelor.smartpos.util.ToastMessage;
import br.com.garvelor.smartpos.util.Util;

import com.google.android.material.floatingactionbutton.ExtendedFloatingActionButton;
import com.google.gson.JsonArray;
import com.google.gson.JsonObject;
import com.journeyapps.barcodescanner.ScanContract;
import com.journeyapps.barcodescanner.ScanOptions;
import com.koushikdutta.async.future.FutureCallback;
import com.koushikdutta.ion.Ion;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.List;

public class AbastecimentosActivity extends AppCompatActivity {
private MenuView.ItemView menu_imprimir_transacao;
    private Toolbar actionBar;
    /**
     * Single writable connection handed to vendaDAO and vItemDAO. It is opened in onCreate before
     * either DAO is built and closed in onDestroy.
     */
    private SQLiteDatabase dbSQLite;
    private ListView lstAbastecimento;
    private AlertDialog alertDialog;
    /**
     * Nozzle number taken from the intent extra "bico", 0 when absent. It is the key for the
     * server list URL and for the local delete and query by nozzle.
     */
    private int bico;
    private ServidorMetodos servidorMetodos;
    /**
     * List behind the adapter and indexed by the click handler. Each load replaces it together
     * with the adapter, so a tap position always refers to the list on screen.
     */
    private List<Abastecimento> abastecimentos;
    private AbastecimentosAdapter adapter;
    private AbastecimentoDAO abastecimentoDAO;
    private List<Bico> bicos;
    private VendaDAO vendaDAO;
    private VItemDAO vItemDAO;
    private ConexaoDb conexaoDb;
    private SwipeRefreshLayout swipeAbast;
    private ExtendedFloatingActionButton btnVoltar, btnFinalizarVenda;
    /**
     * Handed to every adapter built here; its scan results come back through the callback
     * registered in onCreate.
     */
    private ActivityResultLauncher<ScanOptions> barcodeLauncher;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
        setContentView(R.layout.activity_abastecimentos);


        // The connection must exist before the two DAOs below are built, because they receive it
        // in their constructors.
        this.conexaoDb = new ConexaoDb(this);
        this.dbSQLite = conexaoDb.getWritableDatabase();
        this.vendaDAO = new VendaDAO(this, dbSQLite);
        this.vItemDAO = new VItemDAO(this, dbSQLite);
        this.abastecimentoDAO = new AbastecimentoDAO(this);
        this.abastecimentos = new ArrayList<>();
        this.servidorMetodos = new ServidorMetodos(this);
        this.btnVoltar = (ExtendedFloatingActionButton) findViewById(R.id.btnVoltar);
        this.btnFinalizarVenda = (ExtendedFloatingActionButton) findViewById(R.id.btnFinalizarVenda);
        this.lstAbastecimento = (ListView) findViewById(R.id.lstAbastecimentos);
        lstAbastecimento.setChoiceMode(ListView.CHOICE_MODE_SINGLE);
        bico = getIntent().getIntExtra("bico", 0);

        // Registered during onCreate, as the Activity Result API requires before the activity
        // starts. Scanned text goes to the current adapter's pegarQrCode. Any exception is shown
        // as an error dialog, including the case where no list has loaded yet and adapter is still
        // null.
        this.barcodeLauncher = registerForActivityResult(new ScanContract(),
                result -> {
                    try {
                        adapter.pegarQrCode(result.getContents());
                    } catch (Exception ex) {
                        Util.Mensagem(this, "Ler QrCode", "Falha setar QrCode " + ex.getMessage(), TIPO_MENSAGEM.ERROR, null);
                    }
                });


        this.swipeAbast = (SwipeRefreshLayout) findViewById(R.id.swipeAbast);
        // Pull-to-refresh reruns the full server load, which also rewrites the local rows for this
        // nozzle.
        swipeAbast.setOnRefreshListener(new SwipeRefreshLayout.OnRefreshListener() {
            @Override
            public void onRefresh() {
                carregarAbastecimento();
            }
        });


        this.actionBar = (Toolbar) findViewById(R.id.actionBar);
        setSupportActionBar(this.actionBar);

        btnVoltar.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {

                finish();
            }
        });

        btnFinalizarVenda.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {

                finalizarVenda();
            }
        });

        lstAbastecimento.setOnItemClickListener(new AdapterView.OnItemClickListener() {


            @Override
            public void onItemClick(AdapterView<?> adapterView, View view, int i, long l) {
                // Captured as final so the server callback below works on this exact fuelling even
                // if the list is replaced meanwhile.
                final Abastecimento abastecimento = abastecimentos.get(i);
                String controleAbast = String.valueOf(abastecimento.getControle());
                // The result is used without a null check. A pending sale that already has any
                // item blocks the tap, so each sale started from this screen carries one fuelling.
                Venda venda = vendaDAO.getVendaPendentePagamento();
                if (!venda.getItens().isEmpty()) {
                    new ToastMessage(AbastecimentosActivity.this, "Limite de abastecimento excedido, favor finalizar a venda", "Atenção", Toast.LENGTH_SHORT, getResources().getDrawable(R.drawable.ic_warning)).show();
                } else {
                    new AsyncTask<Void, Void, Boolean>() {

                        @Override
                        protected void onPreExecute() {
                            super.onPreExecute();
                            // Runs on the UI thread before the request is queued, so the wait
                            // dialog is already showing when the callback dismisses it.
                            alertDialog = Util.ExibirAguardando(AbastecimentosActivity.this, "Aguarde");
                            alertDialog.show();
                        }

                        @Override
                        protected Boolean doInBackground(Void... voids) {
                            // Ion only queues the request. The answer is handled later in the
                            // callback, so doInBackground returns true at once, whatever the
                            // server replies; the wait dialog stays until that answer.
                            Ion.with(AbastecimentosActivity.this)
                                    .load(((Repositorio) getApplication()).getBaseUrl() + "CheckAbastLiberado/" + controleAbast)
                                    .setTimeout(3000)
                                    .asJsonObject()
                                    .setCallback(new FutureCallback<JsonObject>() {
                                        @Override
                                        public void onCompleted(Exception e, JsonObject result) {
                                            // Dismissed first so the dialog closes on error, on an
                                            // empty reply and on success alike.
                                            alertDialog.dismiss();
                                            try {
                                                if (e != null) {

                                                    Toast.makeText(AbastecimentosActivity.this, "Falha ao checar abastecimento liberado " + e.getMessage(), Toast.LENGTH_SHORT).show();

                                                } else if (result == null) {

                                                    Toast.makeText(AbastecimentosActivity.this, "Falha de comunicação com o servidor ", Toast.LENGTH_SHORT).show();

                                                } else {
                                                    // Expects {"result":[{"abast":...}]}. Any value
                                                    // other than the exact string "liberado" counts as
                                                    // blocked. A missing key throws and ends in the
                                                    // catch below.
                                                    String retorno = result.get("result").getAsJsonArray().get(0).getAsJsonObject().get("abast").getAsString();
                                                    if (!"liberado".equals(retorno)) {
                                                        new ToastMessage(AbastecimentosActivity.this, "Abastecimento bloqueado", "Atenção", Toast.LENGTH_SHORT, getResources().getDrawable(R.drawable.ic_warning)).show();
                                                    } else {
                                                        // The pending sale is read again at callback time.
                                                        // An id of 0 marks one not yet stored, so it is
                                                        // inserted first; the id read from venda afterwards
                                                        // is the one used for the item and for the link.
                                                        Venda venda = vendaDAO.getVendaPendentePagamento();
                                                        if (venda.getId() == 0) {
                                                            vendaDAO.insert(venda);
                                                        }
                                                        VItem item = new VItem();
                                                        item.setIdVenda(venda.getId());
                                                        item.setIdAbast(abastecimento.getControle());
                                                        item.setUnitario(abastecimento.getPreco());
                                                        item.setQtde(abastecimento.getQtde());
                                                        item.setTotal(abastecimento.getTotal());
                                                        item.setBico(abastecimento.getBico());
                                                        item.setCodProd(abastecimento.getCodProd());
                                                        item.setVlDesconto(abastecimento.getVlDesconto());
                                                        item.setDescProd(abastecimento.getDescProd());
                                                        vItemDAO.insert(item);
                                                        // Adds to the stored running total. For example, a
                                                        // sale at 0 plus an item of 120 is saved as 120.
                                                        venda.setTotal(venda.getTotal() + item.getTotal());
                                                        // Overwrites rather than adds. This matches the
                                                        // item's own discount because the sale holds only
                                                        // this one fuelling.
                                                        venda.setVlDesconto(abastecimento.getVlDesconto());
                                                        vendaDAO.update(venda);
                                                        // Ties the local fuelling row to the sale before it
                                                        // leaves the list. The fuelling was taken at click
                                                        // time, so a refresh of the list meanwhile changes
                                                        // neither the item nor the row removed.
                                                        abastecimentoDAO.updateIdVenda(venda.getId(), abastecimento.getControle());
                                                        abastecimentos.remove(abastecimento);
                                                        adapter.notifyDataSetChanged();
                                                        // Moves on at once to closing the sale, which
                                                        // finishes this screen.
                                                        finalizarVenda();
                                                    }
                                                }
                                            } catch (Exception ex) {
                                                Util.Mensagem(AbastecimentosActivity.this, "Abastecimento", "Falha ao adicionar abastecimento " + ex.getMessage(), TIPO_MENSAGEM.ERROR, null);
                                            }
                                        }
                                    });

                            return true;
                        }

                        @Override
                        protected void onPostExecute(Boolean aBoolean) {
                            super.onPostExecute(aBoolean);
                        }

                    }.execute();
                }
            }
        });

        // The load is queued before the connectivity check below, so it is issued even when that
        // check then closes the screen.
        carregarAbastecimento();


        // With no network the user sees a warning and the activity finishes.
        if (!Util.VerificaConexao(this)) {
            new ToastMessage(AbastecimentosActivity.this, "Sem conexão com a rede", "Atenção", Toast.LENGTH_SHORT, getResources().getDrawable(R.drawable.ic_warning)).show();
            this.finish();
        }



    }

    /**
     * Replaces the local rows for this nozzle with two fixed fuellings and shows them. Both
     * entries use controle 100 and id 100.
     */
    private void GerarAbastecimento() {
        this.abastecimentoDAO.deleteByBico(bico);
        Abastecimento abastecimento = new Abastecimento();
        abastecimento.setBico(bico);
        abastecimento.setQtde(20);
        abastecimento.setControle(100);
        abastecimento.setData(Calendar.getInstance().getTime());
        abastecimento.setHoras(Calendar.getInstance().getTime());
        abastecimento.setCodProd(bico);
        abastecimento.setId(100);

        // Price and total depend on the nozzle. For nozzle 3 the first entry gets 4.05 and 100,
        // and the second entry gets 4.05 and 80. Nozzles other than 1 to 4 leave price and total
        // unset.
        if (bico == 1) {
            abastecimento.setPreco(6.05);
            abastecimento.setTotal(120);
        } else if (bico == 2) {
            abastecimento.setPreco(6.05);
            abastecimento.setTotal(125);
        } else if (bico == 3) {
            abastecimento.setPreco(4.05);
            abastecimento.setTotal(100);
        } else if (bico == 4) {
            abastecimento.setPreco(6.15);
            abastecimento.setTotal(100);
        }

        this.abastecimentoDAO.insert(abastecimento);
        this.abastecimentos.add(abastecimento);

        // A new object is built for the second entry, so the instance already added to the list is
        // not changed.
        abastecimento = new Abastecimento();
        abastecimento.setBico(bico);
        abastecimento.setQtde(20);
        abastecimento.setControle(100);
        abastecimento.setData(Calendar.getInstance().getTime());
        abastecimento.setHoras(Calendar.getInstance().getTime());
        abastecimento.setCodProd(bico);
        abastecimento.setId(100);

        if (bico == 1) {
            abastecimento.setPreco(6.05);
            abastecimento.setTotal(120);
        } else if (bico == 2) {
            abastecimento.setPreco(6.05);
            abastecimento.setTotal(125);
        } else if (bico == 3) {
            abastecimento.setPreco(4.05);
            abastecimento.setTotal(80);
        } else if (bico == 4) {
            abastecimento.setPreco(6.15);
            abastecimento.setTotal(100);
        }

        this.abastecimentoDAO.insert(abastecimento);
        this.abastecimentos.add(abastecimento);

        // A new adapter is built over the field list, which now holds both entries.
        this.adapter = new AbastecimentosAdapter(barcodeLauncher, this, this.abastecimentos);
        lstAbastecimento.setAdapter(this.adapter);
    }

    /**
     * Opens the closing screen only when a pending sale exists. Otherwise it shows an information
     * message and leaves this screen open.
     */
    private void finalizarVenda() {
        // Rebuilt over the same shared connection each time it is called.
        this.vendaDAO = new VendaDAO(this, this.dbSQLite);
        if (!this.vendaDAO.existeVendaPendentePagamento()) {
            Util.Mensagem(this, "Atenção", "Nenhum item lançado", TIPO_MENSAGEM.INFORMATION, null);
        } else {
            startActivity(new Intent(this, FinalizaVendaActivity.class));
            // Finishing here keeps the back button from returning to this list after the sale
            // screen opens.
            finish();

        }
    }

    @Override
    protected void onDestroy() {
        // Closes the connection the sale and item DAOs use, so none of their calls may run after
        // this point.
        dbSQLite.close();
        super.onDestroy();
    }

    /**
     * Pulls the nozzle's fuellings from the server, syncs them into the local table and rebuilds
     * the list from that table. The spinner is turned on here and off in the callback for every
     * outcome.
     */
    private void carregarAbastecimento() {
        this.swipeAbast.setRefreshing(true);
        Ion.with(this)
                .load(((Repositorio) this.getApplication()).getBaseUrl() + "AbastecimentosList/" + bico)
                .setTimeout(5000)
                .asJsonObject()
                .setCallback(new FutureCallback<JsonObject>() {

                    @Override
                    public void onCompleted(Exception e, JsonObject result) {
                        swipeAbast.setRefreshing(false);
                        try {
                            // A transport error shows a dialog whose button closes the screen. An
                            // empty reply, in contrast, only shows a message and keeps the screen
                            // open.
                            if (e != null)
                                Util.Mensagem(AbastecimentosActivity.this, "Atenção", "Falha ao buscar lista de abastecimentos " + e.getMessage(), TIPO_MENSAGEM.INFORMATION, new DialogInterface.OnClickListener() {
                                    @Override
                                    public void onClick(DialogInterface dialogInterface, int i) {
                                        finish();
                                    }
                                });
                            else if (result == null)
                                Util.Mensagem(AbastecimentosActivity.this, "Atenção", "Falha de comunicação com o servidor", TIPO_MENSAGEM.INFORMATION, null);
                            else {
                                // Expects {"result":[{"abastecimentos":[...]}]}. If this path is
                                // missing, the exception reaches the outer catch before any local
                                // row is touched.
                                JsonArray abastList = result.get("result").getAsJsonArray().get(0).getAsJsonObject().get("abastecimentos").getAsJsonArray();

                                // Local rows for the nozzle are cleared before parsing. If a later
                                // entry fails, the rows cleared here stay gone and entries already
                                // inserted stay in place.
                                abastecimentoDAO.deleteByBico(bico);
                                Abastecimento abastecimento;

                                Log.d("__ABAST__", abastList.toString());

                                for (int i = 0; i < abastList.size(); i++) {
                                    abastecimento = new Abastecimento();
                                    // This read has no local catch, so an entry without "controle"
                                    // aborts the whole load.
                                    abastecimento.setControle(abastList.get(i).getAsJsonObject().get("controle").getAsInt());
                                    try {

                                        abastecimento.setData(Util.ConverteDate(abastList.get(i).getAsJsonObject().get("data").getAsString()));

                                    } catch (Exception ex) {
                                    }
                                    try {
                                        // "horas" is set only when present and not JSON null. An
                                        // unparsable value is swallowed by the empty catch below,
                                        // like a bad "data".
                                        if (abastList.get(i).getAsJsonObject().get("horas") != null && !abastList.get(i).getAsJsonObject().get("horas").isJsonNull())
                                            abastecimento.setHoras(Util.ConverteTimeStamp(abastList.get(i).getAsJsonObject().get("horas").getAsString()));

                                        // These fields are mandatory. The catch rethrows, so a
                                        // missing or wrong-typed one aborts the load through the
                                        // outer catch. The server's "bomba" is stored as the
                                        // nozzle, and "preco" is read as a float.
                                        abastecimento.setControle(abastList.get(i).getAsJsonObject().get("controle").getAsInt());
                                        abastecimento.setQtde(abastList.get(i).getAsJsonObject().get("qtde").getAsDouble());
                                        abastecimento.setBico(abastList.get(i).getAsJsonObject().get("bomba").getAsInt());
                                        abastecimento.setCodProd(abastList.get(i).getAsJsonObject().get("codprod").getAsInt());
                                        abastecimento.setTotal(abastList.get(i).getAsJsonObject().get("total").getAsDouble());
                                        abastecimento.setPreco(abastList.get(i).getAsJsonObject().get("preco").getAsFloat());
                                        abastecimento.setRegistro(abastList.get(i).getAsJsonObject().get("registro").getAsInt());
                                        abastecimento.setTerminal(abastList.get(i).getAsJsonObject().get("terminal").getAsInt());
                                    } catch (Exception erro) {
                                        throw erro;
                                    }
                                    try {
                                        // Optional. A missing "descProd" leaves the description
                                        // unset.
                                        abastecimento.setDescProd(abastList.get(i).getAsJsonObject().get("descProd").getAsString());
                                    } catch (Exception ex) {
                                    }
                                    try {
                                        // Mandatory. Only the exact value "S" marks the fuelling
                                        // as scored, and a missing key aborts the load.
                                        abastecimento.setPontuado("S".equals(abastList.get(i).getAsJsonObject().get("pontuado").getAsString()));
                                    } catch (Exception ex) {
                                        throw ex;
                                    }


                                    try {
                                        // Optional. A missing or unparsable "dh_insert" leaves the
                                        // insert timestamp unset.
                                        abastecimento.setDhInsert(Util.StrToTimeStamp(abastList.get(i).getAsJsonObject().get("dh_insert").getAsString()));
                                    } catch (Exception ex) {
                                    }
                                    try {
                                        // When "identified" is missing, it defaults to an empty
                                        // string.
                                        abastecimento.setIdentified(abastList.get(i).getAsJsonObject().get("identified").getAsString());
                                    } catch (Exception ex) {
                                        try {
                                            abastecimento.setIdentified("");
                                        } catch (Exception exx) {
                                            throw exx;
                                        }
                                    }
                                    try {
                                        // When "id_frentista" is missing, it defaults to 0.
                                        abastecimento.setIdFrentista(abastList.get(i).getAsJsonObject().get("id_frentista").getAsInt());
                                    } catch (Exception ex) {
                                        try {
                                            abastecimento.setIdFrentista(0);
                                        } catch (Exception exx) {
                                            throw exx;
                                        }
                                    }

                                    try {
                                        // The attendant name is set only when the key exists and
                                        // the value is not empty. Any failure here is ignored.
                                        if (abastList.get(i).getAsJsonObject().get("nome_frentista") != null && !"".equals(abastList.get(i).getAsJsonObject().get("nome_frentista").getAsString())) {
                                            abastecimento.setNomeFrentista(abastList.get(i).getAsJsonObject().get("nome_frentista").getAsString());
                                        }

                                    } catch (Exception ex) {
                                    }

                                    try {
                                        // A scored fuelling is removed locally by controle. An
                                        // unscored one is inserted only when vItemDAO.isBloqueado
                                        // and abastecimentoDAO.getByControle both return false for
                                        // its controle.
                                        if (abastecimento.isPontuado()) {
                                            abastecimentoDAO.deleteByControle(abastecimento.getControle());
                                        } else if (!vItemDAO.isBloqueado(abastecimento.getControle()) && !abastecimentoDAO.getByControle(abastecimento.getControle())) {
                                            abastecimentoDAO.insert(abastecimento);
                                        }
                                    } catch (Exception ex) {

                                        throw ex;
                                    }
                                }

                                // The list comes from the local table, not from the JSON, so only
                                // rows that survived the sync above are shown.
                                abastecimentos = abastecimentoDAO.getByBico(bico);
                                adapter = new AbastecimentosAdapter(barcodeLauncher, AbastecimentosActivity.this, abastecimentos);
                                lstAbastecimento.setAdapter(adapter);
                            }
                        } catch (Exception ex) {
                            // Every exception rethrown in the loop, and any parsing error, ends
                            // here as one error dialog. The spinner is already off at this point.
                            Util.Mensagem(AbastecimentosActivity.this, "Atenção", "Falha ao carregar abastecimento " + ex.getMessage(), TIPO_MENSAGEM.ERROR, null);
                        }

                    }
                });

    }


    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // Reuses the transactions menu and hides its first item, so that item never shows on this
        // screen.
        getMenuInflater().inflate(R.menu.menu_transacoes, menu);
        menu.getItem(0).setVisible(false);
        return true;
    }


}
