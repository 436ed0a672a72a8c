/*
 * Lists Pix sales as rows, each showing its code, date and time, net amount and either the payer
 * or a struck-through "not finished" warning with a button to query again. The button leads to
 * ConsultarTransacao, which asks the server for that txid's status. On a paid reply it marks the
 * sale as paid in local SQLite, has the hosting ExtratoPixActivity reload for the stored date and
 * hour range, and prints a receipt on the configured terminal model. cancelarVenda first asks the
 * server to release any linked fuel dispensings, then deletes the sale and its items locally. The
 * context must be an ExtratoPixActivity whose Application is a Repositorio, and the range setters
 * should be called before any query or cancel.
 */
package br.com.garvelor.smartpos.adapters;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.database.sqlite.SQLiteDatabase;
import android.graphics.Paint;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.TextView;
import android.widget.Toast;

import br.com.garvelor.smartpos.R;
import br.com.garvelor.smartpos.activitys.ExtratoPixActivity;
import br.com.garvelor.smartpos.beans.AbastVendaAux;
import br.com.garvelor.smartpos.beans.Repositorio;
import br.com.garvelor.smartpos.beans.VItem;
import br.com.garvelor.smartpos.beans.Venda;
import br.com.garvelor.smartpos.conexao.ConexaoDb;
import br.com.garvelor.smartpos.dao.AbastecimentoDAO;
import br.com.garvelor.smartpos.dao.VItemDAO;
import br.com.garvelor.smartpos.dao.VendaDAO;
import br.com.garvelor.smartpos.enuns.Modelo_GPOS;
import br.com.garvelor.smartpos.enuns.TIPO_MENSAGEM;
import br.com.garvelor.smartpos.util.AlvoniaService;
import br.com.garvelor.smartpos.util.ToastMessage;
import br.com.garvelor.smartpos.util.Util;
import br.com.garvelor.smartpos.util.alvonia.AlvoniaPos700Service;
import br.com.garvelor.smartpos.util.alvonia.tPRNTR;

import com.google.gson.JsonObject;
import com.koushikdutta.async.future.FutureCallback;
import com.koushikdutta.ion.Ion;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;

/**
 * Adapter over a list of Venda; list position doubles as the row id.
 */
public class ExtratoPixAdapter extends BaseAdapter {

    private Context context;
    private List<Venda> vendaList;
    /**
     * A new connection is opened for each database step and closed in that step's finally block,
     * so no connection stays open between steps.
     */
    private ConexaoDb conexaoDb;
    private SQLiteDatabase dbSQLite;
    private AbastecimentoDAO abastecimentoDAO;
    private VendaDAO vendaDAO;
    private VItemDAO itemDAO;
    /**
     * Reload filter handed to carregarDados after an update or delete; stays null until its setter
     * is called.
     */
    private Date datai;
    private Date dataf;
    private String hInicial;
    private String hFinal;
    /**
     * At most one of the two Alvonia services is created in the constructor, chosen by the
     * configured model; TECTOY printing goes through the Repositorio instead.
     */
    private AlvoniaService alvoniaService;
    private Repositorio repositorio;
    private AlvoniaPos700Service serviceGPos700;

    /**
     * Payment date and time on receipts; "H:mm" prints the hour without a leading zero, as in
     * 9:05.
     */
    private SimpleDateFormat formatoData = new SimpleDateFormat("dd/MM/yyyy");
    private SimpleDateFormat formatoHora = new SimpleDateFormat("H:mm");

    /**
     * Overwritten on every getView call, so these point at the most recently inflated row; the
     * click handler reads the tag and id of the clicked button instead.
     */
    private Button btnConsultaTxid;
    /**
     * Results of the latest query, kept in fields; the query callback clears payer and date before
     * filling them.
     */
    private String nomePagador;
    private String xDataPagamento;
    private boolean pixPago;
    private Date dtPagtoPix;
    /**
     * Read once here, while ConsultarTransacao reads the base URL from the Application again on
     * each call.
     */
    private String baseUrl;

    private TextView txvIdTransacao, txvDataTransacao, txvValorTransacao, txvPagadorTransacao;

