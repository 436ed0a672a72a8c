/*
 * Shows the product catalog as list rows with description, sale unit and price. The initial list
 * is taken from the Repositorio application object at construction, so the context passed in must
 * be an Activity. setProdutosList swaps in another list and triggers a redraw, after which
 * getCount, getItem and getView all read the new list.
 */
package br.com.garvelor.smartpos.adapters;

import android.app.Activity;
import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

import br.com.garvelor.smartpos.R;
import br.com.garvelor.smartpos.beans.Produto;
import br.com.garvelor.smartpos.beans.Repositorio;

import java.text.NumberFormat;
import java.util.List;

public class ProdutosDiversosAdapter extends BaseAdapter {
    private Context contexto;
    private List<Produto> produtos;
    /**
     * Formats prices with exactly two decimals using the device's default locale.
     */
    private NumberFormat numberFormat;

    public ProdutosDiversosAdapter(Context contexto) {
        this.contexto = contexto;
        numberFormat = NumberFormat.getNumberInstance();
        numberFormat.setMinimumFractionDigits(2);
        numberFormat.setMaximumFractionDigits(2);

        this.produtos = ((Repositorio)((Activity) contexto).getApplication()).getProdutos();
    }

    @Override
    public int getCount() {
        return produtos.size();
    }

    @Override
    public Object getItem(int position) {
        return produtos.get(position);
    }

    @Override
    public long getItemId(int position) {
        return position;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        // A fresh row is inflated on every call; convertView is not used.
        View view = LayoutInflater.from(contexto).inflate(R.layout.model_produtos_list, null);
        TextView txvDescProd = view.findViewById(R.id.txvDescProd);
        TextView txvPrecoVenda = view.findViewById(R.id.txvPrecoVenda);
        TextView txvUnidVenda = view.findViewById(R.id.txvUnidVenda);

        txvDescProd.setText(produtos.get(position).getDescricao());
        txvUnidVenda.setText(produtos.get(position).getUnidV());
        // The price is prefixed with "R$ ", e.g. 5.5 shows as "R$ 5,50" under a Brazilian locale.
        txvPrecoVenda.setText("R$ " + numberFormat.format(produtos.get(position).getPreco()));

        return view;
    }

    /**
     * Replaces the list reference and calls notifyDataSetChanged so the attached list redraws with
     * the new size and contents.
     */
    public void setProdutosList(List<Produto> produtoList){
        this.produtos = produtoList;
        this.notifyDataSetChanged();
    }
}
