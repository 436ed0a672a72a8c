/*
 * Lists the items of a sale, each row showing the nozzle or product code, description, quantity,
 * unit price, total and any discount, with a popup menu per row to set a discount or delete the
 * item. Setting a discount is refused for an already redeemed fueling; otherwise a dialog collects
 * the amount and, once confirmed, writes it to the item, the fueling record and the sale's
 * discount total. Deleting an item tied to a fueling first asks the server to release that fueling
 * and only deletes locally when the server answers with error "0". Both flows cast the context to
 * FinalizaVendaActivity to refresh the sale header, and they share the connection, DAO and dialog
 * fields, which each flow reassigns when it runs.
 */
package br.com.garvelor.smartpos.adapters;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.database.sqlite.SQLiteDatabase;
import android.view.LayoutInflater;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.InputMethodManager;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.PopupMenu;
import android.widget.TextView;
import android.widget.Toast;

import br.com.garvelor.smartpos.R;
import br.com.garvelor.smartpos.activitys.FinalizaVendaActivity;
import br.com.garvelor.smartpos.beans.AbastVendaAux;
import br.com.garvelor.smartpos.beans.Abastecimento;
import br.com.garvelor.smartpos.beans.Repositorio;
import br.com.garvelor.smartpos.beans.VItem;
import br.com.garvelor.smartpos.beans.Venda;
import br.com.garvelor.smartpos.conexao.ConexaoDb;
import br.com.garvelor.smartpos.dao.AbastecimentoDAO;
import br.com.garvelor.smartpos.dao.VItemDAO;
import br.com.garvelor.smartpos.dao.VendaDAO;
import br.com.garvelor.smartpos.enuns.TIPO_MENSAGEM;
import br.com.garvelor.smartpos.util.MoneyTextWatcher;
import br.com.garvelor.smartpos.util.ToastMessage;
import br.com.garvelor.smartpos.util.Util;

import com.google.gson.JsonObject;
import com.koushikdutta.async.future.FutureCallback;
import com.koushikdutta.ion.Ion;

import java.text.NumberFormat;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

public class ItensVendaAdapter extends BaseAdapter {
    private Context contexto;
    private List<VItem> itens;
    private SQLiteDatabase dbSQLite;
    private VItemDAO vItemDAO;
    private VendaDAO vendaDAO;
    private AbastecimentoDAO abastecimentoDAO;
    /**
     * numberFormat shows money with exactly two decimals and numberFormatQtde shows quantities
     * with exactly three, both using the device's default locale separators.
     */
    private NumberFormat numberFormat;
    private NumberFormat numberFormatQtde;
    private TextView txvBico, txvDescProd, txvQtde, txvUnitario, txvTotal, txvDesconto;
    private ImageButton menu_venda_item;
    private Button btnDeleteItem;
    /**
     * Holds the discount dialog most recently built so the cancel and save handlers can dismiss
     * it.
     */
    private AlertDialog alertDialog;

    public ItensVendaAdapter(Context contexto, List<VItem> itens) {
        super();
        this.contexto = contexto;
        this.itens = itens;

        numberFormat = NumberFormat.getNumberInstance();
        numberFormatQtde = NumberFormat.getNumberInstance();
        numberFormat.setMinimumFractionDigits(2);
        numberFormat.setMaximumFractionDigits(2);

        numberFormatQtde.setMinimumFractionDigits(3);
        numberFormatQtde.setMaximumFractionDigits(3);
    }

    @Override
    public int getCount() {
        return itens.size();
    }

    @Override
    public Object getItem(int i) {
        return itens.get(i);
    }

    @Override
    public long getItemId(int i) {
        return i;
    }

