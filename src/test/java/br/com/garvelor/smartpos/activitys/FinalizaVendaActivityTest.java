package br.com.garvelor.smartpos.activitys;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static br.com.garvelor.smartpos.Telas.*;

import br.com.garvelor.smartpos.Telas;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.Dialog;
import android.database.Cursor;
import android.os.Looper;
import android.view.View;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.PopupMenu;
import android.widget.TextView;

import br.com.garvelor.smartpos.PrincipalActivity;
import br.com.garvelor.smartpos.R;
import br.com.garvelor.smartpos.conexao.ConexaoDb;
import br.com.garvelor.smartpos.enuns.Modelo_GPOS;

import com.google.gson.JsonObject;

import java.util.ArrayList;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;

import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowPopupMenu;

import servidores.Servidores;

/**
 * The sale screen as a user reaches it: the app started and set up, a nozzle and one of its
 * fuellings tapped; then its items, discount, delete and cancel, PIX, points and Dinheiro.
 */
@RunWith(RobolectricTestRunner.class)
public class FinalizaVendaActivityTest {

    private PrincipalActivity principal;

    @Before
    public void iniciar() throws Exception {
        iniciarStandIns();
    }

    @After
    public void parar() {
        Servidores.stop();
    }

    /** Taps the first nozzle: its free fuellings, newest first, listed from the station. */
    private AbastecimentosActivity abrirBico() throws Exception {
        ((ListView) principal.findViewById(R.id.listViewBicos)).performItemClick(null, 0, 0);
        AbastecimentosActivity abastecimentos = abrir(principal, AbastecimentosActivity.class);
        ListView lista = abastecimentos.findViewById(R.id.lstAbastecimentos);
        esperar(() -> lista.getAdapter() != null && lista.getAdapter().getCount() > 0);
        return abastecimentos;
    }

    /** Taps the first nozzle and its newest fuelling (35,5 L at 6,05 = 214,78): the sale opens. */
    private FinalizaVendaActivity venderAbastecimento() throws Exception {
        AbastecimentosActivity abastecimentos = abrirBico();
        ((ListView) abastecimentos.findViewById(R.id.lstAbastecimentos)).performItemClick(null, 0, 0);
        esperar(() -> shadowOf(abastecimentos).peekNextStartedActivity() != null);
        return abrir(abastecimentos, FinalizaVendaActivity.class);
    }

    /** The option of the item's menu (its button on the row), as a user picks it. */
    private static void menuItem(FinalizaVendaActivity venda, int linha, int opcao) {
        ListView itens = venda.findViewById(R.id.listViewItensVenda);
        shadowOf(Looper.getMainLooper()).idle();
        itens.getChildAt(linha).findViewById(linha).performClick();
        PopupMenu menu = ShadowPopupMenu.getLatestPopupMenu();
        shadowOf(menu).getOnMenuItemClickListener().onMenuItemClick(menu.getMenu().findItem(opcao));
    }

    /** Taps the dialog's button that shows the text (the discount dialog gives its buttons the row's id). */
    private static void tocar(Dialog dialogo, String texto) {
        ArrayList<View> botoes = new ArrayList<>();
        dialogo.getWindow().getDecorView().findViewsWithText(botoes, texto, View.FIND_VIEWS_WITH_TEXT);
        botoes.get(0).performClick();
    }

    private static void sim() {
        ((AlertDialog) dialogo()).getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
    }

    private static String texto(FinalizaVendaActivity venda, int id) {
        return ((TextView) venda.findViewById(id)).getText().toString();
    }

    private static int contar(String tabela) {
        Cursor c = new ConexaoDb(RuntimeEnvironment.getApplication()).getReadableDatabase().rawQuery("select count(*) from " + tabela, null);
        c.moveToFirst();
        return c.getInt(0);
    }

    @Test
    public void itensDescontoExcluirECancelar() throws Exception {
        principal = configurar(Modelo_GPOS.TECTOY);
        FinalizaVendaActivity venda = venderAbastecimento();
        assertEquals("Total: R$ 214.78", texto(venda, R.id.txvTotVenda));
        ListView itens = venda.findViewById(R.id.listViewItensVenda);
        assertEquals(1, itens.getAdapter().getCount());

        menuItem(venda, 0, R.id.menu_desconto_item);
        Dialog desconto = dialogo();
        digitar(desconto, R.id.txtDescontoAbast, "500");
        tocar(desconto, "Salvar");
        sim();
        assertEquals("Total: R$ 209.78", texto(venda, R.id.txvTotVenda));
        menuItem(venda, 0, R.id.menu_desconto_item);
        EditText valor = dialogo().findViewById(R.id.txtDescontoAbast);
        assertEquals("R$ 5,00", valor.getText().toString().replace('\u00a0', ' '));
        tocar(dialogo(), "Cancelar");

        menuItem(venda, 0, R.id.menu_excluir_item);
        sim();
        esperar(venda::isFinishing);
        assertEquals(0, contar("vendas"));

        // The station freed the fuelling: it is sold again, and the sale cancelled.
        venda = venderAbastecimento();
        venda.findViewById(R.id.btnCancelaVenda).performClick();
        sim();
        esperar(venda::isFinishing);
        assertEquals(0, contar("vendas") + contar("venda_item"));
        assertEquals(2, ((ListView) abrirBico().findViewById(R.id.lstAbastecimentos)).getAdapter().getCount());
    }
}
