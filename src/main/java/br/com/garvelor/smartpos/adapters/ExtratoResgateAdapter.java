/*
 * Binds a list of reward redemptions to list rows, one row per record, each showing the prize,
 * discount, redemption date, points and consumer. getCount and getItem read straight from the list
 * given to the constructor, and getItemId is simply the row position. getView inflates a fresh row
 * on every call and fills its five labels from the record at that position.
 */
package br.com.garvelor.smartpos.adapters;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

import br.com.garvelor.smartpos.R;
import br.com.garvelor.smartpos.beans.DadosResgate;
import br.com.garvelor.smartpos.util.Util;

import java.util.List;

public class ExtratoResgateAdapter extends BaseAdapter {
    private Context context;
    private List<DadosResgate> dadosResgateList;
    /**
     * These label fields are reassigned on every getView call, so between calls they only refer to
     * the views of the most recently built row.
     */
    private TextView txvPremio, txvDtResgate, txvPontuacao, txvConsumidor, txvVlDesconto;

    public ExtratoResgateAdapter(Context context, List<DadosResgate> dadosResgateList) {
        this.context = context;
        this.dadosResgateList = dadosResgateList;
    }

    @Override
    public int getCount() {
        return dadosResgateList.size();
    }

    @Override
    public Object getItem(int i) {
        return dadosResgateList.get(i);
    }

    @Override
    public long getItemId(int i) {
        return i;
    }

    @Override
    public View getView(int position, View view, ViewGroup viewGroup) {
        // A new row layout is inflated on each call, and the view passed in is not reused, so
        // every row gets its own set of labels.
        view = LayoutInflater.from(context).inflate(R.layout.model_extrato_resgate_adapter, null);

        txvPremio = view.findViewById(R.id.txvPremio);
        txvDtResgate = view.findViewById(R.id.txvDtResgate);
        txvPontuacao = view.findViewById(R.id.txvPontuacao);
        txvConsumidor = view.findViewById(R.id.txvConsumidor);
        txvVlDesconto = view.findViewById(R.id.txvVlDesconto);

        txvPremio.setText("Prêmio: " + dadosResgateList.get(position).getPremio());
        txvVlDesconto.setText("Desconto: R$ " + Util.FormatFloat(dadosResgateList.get(position).getVlDesconto()));
        txvDtResgate.setText("Data do Resgate: " + Util.DateTimeToStr(dadosResgateList.get(position).getData()));
        // Only the text before the first comma of the formatted points is shown, e.g. a formatted
        // value of "120,50" splits into "120" and "50" and the label reads "Pontuação: 120".
        String[] arValor = Util.FormatFloat(dadosResgateList.get(position).getPontuacao()).split(",");
        txvPontuacao.setText("Pontuação: " + arValor[0]);
        txvConsumidor.setText("Consumidor: " + dadosResgateList.get(position).getConsumidor());

        return view;
    }
}