    @Override
    public View getView(int position, View view, ViewGroup viewGroup) {
        view = LayoutInflater.from(contexto).inflate(R.layout.model_itens_venda, null);

        txvBico = view.findViewById(R.id.txvBico);
        txvDescProd = view.findViewById(R.id.txvDescProd);
        txvQtde = view.findViewById(R.id.txvQtde);
        txvUnitario = view.findViewById(R.id.txvUnitario);
        txvTotal = view.findViewById(R.id.txvTotal);
        txvDesconto = view.findViewById(R.id.txvDesconto);
        menu_venda_item = view.findViewById(R.id.menu_venda_item);

        // The menu button's id is replaced by the row position so the click handler can read the
        // position back through getId; the value is fixed when the row is bound.
        menu_venda_item.setId(position);

        menu_venda_item.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                int posicao = view.getId();
                PopupMenu popupMenu = new PopupMenu(contexto, view);
                MenuInflater menuInflater = popupMenu.getMenuInflater();
                menuInflater.inflate(R.menu.menu_finaliza_venda_item, popupMenu.getMenu());
                popupMenu.show();

                popupMenu.setOnMenuItemClickListener(new PopupMenu.OnMenuItemClickListener() {
                    @Override
                    public boolean onMenuItemClick(MenuItem menuItem) {
                        switch (menuItem.getItemId()) {
                            case R.id.menu_desconto_item:
                                abastecimentoDAO = new AbastecimentoDAO(contexto);
                                // Looks up the fueling tied to this item by its control number,
                                // cast to long for the DAO.
                                Abastecimento abastecimento = abastecimentoDAO.getByControle((long) itens.get(posicao).getIdAbast());

                                // Returning true here consumes the menu click without opening the
                                // discount dialog.
                                if (abastecimento.isResgatado()) {
                                    Util.Mensagem(contexto, "Atenção", "Abastecimento já resgatado alteração do desconto não permitida.", TIPO_MENSAGEM.INFORMATION, null);
                                    return true;
                                }

                                abrirModalDesconto(posicao);
                                break;

                            case R.id.menu_excluir_item:
                                excluirItemClick(posicao);
                                break;
                        }
                        return true;
                    }
                });
            }
        });

        // A positive nozzle number is shown when there is one; for zero or less the product code
        // is shown instead.
        if (itens.get(position).getBico() > 0)
            txvBico.setText(String.valueOf(itens.get(position).getBico()));
        else
            txvBico.setText(String.valueOf(itens.get(position).getCodProd()));

        txvDescProd.setText(itens.get(position).getDescProd());
        txvQtde.setText(numberFormatQtde.format(itens.get(position).getQtde()));
        txvUnitario.setText(numberFormat.format(itens.get(position).getUnitario()));
        txvTotal.setText(numberFormat.format(itens.get(position).getTotal()));


        // The discount line is visible only for a positive discount; otherwise it is hidden but
        // still given a zero text.
        if (itens.get(position).getVlDesconto() > 0) {
            txvDesconto.setText("Desconto: R$ " + Util.FormatFloat(itens.get(position).getVlDesconto()));
            txvDesconto.setVisibility(View.VISIBLE);
        } else {
            txvDesconto.setText("Desconto: R$ 0,00");
            txvDesconto.setVisibility(View.GONE);
        }

        return view;
    }

    /**
     * Builds and shows the discount dialog for the item at posicao, storing it in alertDialog;
     * both buttons carry posicao as their id so the save handler can recover which item is being
     * edited.
     */
    private void abrirModalDesconto(int posicao) {
        AlertDialog.Builder builder = new AlertDialog.Builder(contexto);

        View header = LayoutInflater.from(contexto).inflate(R.layout.model_header_message, null);
        final TextView txvLabelHeader = header.findViewById(R.id.txvLabelHeader);
        txvLabelHeader.setText("Desconto no abastecimento");

        builder.setCustomTitle(header);

        View body = LayoutInflater.from(contexto).inflate(R.layout.model_desconto_abast, null);
        final Button btnCancelaConsumidor = body.findViewById(R.id.btnCancelaConsumidor);
        btnCancelaConsumidor.setId(posicao);

        final Button btnSalvarConsumidor = body.findViewById(R.id.btnSalvarConsumidor);
        btnSalvarConsumidor.setId(posicao);

        final EditText txtDescontoAbast = body.findViewById(R.id.txtDescontoAbast);

        // The money watcher is given the Brazilian locale so typed values use a comma as the
        // decimal separator.
        Locale locale = new Locale("pt", "BR");
        txtDescontoAbast.addTextChangedListener(new MoneyTextWatcher(txtDescontoAbast, locale));

        // An existing discount is prefilled with two decimals; otherwise the field starts at
        // "0,00".
        if (itens.get(posicao).getVlDesconto() > 0)
            txtDescontoAbast.setText(numberFormat.format(itens.get(posicao).getVlDesconto()));
        else
            txtDescontoAbast.setText("0,00");

        // Focus plus toggleSoftInput with SHOW_FORCED brings the keyboard up as soon as the dialog
        // opens.
        txtDescontoAbast.requestFocus();
        ((InputMethodManager) ((Activity) contexto).getSystemService(Context.INPUT_METHOD_SERVICE)).toggleSoftInput(InputMethodManager.SHOW_FORCED, InputMethodManager.HIDE_NOT_ALWAYS);

        btnCancelaConsumidor.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                Util.OcultarTeclado(txtDescontoAbast, (Activity) contexto);
                // Cancel only hides the keyboard and closes the dialog; nothing is written.
                alertDialog.dismiss();
            }
        });

        btnSalvarConsumidor.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                final int pos = view.getId();

                Util.OcultarTeclado(txtDescontoAbast, (Activity) contexto);

                Util.Confirm(contexto, "Salvar desconto", "Confirma o valor do Desconto", new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialogInterface, int i) {
                        VItem item = itens.get(pos);
                        // The field text, reduced by Util.onlyDigits, is read as cents, e.g. the
                        // digit string "1250" is divided by 100 and stored as a discount of 12.5.
                        String stValor = Util.onlyDigits(txtDescontoAbast.getText().toString());
                        // The previous discount is kept so a rejected value can be put back on the
                        // in-memory item.
                        double vlDescontoAnterior = item.getVlDesconto();
                        item.setVlDesconto(Double.parseDouble(stValor) / 100);

                        // A new writable connection is opened per save, and both DAOs share it.
                        ConexaoDb conexaoDb = new ConexaoDb(contexto);
                        dbSQLite = conexaoDb.getWritableDatabase();
                        vItemDAO = new VItemDAO(contexto, dbSQLite);
                        vendaDAO = new VendaDAO(contexto, dbSQLite);

                        Venda venda = vendaDAO.getById(item.getIdVenda());

                        // The discount must be strictly below the sale total. An equal or greater
                        // value is rejected before anything is written to the database, and the
                        // item keeps its previous discount.
                        if (item.getVlDesconto() >= venda.getTotal()) {
                            item.setVlDesconto(vlDescontoAnterior);
                            dbSQLite.close();
                            Util.Mensagem(contexto, "Atenção", "Valor do desconto inválido", TIPO_MENSAGEM.INFORMATION, null);
                            return;
                        }
                        // The item update and list refresh run inside try/finally so the
                        // connection is closed even if the update throws.
                        try {
                            vItemDAO.update(item);
                            itens.get(pos).setVlDesconto(item.getVlDesconto());
                            notifyDataSetChanged();
                        } finally {
                            dbSQLite.close();
                        }

                        // The fueling record receives the same discount through its own DAO,
                        // keeping it in step with the sale item.
                        abastecimentoDAO = new AbastecimentoDAO(contexto);
                        Abastecimento abastecimento = abastecimentoDAO.getByControle((long) item.getIdAbast());
                        abastecimento.setVlDesconto(item.getVlDesconto());
                        abastecimentoDAO.update(abastecimento);

                        // After the item and fueling are updated, the sale's discount is
                        // recomputed, the activity's sale data refreshed and the dialog closed.
                        vendaDAO.updateDescontoVenda(item.getIdVenda());
                        ((FinalizaVendaActivity) contexto).refreshDadosVenda();
                        alertDialog.dismiss();
                    }
                });
            }
        });

        builder.setView(body);
        // alertDialog is assigned here, before the dialog is shown, so the button handlers always
        // find it set when clicked.
        alertDialog = builder.create();
        alertDialog.show();
    }

    private void excluirItemClick(final int posicao) {
        // The item is captured before the confirmation prompt, so the later callbacks act on this
        // object even if they run after the server answers.
        final VItem item = itens.get(posicao);

        Util.Confirm(contexto, "Excluir item", "Confirma a exclusão do item?", new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                // A positive fueling id means the item came from a fueling, which must be released
                // on the server before the item can go.
                if (item.getIdAbast() > 0) {
                    List<AbastVendaAux> abastVendaList = new ArrayList<>();
                    AbastVendaAux abastVendaAux = new AbastVendaAux();
                    abastVendaAux.setControle(item.getIdAbast());
                    abastVendaList.add(abastVendaAux);

                    // Posts a JSON list holding one entry with the fueling's control number to the
                    // base URL from the Repositorio application object plus "LiberaAbastecimento";
                    // the answer arrives asynchronously in onCompleted.
                    Ion.with(contexto).load(((Repositorio)((Activity) contexto).getApplication()).getBaseUrl() + "LiberaAbastecimento")
                            .setJsonPojoBody(abastVendaList)
                            .asJsonObject()
                            .setCallback(new FutureCallback<JsonObject>() {
                                @Override
                                public void onCompleted(Exception e, JsonObject result) {
                                    // A request or parse failure only shows a toast, and the item
                                    // stays in the sale.
                                    if (e != null) {
                                        new ToastMessage(contexto, "Falha ao liberar abastecimento " + e.getMessage(), "Atenção", Toast.LENGTH_SHORT, ((Activity) contexto).getDrawable(R.drawable.ic_warning)).show();
                                        return;
                                    }

                                    if (result == null) {
                                        new ToastMessage(contexto, "Falha de comunicação com o servidor ", "Atenção", Toast.LENGTH_SHORT, ((Activity) contexto).getDrawable(R.drawable.ic_warning)).show();
                                        return;
                                    }

                                    // The outcome is read from the first element of the "result"
                                    // array: error "0" deletes the item, and any other value shows
                                    // that element's "msg" in a toast.
                                    String error =  result.get("result").getAsJsonArray().get(0).getAsJsonObject().get("error").getAsString();

                                    if ( "0".equals(error) ) {
                                        excluirItem(posicao, item);
                                    } else {
                                        new ToastMessage(contexto, result.get("result").getAsJsonArray().get(0).getAsJsonObject().get("msg").getAsString(), "Atenção", Toast.LENGTH_SHORT, ((Activity) contexto).getDrawable(R.drawable.ic_warning)).show();
                                    }
                                }
                            });
                } else
                    excluirItem(posicao, item);
            }
        });
    }

    /**
     * Deletes the item and recomputes the sale total and discount from the remaining items. The
     * item is deleted before getTotVenda, so the new total no longer includes it. When the total
     * reaches zero, the sale is deleted and the activity closes.
     */
    private void excluirItem(int posicao, VItem item) {
        // All database steps share one connection, which the finally block closes whatever
        // happens.
        try{
            ConexaoDb conexaoDb = new ConexaoDb(contexto);
            dbSQLite = conexaoDb.getWritableDatabase();
            vItemDAO = new VItemDAO(contexto, dbSQLite);
            vendaDAO = new VendaDAO(contexto, dbSQLite);

            // The item is identified by its sale id together with its item number.
            vItemDAO.deleteItem(item.getIdVenda(), item.getNitem());

            Venda venda = vendaDAO.getById(item.getIdVenda());
            venda.setTotal(vItemDAO.getTotVenda(item.getIdVenda()));
            vendaDAO.update(venda);
            // The sale's discount drops the deleted item's share.
            vendaDAO.updateDescontoVenda(item.getIdVenda());

            // The row is removed from the list by the position captured when the menu was opened,
            // and only after the database steps succeed.
            itens.remove(posicao);
            notifyDataSetChanged();
            ((FinalizaVendaActivity) contexto).refreshDadosVenda();

            // The exact comparison with zero holds only when no items are left in the sale to
            // contribute to the total.
            if (venda.getTotal() == 0) {
                vendaDAO.deleteVenda(venda.getId());
                ((FinalizaVendaActivity) contexto).finish();
            }
        }catch (Exception ex) {

        }finally {
            dbSQLite.close();
        }
    }
}