    /**
     * Casts the context to Activity and its Application to Repositorio, so any other context
     * throws ClassCastException here.
     */
    public ExtratoPixAdapter(Context context, List<Venda> vendaList) {
        this.context = context;
        this.vendaList = vendaList;
        this.repositorio=(Repositorio)((Activity) context).getApplication();
        this.baseUrl = repositorio.getBaseUrl();
        // For GPOS 800 only AlvoniaService is built, and for GPOS 700 only AlvoniaPos700Service;
        // with any other model both stay null.
        if (repositorio.getConfig().getModeloGpos() == Modelo_GPOS.ALVONIA_GPOS_800) {
            alvoniaService = new AlvoniaService(context);
        }
        if (repositorio.getConfig().getModeloGpos() == Modelo_GPOS.ALVONIA_GPOS_700) {
            serviceGPos700 = new AlvoniaPos700Service(context);
        }
    }

    @Override
    public int getCount() {
        // Reflects whatever list setVendaList last installed.
        return vendaList.size();
    }

    @Override
    public Object getItem(int i) {
        return vendaList.get(i);
    }

    @Override
    public long getItemId(int i) {
        return i;
    }

    @Override
    public View getView(final int i, View view, ViewGroup viewGroup) {
        // Inflates a fresh row on every call and ignores the recycled view, so leftover state from
        // a reused row never carries over.
        View v = LayoutInflater.from(context).inflate(R.layout.model_extrato_pix_adapter, null);
        this.txvIdTransacao = v.findViewById(R.id.txvIdTransacao);
        this.txvDataTransacao = v.findViewById(R.id.txvDataTransacao);
        this.txvValorTransacao = v.findViewById(R.id.txvValorTransacao);
        this.txvPagadorTransacao = v.findViewById(R.id.txvPagadorTransacao);
        this.btnConsultaTxid = v.findViewById(R.id.btnConsultaTxid);
        // The Venda rides in the tag and the position replaces the view id, so the listener
        // recovers both from the clicked view without capturing i.
        btnConsultaTxid.setTag(vendaList.get(i));
        btnConsultaTxid.setId(i);
        btnConsultaTxid.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {

                Venda venda = (Venda) view.getTag();
                int pos = view.getId();

                ConsultarTransacao(venda, pos);

            }
        });


        txvIdTransacao.setText("Cód: " + vendaList.get(i).getTxid());
        // Keeps the first five characters of the formatted time, so a string such as "14:32:10"
        // shows as "14:32"; a shorter string makes substring throw.
        txvDataTransacao.setText("Data: " + Util.DateToStr(vendaList.get(i).getData()) + " " + Util.TimeToStr(vendaList.get(i).getHoras()).substring(0, 5));
        // Shows the net amount, total minus discount; for example 50.00 with a 5.00 discount shows
        // 45.00.
        txvValorTransacao.setText("Valor: R$ " + Util.FormatFloat(vendaList.get(i).getTotal() - vendaList.get(i).getVlDesconto()));

        // Only the exact string "pago" counts as paid; null or any other value takes the
        // unfinished branch.
        if (vendaList.get(i).getPago() != null && "pago".equals(vendaList.get(i).getPago())) {
            // Any exception while formatting the payer leaves just the "Pagador: " label.
            try {
                txvPagadorTransacao.setText("Pagador: " + Util.OnlyNumber(vendaList.get(i).getPagador()));
            } catch (Exception err) {
                txvPagadorTransacao.setText("Pagador: ");
            }
            txvPagadorTransacao.setTextSize(15);
            txvPagadorTransacao.setTextColor(((Activity) context).getResources().getColor(R.color.white));
            // Paid rows hide the query button, so a paid sale cannot be queried again from this
            // list.
            btnConsultaTxid.setVisibility(View.GONE);

            // Clears every paint flag, strike-through included, on paid rows.
            txvIdTransacao.setPaintFlags(0);
            txvValorTransacao.setPaintFlags(0);
            txvDataTransacao.setPaintFlags(0);
        } else {
            txvPagadorTransacao.setText("Transação não finalizada");
            txvPagadorTransacao.setTextColor(((Activity) context).getResources().getColor(R.color.vermelho_2));
            txvPagadorTransacao.setTextSize(20);

            // Strike-through marks each field of a sale that is still unpaid.
            txvIdTransacao.setPaintFlags(txvIdTransacao.getPaintFlags() | Paint.STRIKE_THRU_TEXT_FLAG);
            txvValorTransacao.setPaintFlags(txvIdTransacao.getPaintFlags() | Paint.STRIKE_THRU_TEXT_FLAG);
            txvDataTransacao.setPaintFlags(txvIdTransacao.getPaintFlags() | Paint.STRIKE_THRU_TEXT_FLAG);
            btnConsultaTxid.setVisibility(View.VISIBLE);
        }
        return v;
    }

    public void setVendaList(List<Venda> vendaList) {
        this.vendaList = vendaList;
    }

    private void ConsultarTransacao(final Venda venda, final int i) {
        // Shown before the request and dismissed first thing in the callback, whether the request
        // fails or not.
        final AlertDialog alertDialog = Util.ExibirAguardando(context, "Aguarde a consulta");
        alertDialog.show();
        // GETs baseUrl + "ConsultaPix/" + txid and parses the reply as a JSON object on Ion's
        // callback.
        Ion.with(context)
                .load(((Repositorio)((Activity) context).getApplication()).getBaseUrl() + "ConsultaPix/" + venda.getTxid())
                .asJsonObject()
                .setCallback(new FutureCallback<JsonObject>() {
                    @Override
                    public void onCompleted(Exception e, JsonObject result) {
                         alertDialog.dismiss();
                        // A transport or parse failure gives a warning toast; the sale stays
                        // untouched.
                        if (e != null) {
                            new ToastMessage(context, "Falha ao consultar pix "+e.getMessage(), "Atenção", Toast.LENGTH_SHORT,((Activity)context).getDrawable(R.drawable.ic_warning)).show();
                            return;
                        }
                        if(result == null){
                            new ToastMessage(context, "Falha de comunicação com o servidor ", "Atenção", Toast.LENGTH_SHORT,((Activity)context).getDrawable(R.drawable.ic_warning)).show();
                            return;
                        }else {
                            // Expects {"result":[{"msg":..., "Pix":{...}}]}; a missing key or
                            // empty array throws inside the callback.
                            JsonObject respJson = result.get("result").getAsJsonArray().get(0).getAsJsonObject();
                            JsonObject respDadosPix = result.get("result").getAsJsonArray().get(0).getAsJsonObject().get("Pix").getAsJsonObject();

                            if (respDadosPix != null && !respDadosPix.isJsonNull()) {
                                // An "error" of "1" inside Pix shows the "msg" from the outer
                                // result entry and ends the handling.
                                if ("1".equals(respDadosPix.get("error").getAsString())) {
                                    Util.Mensagem(context, "Atenção", respJson.get("msg").getAsString(), TIPO_MENSAGEM.ERROR, null);
                                    return;
                                } else {
                                    // Payer and payment date live in fields, so they are cleared
                                    // first: a reply that omits them gets no payer and the moment
                                    // of this query, not the values of an earlier query.
                                    nomePagador = null;
                                    dtPagtoPix = new Date();
                                    // An absent or empty "pagador" leaves the payer null, and the
                                    // receipt is then built from that null.
                                    if (respDadosPix.get("pagador") != null && !"".equals(respDadosPix.get("pagador").getAsString())) {
                                        nomePagador = respDadosPix.get("pagador").getAsString();
                                    }

                                    // When "dataPagamento" is present, the raw string is kept and
                                    // the payment date comes from Util.ConverteTimeStamp;
                                    // otherwise the date stays at the moment of the query.
                                    if (respDadosPix.get("dataPagamento") != null && !"".equals(respDadosPix.get("dataPagamento").getAsString())) {
                                        xDataPagamento = respDadosPix.get("dataPagamento").getAsString();
                                        dtPagtoPix = Util.ConverteTimeStamp(xDataPagamento);
                                    }
                                    // "pago" is compared to "sim" ignoring case, so "SIM" is paid
                                    // and any other value means pending.
                                    pixPago = "sim".equalsIgnoreCase(respDadosPix.get("pago").getAsString()) ? true : false;

                                    // The sale is marked paid locally before any printing, so a
                                    // printer error leaves it saved as paid with no receipt.
                                    if (pixPago) {
                                        try {
                                            conexaoDb = new ConexaoDb(context);
                                            dbSQLite = conexaoDb.getWritableDatabase();
                                            vendaDAO = new VendaDAO(context, dbSQLite);

                                            // setHoras replaces the stored time with the moment of
                                            // this query, which the row then shows after the
                                            // reload.
                                            venda.setPago("pago");
                                            venda.setPagador(nomePagador);
                                            venda.setHoras(new Date());
                                            vendaDAO.update(venda);

                                            ((ExtratoPixActivity) context).carregarDados(datai, dataf, hInicial, hFinal);

                                            //Impressão cupom
                                            if(repositorio.getConfig().getModeloGpos() == Modelo_GPOS.TECTOY){
                                                // Each printer block has its own try, so a print
                                                // error shows a message but does not undo the
                                                // database update.
                                                try {
                                                    // The TECTOY control strings turn bold and centring
                                                    // on for the title and off again before the body
                                                    // lines.
                                                    repositorio.getTecToy().imprimir(Util.TECTOY_STR_LIGA_NEGRITO+Util.TECTOY_STR_LIGA_CENTRO + "Comprovante PIX\n" + Util.TECTOY_STR_DESLIGA_CENTRO+Util.TECTOY_STR_DESLIGA_NEGRITO);
                                                    repositorio.getTecToy().imprimir("--------------------------------\n");
                                                    // The payer name is passed through Elipsize with 23
                                                    // so that, with the "Pagador: " label, it stays on
                                                    // one short receipt line.
                                                    repositorio.getTecToy().imprimir("Pagador: "+ Util.Elipsize(nomePagador,23) + "\n");
                                                    // Prints the payment date from the reply, or the
                                                    // query time when the reply had none.
                                                    repositorio.getTecToy().imprimir("Data: " + formatoData.format(dtPagtoPix) + "           " + formatoHora.format(dtPagtoPix) + "\n");
                                                    repositorio.getTecToy().imprimir("Cod: " + venda.getTxid() + "\n\n\n\n");
                                                    repositorio.getTecToy().imprimir(Util.TECTOY_STR_LIGA_NEGRITO+"Valor: R$ " + Util.FormatFloat(venda.getTotal() - venda.getVlDesconto()) + "\n\n\n\n");
                                                    repositorio.getTecToy().imprimir("   ");
                                                }catch (Exception err){
                                                    Util.Mensagem(context,"Erro impressão",err.getMessage(),TIPO_MENSAGEM.ERROR,null);
                                                }
                                            }

                                            if(repositorio.getConfig().getModeloGpos() == Modelo_GPOS.ALVONIA_GPOS_700){
                                                try {
                                                    // Prints only when the printer status text equals
                                                    // "OK"; any other status skips the receipt with no
                                                    // message.
                                                    String statusPrinter = String.valueOf(serviceGPos700.getPrinter().Status());
                                                    if("OK".equals(statusPrinter)){
                                                        tPRNTR.DrawString(context, serviceGPos700.getPrinter(), "CENTER",10, 10, "NORMAL", true, false, false, 18, "Comprovante PIX\n");
                                                        tPRNTR.DrawString(context, serviceGPos700.getPrinter(), "LEFT",10, 10, "NORMAL", false, false, false, 14, "--------------------------------\n");
                                                        tPRNTR.DrawString(context, serviceGPos700.getPrinter(), "LEFT",10, 10, "NORMAL", false, false, false, 14,"Pagador: "+ Util.Elipsize(nomePagador,23) + "\n");
                                                        tPRNTR.DrawString(context, serviceGPos700.getPrinter(), "LEFT",10, 10, "NORMAL", false, false, false, 14,"Data: "  + formatoData.format(dtPagtoPix) + "           " + formatoHora.format(dtPagtoPix) + "\n");
                                                        tPRNTR.DrawString(context, serviceGPos700.getPrinter(), "LEFT",10, 10, "NORMAL", false, false, false, 14,"Cod: " + venda.getTxid() + "\n\n\n\n");
                                                        tPRNTR.DrawString(context, serviceGPos700.getPrinter(), "LEFT",10, 10, "NORMAL", true, false, false, 14,"Valor: R$ " + Util.FormatFloat(venda.getTotal() - venda.getVlDesconto()) + "\n\n\n\n");
                                                        // Five separate newline lines follow the amount on
                                                        // this model.
                                                        tPRNTR.DrawString(context, serviceGPos700.getPrinter(), "LEFT",10, 10, "NORMAL", true, false, false, 14,"\n");
                                                        tPRNTR.DrawString(context, serviceGPos700.getPrinter(), "LEFT",10, 10, "NORMAL", true, false, false, 14,"\n");
                                                        tPRNTR.DrawString(context, serviceGPos700.getPrinter(), "LEFT",10, 10, "NORMAL", true, false, false, 14,"\n");
                                                        tPRNTR.DrawString(context, serviceGPos700.getPrinter(), "LEFT",10, 10, "NORMAL", true, false, false, 14,"\n");
                                                        tPRNTR.DrawString(context, serviceGPos700.getPrinter(), "LEFT",10, 10, "NORMAL", true, false, false, 14,"\n");
                                                    }
                                                }catch (Exception err){
                                                    Util.Mensagem(context,"Erro impressão",err.getMessage(),TIPO_MENSAGEM.ERROR,null);
                                                }
                                            }

                                            if (repositorio.getConfig().getModeloGpos() == Modelo_GPOS.ALVONIA_GPOS_800) {
                                                try {
                                                    // IniciarImpressao runs before the bundle and
                                                    // printer are used.
                                                    alvoniaService.IniciarImpressao();
                                                    // The bundle holds font settings that setFont reads;
                                                    // because the bundle is reused, each later putInt
                                                    // takes effect only after another setFont call.
                                                    alvoniaService.getBundle().putString("font", "Typeface.DEFAULT");
                                                    alvoniaService.getBundle().putInt("size", 28);
                                                    alvoniaService.getBundle().putInt("format", 1);//resimso=0,negrito=1, italico=2
                                                    alvoniaService.getmPrinter().setFont(alvoniaService.getBundle());
                                                    // The title uses align style 2 at size 28 bold, and
                                                    // the body uses style 1 at size 22 normal.
                                                    alvoniaService.getmPrinter().setAlignStyle(2);
                                                    alvoniaService.getmPrinter().printStr("Comprovante PIX\n");

                                                    alvoniaService.getBundle().putInt("size", 22);
                                                    alvoniaService.getBundle().putInt("format", 0);//resimso=0,negrito=1, italico=2
                                                    alvoniaService.getmPrinter().setFont(alvoniaService.getBundle());
                                                    alvoniaService.getmPrinter().setAlignStyle(1);
                                                    alvoniaService.getmPrinter().printStr("--------------------------------\n");
                                                    alvoniaService.getmPrinter().printStr("Pagador: " + Util.Elipsize(nomePagador, 23) + "\n");
                                                    alvoniaService.getmPrinter().printStr("Data: " + formatoData.format(dtPagtoPix) + "           " + formatoHora.format(dtPagtoPix) + "\n");
                                                    alvoniaService.getmPrinter().printStr("Cod: " + venda.getTxid() + "\n\n\n\n");

                                                    // Only the format changes here, so the amount prints
                                                    // bold at size 22 with the body alignment.
                                                    alvoniaService.getBundle().putInt("format", 1);//resimso=0,negrito=1, italico=2
                                                    alvoniaService.getmPrinter().setFont(alvoniaService.getBundle());
                                                    alvoniaService.getmPrinter().printStr("Valor: R$ " + Util.FormatFloat(venda.getTotal() - venda.getVlDesconto()) + "\n\n\n\n");

                                                    alvoniaService.getmPrinter().printStr("   ");
                                                    // All strings are queued first and print() is called
                                                    // once at the end.
                                                    alvoniaService.getmPrinter().print();

                                                }catch (Exception err){
                                                    Util.Mensagem(context,"Erro impressão",err.getMessage(),TIPO_MENSAGEM.ERROR,null);
                                                }
                                            }

                                        } finally {
                                            // Closes the database even if the reload or anything
                                            // before it throws.
                                            dbSQLite.close();

                                        }
                                    } else {
                                        // Any "pago" other than "sim" only reports the transaction
                                        // as pending and leaves the sale as it was.
                                        Util.Mensagem(context, "Consulta transação", "Transação pendente de pagamento", TIPO_MENSAGEM.INFORMATION, null);
                                    }
                                }
                            }
                        }
                    }
                });
    }

    /**
     * Collects the fuel dispensing ids of the sale's items; items with an id of 0 or less are not
     * linked to a dispensing.
     */
    private void cancelarVenda(Venda venda) {
        List<AbastVendaAux> abastVendaList = new ArrayList<AbastVendaAux>();
        for (VItem item : venda.getItens()) {
            if (item.getIdAbast() > 0) {
                AbastVendaAux abastVendaAux = new AbastVendaAux();
                abastVendaAux.setControle(item.getIdAbast());
                abastVendaList.add(abastVendaAux);
            }
        }

        // With linked dispensings, the server must release them before anything is deleted
        // locally; with none, deletion happens right away.
        if (!abastVendaList.isEmpty()) {
            // POSTs the list of AbastVendaAux as JSON to baseUrl + "LiberaAbastecimento".
            Ion.with(context)
                    .load(((Repositorio)((Activity) context).getApplication()).getBaseUrl() + "LiberaAbastecimento")
                    .setJsonPojoBody(abastVendaList)
                    .asJsonObject()
                    .setCallback(new FutureCallback<JsonObject>() {
                        @Override
                        public void onCompleted(Exception e, JsonObject result) {
                            // On a transport failure or a null reply only a toast is shown, and
                            // the sale and items stay in the local database.
                            if (e != null) {
                                Toast.makeText(context, "Falha ao liberar abastecimento " +e.getMessage(), Toast.LENGTH_SHORT).show();
                                return;
                            }
                            if(result == null){
                                Toast.makeText(context, "Falha de comunicação com o servidor ", Toast.LENGTH_SHORT).show();
                                return;
                            }
                            // Reads "error" from the first entry of "result"; a missing key or
                            // empty array throws inside the callback.
                            String error = result.get("result").getAsJsonArray().get(0).getAsJsonObject().get("error").getAsString();
                            // Only "0" counts as success; any other value shows the server's "msg"
                            // and deletes nothing.
                            if ("0".equals(error)) {
                                try {
                                    conexaoDb = new ConexaoDb(context);
                                    dbSQLite = conexaoDb.getWritableDatabase();
                                    // AbastecimentoDAO is built from the context alone, so
                                    // ClearIdVenda does not go through dbSQLite.
                                    abastecimentoDAO = new AbastecimentoDAO(context);
                                    // The dispensings are unlinked from the sale first, then the
                                    // items are deleted by sale id, then the sale row.
                                    abastecimentoDAO.ClearIdVenda(venda.getId());
                                    itemDAO = new VItemDAO(context, dbSQLite);
                                    vendaDAO = new VendaDAO(context, dbSQLite);

                                    itemDAO.deleteItem(venda.getId());
                                    vendaDAO.deleteVenda(venda.getId());
                                    //Atualiza lista
                                    ((ExtratoPixActivity) context).carregarDados(datai, dataf, hInicial, hFinal);
                                } finally {
                                    dbSQLite.close();
                                }
                            } else {
                                // Shows the server's own message for a refused release; local data
                                // is unchanged.
                                Toast.makeText(context, result.get("result").getAsJsonArray().get(0).getAsJsonObject().get("msg").getAsString(), Toast.LENGTH_SHORT).show();
                            }
                        }
                    });
        } else {//Nao existe abastecimento associado a venda
            // Same local steps as the success path, with the dispensing unlink run before the item
            // and sale deletes.
            try {
                conexaoDb = new ConexaoDb(context);
                dbSQLite = conexaoDb.getWritableDatabase();
                abastecimentoDAO = new AbastecimentoDAO(context);
                itemDAO = new VItemDAO(context, dbSQLite);
                vendaDAO = new VendaDAO(context, dbSQLite);

                abastecimentoDAO.ClearIdVenda(venda.getId());
                itemDAO.deleteItem(venda.getId());
                vendaDAO.deleteVenda(venda.getId());

                ((ExtratoPixActivity) context).carregarDados(datai, dataf, hInicial, hFinal);
            } finally {
                // Closed in finally, so the connection is released even if a delete or the reload
                // throws.
                dbSQLite.close();
            }
        }
    }

    /**
     * These setters only store the range; nothing reloads until a query marks a sale paid or a
     * cancel deletes one.
     */
    public void setDatai(Date datai) {
        this.datai = datai;
    }

    public void setDataf(Date dataf) {
        this.dataf = dataf;
    }

    public void sethInicial(String hInicial) {
        this.hInicial = hInicial;
    }

    public void sethFinal(String hFinal) {
        this.hFinal = hFinal;
    }
}
