package br.com.garvelor.smartpos.adapters;

import android.content.Context;
import android.widget.ArrayAdapter;

import br.com.garvelor.smartpos.enuns.Modelo_GPOS;

import java.util.List;

/**
 * Spinner adapter of the device models on the settings screen: one row per model, showing its
 * label, in the order of the list, so a position maps back to the same model.
 */
public class ModelosGPosAdapter extends ArrayAdapter<Modelo_GPOS> {

    public ModelosGPosAdapter(Context contexto, List<Modelo_GPOS> modelos) {
        super(contexto, android.R.layout.simple_spinner_item, modelos);
        setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
    }
}
