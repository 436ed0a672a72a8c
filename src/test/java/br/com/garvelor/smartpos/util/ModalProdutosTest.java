/*
 * Opens the diverse-product search by clicking position 3 of the nozzle list, searches "oleo"
 * through the keyboard's search action and taps the single result twice. Each tap adds one unit as
 * its own sale item. Both items are stored and summed in the sale. The test then closes the dialog
 * and expects the sale to move on to FinalizaVendaActivity.
 */
package br.com.garvelor.smartpos.util;

import static org.junit.Assert.assertEquals;
import static br.com.garvelor.smartpos.Telas.*;

import android.app.Dialog;
import android.view.inputmethod.EditorInfo;
import android.widget.EditText;
import android.widget.ListView;

import br.com.garvelor.smartpos.PrincipalActivity;
import br.com.garvelor.smartpos.R;
import br.com.garvelor.smartpos.activitys.FinalizaVendaActivity;
import br.com.garvelor.smartpos.enuns.Modelo_GPOS;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import servidores.Servidores;

/** Diverse products: the nozzle numbered 99 opens their search. */
@RunWith(RobolectricTestRunner.class)
public class ModalProdutosTest {

    @Before
    public void iniciar() throws Exception {
        iniciarStandIns();
    }

    @After
    public void parar() {
        Servidores.stop();
    }

    @Test
    public void buscaEToqueAdicionaUmaUnidadeNaVenda() throws Exception {
        PrincipalActivity principal = configurar(Modelo_GPOS.NAO_DEFINIDO);
        ((ListView) principal.findViewById(R.id.listViewBicos)).performItemClick(null, 3, 0);
        Dialog produtos = dialogo();
        EditText busca = produtos.findViewById(R.id.txtSearchProds);
        busca.setText("oleo");
        // The search runs on the keyboard's search action, not on each change to the text.
        busca.onEditorAction(EditorInfo.IME_ACTION_SEARCH);
        ListView lista = produtos.findViewById(R.id.listViewSearchProds);
        // Results arrive in the background, so the test waits for exactly one.
        esperar(() -> lista.getAdapter().getCount() == 1);
        assertEquals("OLEO MOTOR 5W30 1L", texto(lista, 0, R.id.txvDescProd));

        lista.performItemClick(null, 0, 0);
        lista.performItemClick(null, 0, 0);
        assertEquals("Produto adicionado com sucesso.", toast());
        // Two taps give two rows of product 10, each quantity 1 at 42.9, not one row of quantity
        // 2.
        assertEquals("10|1|42.9;10|1|42.9;", consultar("select codprod, cast(qtde as integer), round(total, 2) from venda_item"));
        // The sale total is the sum: 2 × 42.9 = 85.8.
        assertEquals("85.8;", consultar("select round(total, 2) from vendas"));

        produtos.findViewById(R.id.buttonClose).performClick();
        abrir(principal, FinalizaVendaActivity.class);
    }
}
