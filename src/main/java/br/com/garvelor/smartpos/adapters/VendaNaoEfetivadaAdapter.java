/*
 * Lists sales whose PIX payment is not yet confirmed, one row per sale, each with a button that
 * asks the server about that sale's txid. When the server reports the PIX as paid, the sale is
 * marked paid in the local SQLite database, the list is reloaded from
 * VendaDAO.getVendaNaoEfetivada and a PIX receipt is printed through the TecToy printer held by
 * the application's Repositorio. The fields nomePagador, dtPagtoPix and pixPago are shared between
 * the list and the network callbacks and hold the result of the latest query. cancelarVenda first
 * asks the server to release any fueling records tied to the sale, and only deletes the sale
 * locally once the server accepts.
 */
package br.com.garvelor.smartpos.adapters;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.database.sqlite.SQLiteDatabase;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.TextView;
import android.widget.Toast;

import br.com.garvelor.smartpos.R;
import br.com.garvelor.smartpos.beans.AbastVendaAux;
import br.com.garvelor.smartpos.beans.Repositorio;
import br.com.garvelor.smartpos.beans.VItem;
import br.com.garvelor.smartpos.beans.Venda;
import br.com.garvelor.smartpos.conexao.ConexaoDb;
import br.com.garvelor.smartpos.dao.AbastecimentoDAO;
import br.com.garvelor.smartpos.dao.VItemDAO;
import br.com.garvelor.smartpos.dao.VendaDAO;
import br.com.garvelor.smartpos.enuns.TIPO_MENSAGEM;
import br.com.garvelor.smartpos.util.ToastMessage;
import br.com.garvelor.smartpos.util.Util;

import com.google.gson.JsonObject;
import com.koushikdutta.async.future.FutureCallback;
import com.koushikdutta.ion.Ion;

import java.text.NumberFormat;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;

public class VendaNaoEfetivadaAdapter extends BaseAdapter {

    private Context context;
    private List<Venda> vendaNaoEfetivadaList;
    /**
     * Day, month and four-digit year for the receipt's date, e.g. "05/03/2024".
     */
    private SimpleDateFormat formatoData = new SimpleDateFormat("dd/MM/yyyy");
    /**
     * Hour without a leading zero, so nine past five in the morning prints as "5:09" and the
     * receipt line is one character shorter than for two-digit hours.
     */
    private SimpleDateFormat formatoHora = new SimpleDateFormat("H:mm");
    private NumberFormat numberFormat;
    private Button btnConsultaTxid;
    private TextView txvIdTransacao;
    private TextView txvValorTransacao;
    private TextView txvDataTransacao;
    private TextView txvPagadorTransacao;

    /**
     * The database objects are recreated for each use rather than kept open; the paid branch of
     * ConsultarTransacao opens the connection and closes it in its finally block.
     */
    private ConexaoDb conexaoDb;
    private SQLiteDatabase dbSQLite;
    private VendaDAO vendaDAO;
    private VItemDAO itemDAO;

    /**
     * Payer name, payment date, raw date text and paid flag from the most recent server answer;
     * each query resets them before reading the new values.
     */
    private String nomePagador;
    private Date dtPagtoPix;
    private String xDataPagamento;
    private boolean pixPago;
    private Repositorio repositorio;
    private String baseUrl;
    private AbastecimentoDAO abastecimentoDAO;

    /**
     * The context must be an Activity whose Application is a Repositorio, otherwise the casts
     * below throw ClassCastException.
     */
    public VendaNaoEfetivadaAdapter(Context context, List<Venda> vendaNaoEfetivadaList) {
        this.context = context;
        this.vendaNaoEfetivadaList = vendaNaoEfetivadaList;
        // Uses the default locale with exactly two decimals, so a total of 12.5 shows as "12.50"
        // or "12,50" depending on the device locale.
        numberFormat = NumberFormat.getNumberInstance();
        numberFormat.setMinimumFractionDigits(2);
        numberFormat.setMaximumFractionDigits(2);
        repositorio = (Repositorio) ((Activity) this.context).getApplication();
        baseUrl = repositorio.getBaseUrl();
        abastecimentoDAO = new AbastecimentoDAO(context);
    }

