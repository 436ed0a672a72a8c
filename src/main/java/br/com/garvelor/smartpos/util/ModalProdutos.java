/*
 * Shows a product search dialog for adding loose items to the sale awaiting payment. A search
 * action in the text field calls BuscarProdutos. The server reply replaces the application's
 * product list, and the adapter receives that same list. Tapping a row indexes the application
 * list by the row position. It then loads or creates the pending Venda, inserts a one-unit VItem
 * for that product, and adds the item total to the sale total. The close button dismisses the
 * dialog and opens FinalizaVendaActivity.
 */
package br.com.garvelor.smartpos.util;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.Intent;
import android.database.sqlite.SQLiteDatabase;
import android.net.Uri;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.Window;
import android.view.inputmethod.EditorInfo;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import br.com.garvelor.smartpos.R;
import br.com.garvelor.smartpos.activitys.FinalizaVendaActivity;
import br.com.garvelor.smartpos.adapters.ProdutosDiversosAdapter;
import br.com.garvelor.smartpos.beans.Produto;
import br.com.garvelor.smartpos.beans.Repositorio;
import br.com.garvelor.smartpos.beans.VItem;
import br.com.garvelor.smartpos.beans.Venda;
import br.com.garvelor.smartpos.conexao.ConexaoDb;
import br.com.garvelor.smartpos.dao.VItemDAO;
import br.com.garvelor.smartpos.dao.VendaDAO;
import br.com.garvelor.smartpos.enuns.TIPO_MENSAGEM;

import com.google.gson.JsonArray;
import com.google.gson.JsonObject;
import com.koushikdutta.async.future.FutureCallback;
import com.koushikdutta.ion.Ion;

import java.util.ArrayList;

/**
 * Each instance builds and shows its dialog in the constructor, so creating one is enough to open
 * it.
 */
public class ModalProdutos {

