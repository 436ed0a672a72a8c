/*
 * Shows attendants as list rows with only each one's name, reading them from the list given to the
 * constructor. getView reuses a recycled row when one is passed and otherwise inflates one through
 * the context, which must be an Activity because of the cast.
 */
package br.com.garvelor.smartpos.adapters;

import android.app.Activity;
import android.content.Context;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

import br.com.garvelor.smartpos.R;
import br.com.garvelor.smartpos.beans.Frentista;

import java.util.List;

public class FrentistaAdapter extends BaseAdapter {
    private Context contexto;
    private List<Frentista> frentistas;

    public FrentistaAdapter(Context contexto, List<Frentista> frentistas) {
        super();
        this.contexto = contexto;
        this.frentistas = frentistas;
    }

    @Override
    public int getCount() {
        return frentistas.size();
    }

    @Override
    public Object getItem(int position) {
        return frentistas.get(position);
    }

    @Override
    public long getItemId(int position) {
        return position;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        Frentista frentista = frentistas.get(position);

        // A row is inflated only when no recycled view is passed; a recycled row keeps its layout
        // and just gets the new name.
        if (convertView == null) {
            convertView = ((Activity) contexto).getLayoutInflater().inflate(R.layout.model_frentista, null);
        }
        TextView txvNomeFrentista = convertView.findViewById(R.id.txvNomeFrentista);
        txvNomeFrentista.setText(frentista.getNome());

        return convertView;
    }
}