    @Override
    public int getCount() {
        return vendaNaoEfetivadaList.size();
    }

    @Override
    public Object getItem(int i) {
        return vendaNaoEfetivadaList.get(i);
    }

    @Override
    public long getItemId(int i) {
        // The position doubles as the id, so ids shift when the list is reloaded.
        return i;
    }

    @Override
    public View getView(int i, View view, ViewGroup viewGroup) {
        // A new row is inflated on every call; the recycled view passed in is not reused.
        final View layout = LayoutInflater.from(context).inflate(R.layout.model_extrato_pix_adapter, null);
        // These view fields are overwritten for each row, so after a scroll they point at the last
        // row built; the click handler does not rely on them.
        txvIdTransacao = (TextView) layout.findViewById(R.id.txvIdTransacao);
        txvValorTransacao = (TextView) layout.findViewById(R.id.txvValorTransacao);
        txvDataTransacao = (TextView) layout.findViewById(R.id.txvDataTransacao);
        txvPagadorTransacao = (TextView) layout.findViewById(R.id.txvPagadorTransacao);
        btnConsultaTxid = (Button) layout.findViewById(R.id.btnConsultaTxid);

        txvIdTransacao.setText(vendaNaoEfetivadaList.get(i).getTxid());
        txvValorTransacao.setText(numberFormat.format(vendaNaoEfetivadaList.get(i).getTotal()));
        txvDataTransacao.setText(Util.DateToStr(vendaNaoEfetivadaList.get(i).getData()));
        // The payer is not known until the server is queried, so a placeholder is shown.
        txvPagadorTransacao.setText("---");
        // The Venda is stored in the button's tag and the position replaces the button's id, so
        // the click handler reads both back from the clicked view instead of capturing the loop
        // variables.
        btnConsultaTxid.setTag(vendaNaoEfetivadaList.get(i));
        btnConsultaTxid.setId(i);
        btnConsultaTxid.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                ConsultarTransacao((Venda) view.getTag(), view.getId());
            }
        });
        return layout;
    }

    private void ConsultarTransacao(Venda venda, int position) {
        // The waiting dialog is shown before the request and dismissed as the first step of the
        // callback, whatever the outcome.
        final AlertDialog alertDialog = Util.ExibirAguardando(context, "Aguarde a consulta");
        alertDialog.show();
        // The base URL is looked up again from the application instead of using the cached field;
        // for a txid of ABC the request path ends in "ConsultaPix/ABC".
        Ion.with(context)
                .load(((Repositorio) ((Activity) context).getApplication()).getBaseUrl() + "ConsultaPix/" + venda.getTxid())
                .asJsonObject()
                .setCallback(new FutureCallback<JsonObject>() {
                    @Override
                    public void onCompleted(Exception e, JsonObject result) {
                        alertDialog.dismiss();
                        if (e != null) {
                            new ToastMessage(context, "Falha ao consultar pix " +
                                    e.getMessage(), "Atenção", Toast.LENGTH_SHORT,
                                    ((Activity) context).getDrawable(R.drawable.ic_warning))
                                    .show();
                            return;
                        } else if (result == null) {
                            new ToastMessage(context, "Falha de comunicação com o servidor ",
                                    "Atenção",
                                    Toast.LENGTH_SHORT, ((Activity) context).getDrawable(R.drawable.ic_warning))
                                    .show();

                        } else {
                            // The answer is expected to hold a "result" array whose first element
                            // carries both the "Pix" object and a "msg" text.
                            JsonObject respJson = result.get("result").getAsJsonArray().get(0).getAsJsonObject();

                            JsonObject respDadosPix = respJson.get("Pix").getAsJsonObject();
                            if (respDadosPix != null && !respDadosPix.isJsonNull()) {
                                String error = respDadosPix.get("error").getAsString();
                                // An error flag of "1" shows the outer message from respJson, not
                                // anything inside the Pix object.
                                if ("1".equals(error)) {
                                    Util.Mensagem(context, "Atenção",
                                            respJson.get("msg").getAsString(),
                                            TIPO_MENSAGEM.ERROR, null);
                                } else {
                                    // Payer and payment date are cleared first, so blank fields
                                    // give no payer and the moment of this query, not the values
                                    // from an earlier query on this adapter.
                                    nomePagador = null;
                                    dtPagtoPix = new Date();
                                    if (respDadosPix.get("pagador") != null && !"".equals(respDadosPix.get("pagador").getAsString())) {
                                        nomePagador = respDadosPix.get("pagador").getAsString();
                                    }

                                    if (respDadosPix.get("dataPagamento") != null && !"".equals(respDadosPix.get("dataPagamento").getAsString())) {
                                        xDataPagamento = respDadosPix.get("dataPagamento").getAsString();
                                        // The raw text is kept in xDataPagamento and converted
                                        // with Util.ConverteTimeStamp; when absent, dtPagtoPix
                                        // stays at the moment of this query.
                                        dtPagtoPix = Util.ConverteTimeStamp(xDataPagamento);
                                    }

                                    // The comparison ignores case, so "SIM" or "Sim" also count as
                                    // paid; any other value leads to the pending message.
                                    pixPago = "sim".equalsIgnoreCase(respDadosPix.get("pago").getAsString());
                                    if (pixPago) {
                                        try {
                                            conexaoDb = new ConexaoDb(context);
                                            dbSQLite = conexaoDb.getWritableDatabase();
                                            vendaDAO = new VendaDAO(context, dbSQLite);
                                            // The sale's horas are set to the moment of
                                            // confirmation, while the receipt below prints the
                                            // payment date from the server.
                                            venda.setPago("pago");
                                            venda.setPagador(nomePagador);
                                            venda.setHoras(new Date());
                                            vendaDAO.update(venda);
                                            // Reloading from the database drops the sale just
                                            // marked paid from the list shown.
                                            vendaNaoEfetivadaList = vendaDAO.getVendaNaoEfetivada();
                                            notifyDataSetChanged();
                                            //fazer impressão

                                            try {
                                                // Printing has its own try so that a printer failure
                                                // is reported but does not undo the database update
                                                // already made.
                                                repositorio.getTecToy().imprimir(Util.TECTOY_STR_LIGA_NEGRITO + Util.TECTOY_STR_LIGA_CENTRO + "Comprovante PIX\n"
                                                        + Util.TECTOY_STR_DESLIGA_CENTRO + Util.TECTOY_STR_DESLIGA_NEGRITO);
                                                repositorio.getTecToy().imprimir("--------------------------------\n");
                                                // "Pagador: " takes nine characters, and clipping
                                                // the name to 23 keeps the line at 32, the width of
                                                // the dashed separator.
                                                repositorio.getTecToy().imprimir("Pagador: " + Util.Elipsize(nomePagador, 23) + "\n");
                                                repositorio.getTecToy().imprimir("Data: " + formatoData.format(dtPagtoPix) + "           " + formatoHora.format(dtPagtoPix) + "\n");
                                                repositorio.getTecToy().imprimir("Cod: " + venda.getTxid() + "\n\n\n\n");
                                                // The printed amount is the total minus the
                                                // discount, e.g. 50.00 with 5.00 off prints 45.00,
                                                // while the list row shows the total alone.
                                                repositorio.getTecToy().imprimir(Util.TECTOY_STR_LIGA_NEGRITO + "Valor: R$ " + Util.FormatFloat(venda.getTotal() - venda.getVlDesconto()) + "\n\n\n\n");
                                                repositorio.getTecToy().imprimir("   ");

                                            } catch (Exception erro) {
                                                Util.Mensagem(context, "Erro impressão",
                                                        erro.getMessage(),
                                                        TIPO_MENSAGEM.ERROR, null);
                                            }

                                        } finally {
                                            // Runs whether the update or reload succeeded or
                                            // threw, so the connection opened above is always
                                            // closed.
                                            dbSQLite.close();
                                        }

                                    } else {
                                        // An unpaid PIX leaves the database and list unchanged.
                                        Util.Mensagem(context, "Consulta transação",
                                                "Transação pendente de pagamento",
                                                TIPO_MENSAGEM.INFORMATION, null);
                                    }
                                }


                            }

                        }


                    }
                });
    }


    private void cancelarVenda(Venda venda) {
        //Exclui a venda do banco
        List<AbastVendaAux> abastVendaList = new ArrayList<>();
        // Only items with a positive fueling id are sent to the server; other items are simply
        // deleted with the sale.
        for (VItem vItem : venda.getItens()) {
            //Se item foi abastecimento
            if (vItem.getIdAbast() > 0) {
                AbastVendaAux item = new AbastVendaAux();
                item.setControle(vItem.getIdAbast());
                abastVendaList.add(item);
            }
        }

        // When fueling records are involved, the local deletion waits for the server to release
        // them, so nothing is removed locally if the request fails.
        if (abastVendaList.size() > 0) {
            //Libera o abastecimento no servidor
            Ion.with(context)
                    .load(((Repositorio) ((Activity) context).getApplication()).getBaseUrl() + "LiberaAbastecimento")
                    .setJsonPojoBody(abastVendaList)
                    .asJsonObject()
                    .setCallback(new FutureCallback<JsonObject>() {
                        @Override
                        public void onCompleted(Exception e, JsonObject result) {

                            if (e != null) {
                                Toast.makeText(context, "Falha ao liberar abastecimento " + e.getMessage(), Toast.LENGTH_SHORT).show();
                                return;
                            } else if (result == null) {
                                Toast.makeText(context, "Falha de comunicação com o servidor ", Toast.LENGTH_SHORT).show();
                                return;
                            } else {
                                JsonObject respJson = result.get("result").getAsJsonArray().get(0).getAsJsonObject();
                                String error = respJson.get("error").getAsString();
                                // Only an error code of "0" counts as success; any other code
                                // leads to the retry prompt.
                                if ("0".equals(error)) {

                                    vendaDAO = new VendaDAO(context, dbSQLite);
                                    itemDAO = new VItemDAO(context, dbSQLite);
                                    // Fueling records are unlinked from the sale and its items are
                                    // deleted by sale id before the sale row itself is removed.
                                    abastecimentoDAO.ClearIdVenda(venda.getId());
                                    itemDAO.deleteItem(venda.getId());
                                    vendaDAO.deleteVenda(venda.getId());
                                    vendaNaoEfetivadaList = vendaDAO.getVendaNaoEfetivada();
                                    // When no unconfirmed sales remain, the screen is closed
                                    // instead of showing an empty list.
                                    if (vendaNaoEfetivadaList.size() == 0) {
                                        //Saio da tela de venda não concluida
                                        ((Activity) context).finish();
                                    } else {
                                        notifyDataSetChanged();
                                    }
                                } else {
                                    Util.Confirm(context, "Falha ao cancelar venda", "Falha ao cancelar venda, tentar novamente?", new DialogInterface.OnClickListener() {
                                        @Override
                                        public void onClick(DialogInterface dialogInterface, int i) {
                                            // Confirming repeats the whole cancellation, including
                                            // a new release request for the same fueling records.
                                            cancelarVenda(venda);
                                        }
                                    });
                                }
                            }
                        }
                    });
        } else {
            // With no fueling items, the sale is deleted locally at once without contacting the
            // server.
            itemDAO = new VItemDAO(context, dbSQLite);
            vendaDAO = new VendaDAO(context, dbSQLite);
            abastecimentoDAO.ClearIdVenda(venda.getId());
            itemDAO.deleteItem(venda.getId());
            vendaDAO.deleteVenda(venda.getId());
        }


    }

}