    private Context contexto;
    private AlertDialog alertDialog;
    private AlertDialog.Builder builder;
    private Repositorio repositorio;
    private EditText txtSearchProds;
    private ListView listViewSearchProds;
    private ProdutosDiversosAdapter adapter;
    private View layout;
    private Button buttonClose;
    private VendaDAO vendaDAO;
    private VItemDAO vitemDAO;
    /**
     * The context must be an Activity whose application object is a Repositorio, since both casts
     * are used here and in the callbacks.
     */
    public ModalProdutos(Context contexto) {
        this.contexto = contexto;
        this.builder = new AlertDialog.Builder(contexto);
        this.repositorio = (Repositorio) ((Activity) contexto).getApplication();
        this.layout = LayoutInflater.from(contexto).inflate(R.layout.model_search_prods, null);
        this.txtSearchProds = (EditText) layout.findViewById(R.id.txtSearchProds);
        this.listViewSearchProds = (ListView)layout.findViewById(R.id.listViewSearchProds);
        this.buttonClose = (Button) layout.findViewById(R.id.buttonClose);
        this.adapter = new ProdutosDiversosAdapter(contexto);

        this.listViewSearchProds.setAdapter(adapter);
        /*
        Programar o click
         */
        this.listViewSearchProds.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                // Declared outside the try so the finally block can close the connection opened
                // for this click.
                SQLiteDatabase dbSQLite = null;
                try{
                    ConexaoDb conexaoDb = new ConexaoDb(contexto);
                    // Both DAOs share this one writable connection, so the sale and its item are
                    // written through the same database handle.
                    dbSQLite = conexaoDb.getWritableDatabase();
                    // The row position indexes the application's product list directly. This works
                    // because BuscarProdutos gives the adapter that same list instance, so row
                    // order and list order match.
                    Produto produto = repositorio.getProdutos().get(position);
                    vendaDAO = new VendaDAO(contexto, dbSQLite);
                    vitemDAO = new VItemDAO(contexto, dbSQLite);
                    // An id of 0 marks a sale that is not yet stored, so it is inserted before the
                    // item refers to its id.
                    Venda venda = vendaDAO.getVendaPendentePagamento();
                    if(venda.getId() == 0){
                        vendaDAO.insert(venda);
                    }
                    // Each tap adds a separate one-unit line: quantity 1.0, total equal to the
                    // unit price, and zero for fuel-dispenser and nozzle fields. Tapping the same
                    // product twice therefore creates two lines, not one line of quantity 2.
                    VItem item = new VItem();
                    item.setIdVenda(venda.getId());
                    item.setIdAbast(0);
                    item.setUnitario(produto.getPreco());
                    item.setQtde(1.0);
                    item.setTotal(produto.getPreco());
                    item.setBico(0);
                    item.setCodProd(produto.getId());
                    item.setDescProd(produto.getDescricao());
                    vitemDAO.insert(item);

                    // The running total grows by the item total. For example, a sale at 10.0 plus
                    // a product priced 4.5 becomes 14.5 and is saved with update.
                    venda.setTotal(venda.getTotal() + item.getTotal());
                    vendaDAO.update(venda);

                    new ToastMessage(contexto,
                            "Produto adicionado com sucesso.",
                            "Atenção",
                            Toast.LENGTH_SHORT,
                            ((Activity) contexto).getDrawable(R.drawable.ic_warning)).show();
                }catch (Exception ex){
                    // Any failure in the steps above, including a position missing from the list,
                    // is shown as an error dialog with the exception message.
                    Util.Mensagem(contexto, "Atenção", "Falha ao cadastrar item " + ex.getMessage(), TIPO_MENSAGEM.ERROR, null);
                }finally {
                    dbSQLite.close();
                }
            }
        });

        this.txtSearchProds.setOnEditorActionListener(new TextView.OnEditorActionListener() {
            @Override
            public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
                // Returning true consumes every editor action, not only search.
                if(actionId == EditorInfo.IME_ACTION_SEARCH){
                    // Only the search action starts a query; the current field text is sent as is,
                    // even when empty.
                    BuscarProdutos(v.getText().toString());
                }
                return true;
            }
        });
        this.buttonClose.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The dialog is closed before the next activity starts, so it does not remain over
                // the finishing screen.
                alertDialog.dismiss();
                ((Activity)contexto).startActivity(new Intent(contexto, FinalizaVendaActivity.class));
            }
        });
        this.builder.setView(layout);
        this.alertDialog = this.builder.create();
        // Requested before show so the dialog appears without a title bar.
        this.alertDialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
        this.alertDialog.show();

    }
    /**
     * Shows a Loading dialog, then fetches the products matching descProd asynchronously. Each
     * branch of the callback dismisses the Loading dialog and reports a failure, or fills the
     * product list.
     */
    private void BuscarProdutos(final String descProd){
        Loading loading = new Loading(contexto, "Aguarde buscando produtos");
        //buscar produtos diversos
        Ion.with(contexto).load(((Repositorio) ((Activity) contexto).getApplication()).getBaseUrl() + "ListDiversos/" + Uri.encode(descProd)).asJsonObject().setCallback(new FutureCallback<JsonObject>() {
            @Override
            public void onCompleted(Exception e, JsonObject result) {
                // A transport or parsing exception arrives in e with a null result, so it is
                // checked first.
                if(e != null){
                    loading.dismiss();
                    new ToastMessage(contexto, "Falha ao buscar lista de produtos " + e.getMessage(), "Atenção", Toast.LENGTH_SHORT, ((Activity) contexto).getDrawable(R.drawable.ic_warning)).show();
                }else {
                    if(result == null){
                        loading.dismiss();
                        new ToastMessage(contexto, "Falha de comunicação com o servidor " , "Atenção", Toast.LENGTH_SHORT, ((Activity) contexto).getDrawable(R.drawable.ic_warning)).show();
                    }else {
                        // Expects result to be a non-empty array whose first object holds the
                        // produtos array; anything else is reported as no information.
                        JsonObject respJson = result.has("result") && result.get("result").getAsJsonArray().size() > 0 ? result.get("result").getAsJsonArray().get(0).getAsJsonObject() : null;
                        // Catches both a missing first element and a produtos field that is absent
                        // or JSON null; these cases report that no information was returned.
                        if(respJson == null || respJson.isJsonNull() || respJson.get("produtos") == null || respJson.get("produtos").isJsonNull()){
                            loading.dismiss();
                            new ToastMessage(contexto, "Nenhuma informação retornada " , "Atenção", Toast.LENGTH_SHORT, ((Activity) contexto).getDrawable(R.drawable.ic_warning)).show();
                        }else {
                            if (respJson.get("produtos") != null) {
                                if (!respJson.get("produtos").isJsonNull()) {
                                    JsonArray produtosArray = respJson.get("produtos").getAsJsonArray();
                                    //jogar lista de produtos para o repositório
                                    ((Repositorio) ((Activity) contexto).getApplication()).setProdutos(new ArrayList<Produto>());
                                    // The application list was just replaced with an empty one, so
                                    // results from an earlier search are discarded, not appended.
                                    // Each element must have codigo, descricao, unid_v and
                                    // preco_v.
                                    for (int i = 0; i < produtosArray.size(); i++) {
                                        JsonObject produtoJson = produtosArray.get(i).getAsJsonObject();
                                        Produto produto = new Produto();
                                        // codigo becomes the product id used as the item's product
                                        // code; preco_v is read as a float and later used as both
                                        // unit price and item total.
                                        produto.setId(produtoJson.get("codigo").getAsInt());
                                        produto.setDescricao(produtoJson.get("descricao").getAsString());
                                        produto.setUnidV(produtoJson.get("unid_v").getAsString());
                                        produto.setPreco(produtoJson.get("preco_v").getAsFloat());

                                        ((Repositorio) ((Activity) contexto).getApplication()).getProdutos().add(produto);
                                    }
                                    //Passar pro adapter
                                    adapter.setProdutosList(((Repositorio) ((Activity) contexto).getApplication()).getProdutos());
                                    // The Loading dialog is closed only after the adapter has the
                                    // new list, so the spinner stays up while rows are built.
                                    loading.dismiss();
                                    // The keyboard is hidden after a successful search so the
                                    // result rows are not covered.
                                    Util.OcultarTeclado(txtSearchProds, ((Activity) contexto));
                                }
                            }
                        }

                    }
                }
            }
        });
    }
}
