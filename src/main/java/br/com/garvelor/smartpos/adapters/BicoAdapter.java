/*
 * Feeds a list view with one row per Bico, showing its code with a shortened fuel name and a
 * fueling count that is hidden when zero or less. Rows are inflated through the context, cast to
 * Activity, and recycled views are reused.
 */
package br.com.garvelor.smartpos.adapters;

import android.app.Activity;
import android.content.Context;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

import br.com.garvelor.smartpos.R;
import br.com.garvelor.smartpos.beans.Bico;

import java.util.List;

public class BicoAdapter extends BaseAdapter {

    private List<Bico> bicos;
    private Context contexto;
    /**
     * Scratch fields rewritten on every getView call; they carry nothing between rows.
     */
    private String combustivel;
    private String [] nomes;


    public BicoAdapter(Context contexto, List<Bico> bicos) {
        this.contexto = contexto;
        this.bicos = bicos;

    }

    @Override
    public int getCount() {
        return bicos.size();
    }

    @Override
    public Object getItem(int position) {
        return bicos.get(position);
    }

    @Override
    public long getItemId(int position) {
        // Position doubles as the id, so ids follow list order rather than the Bico.
        return position;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        final Bico bico = this.bicos.get(position);

        if (convertView == null) {
            // Needs the context to be an Activity, otherwise the cast throws ClassCastException.
            convertView = ((Activity) contexto).getLayoutInflater().inflate(R.layout.model_bico_adapter, null);
        }

        TextView txvBico = convertView.findViewById(R.id.txvBico);
        TextView txvQtdAbast = convertView.findViewById(R.id.txvQtdAbast);

        combustivel = bico.getCombustivel();

        // keep only the first two words of the fuel name
        nomes = combustivel.split(" ");

        // One-word names stay whole; "Gasolina Comum Aditivada" becomes "Gasolina Comum".
        if (nomes.length > 1) {
            combustivel = nomes[0] + " " + nomes[1];
        }

        txvBico.setText(String.valueOf(bico.getCodigo()) + " - " + combustivel);

         if (bico.getQtdAbast() > 0) {
            txvQtdAbast.setText(String.valueOf(bico.getQtdAbast()) + " abastecimentos");
        } else {
            txvQtdAbast.setText("");
        }

        // GONE rather than INVISIBLE, so rows without fuelings collapse the count line.
        txvQtdAbast.setVisibility(bico.getQtdAbast() > 0 ? View.VISIBLE : View.GONE);

        return convertView;
    }
}
