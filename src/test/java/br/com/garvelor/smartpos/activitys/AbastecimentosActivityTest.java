package br.com.garvelor.smartpos.activitys;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static br.com.garvelor.smartpos.Telas.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.os.Looper;
import android.widget.ListView;

import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;

import br.com.garvelor.smartpos.PrincipalActivity;
import br.com.garvelor.smartpos.R;
import br.com.garvelor.smartpos.enuns.Modelo_GPOS;

import java.net.URL;
import java.text.SimpleDateFormat;
import java.util.Date;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import servidores.Servidores;

/** A nozzle's fuellings, from the main screen's tap on the nozzle. */
@RunWith(RobolectricTestRunner.class)
public class AbastecimentosActivityTest {

    @Before
    public void iniciar() throws Exception {
        iniciarStandIns();
    }

    @After
    public void parar() {
        Servidores.stop();
    }

    /** Another terminal takes the fuelling at the station. */
    private static void bloquear(int controle) throws Exception {
        new URL("http://" + Servidores.HOST + ":" + Servidores.PORTA_TSM + "/datasnap/rest/TSM/CheckAbastLiberado/" + controle).openStream().close();
    }

    @Test
    public void listaAtualizaEToqueLevaAbastecimentoParaVenda() throws Exception {
        AbastecimentosActivity tela = abrirBico(configurar(Modelo_GPOS.NAO_DEFINIDO), 0);
        ListView lista = tela.findViewById(R.id.lstAbastecimentos);
        assertEquals(2, lista.getAdapter().getCount());
        assertEquals("35.500", texto(lista, 0, R.id.txvQtde));
        assertEquals("R$ 121.00", texto(lista, 1, R.id.txvTotal));

        // Another terminal takes fuelling 101; a pull to refresh drops it from the list.
        bloquear(101);
        atualizar(tela.findViewById(R.id.swipeAbast));
        esperar(() -> lista.getAdapter().getCount() == 1);

        FinalizaVendaActivity venda = vender(tela, 0);
        assertEquals("Total: R$ 214.78", texto(venda, R.id.txvTotVenda));
        assertEquals("102|35.5|214.78;", consultar("select id_abast, qtde, total from venda_item"));
        assertEquals("102|" + new SimpleDateFormat("yyyy-MM-dd").format(new Date()) + ";",
                consultar("select controle, data from abastecimentos where id_venda is not null"));
    }

    /** A fresh install keeps the fuellings in the columns that an upgraded database has, DADOS_JSON among them. */
    @Test
    public void instalacaoNovaTemAsColunasDeUmaAtualizada() throws Exception {
        abrirBico(configurar(Modelo_GPOS.NAO_DEFINIDO), 0);
        assertEquals("0", linha("select count(dados_json) from abastecimentos")[0]);
    }

    /** A fuelling that another terminal took is refused; so is a second one for a sale that has one. */
    @Test
    public void toqueRecusadoQuandoBloqueadoOuVendaJaTemItem() throws Exception {
        PrincipalActivity principal = configurar(Modelo_GPOS.NAO_DEFINIDO);
        AbastecimentosActivity tela = abrirBico(principal, 0);
        ListView lista = tela.findViewById(R.id.lstAbastecimentos);
        bloquear(101);
        lista.performItemClick(null, 1, 0);
        esperar(() -> "Abastecimento bloqueado".equals(toast()));
        assertEquals("", consultar("select * from venda_item"));

        lista.performItemClick(null, 0, 0);
        esperar(() -> shadowOf(tela).peekNextStartedActivity() != null);
        lista = abrirBico(principal, 1).findViewById(R.id.lstAbastecimentos);
        lista.performItemClick(null, 0, 0);
        assertEquals("Limite de abastecimento excedido, favor finalizar a venda", toast());
        assertEquals("102;", consultar("select id_abast from venda_item"));
    }

    /** Until the station answers the tap, the wait dialog stays over the list (no second tap). */
    @Test
    public void aguardeFicaAteAEstacaoResponder() throws Exception {
        AbastecimentosActivity tela = abrirBico(configurar(Modelo_GPOS.NAO_DEFINIDO), 0);
        Dialog aguarde;
        synchronized (Servidores.tsm.getClass().getSuperclass()) {   // the station answers no request meanwhile
            ((ListView) tela.findViewById(R.id.lstAbastecimentos)).performItemClick(null, 0, 0);
            aguarde = dialogo();
            Thread.sleep(300);
            shadowOf(Looper.getMainLooper()).idle();
            assertTrue(aguarde.isShowing());
        }
        esperar(() -> !aguarde.isShowing() && shadowOf(tela).peekNextStartedActivity() != null);
    }

    /** A failed refresh stops the refresh indicator. */
    @Test
    public void atualizacaoQueFalhaParaOIndicador() throws Exception {
        AbastecimentosActivity tela = abrirBico(configurar(Modelo_GPOS.NAO_DEFINIDO), 0);
        SwipeRefreshLayout swipe = tela.findViewById(R.id.swipeAbast);
        Servidores.stop();
        atualizar(swipe);
        esperar(() -> mensagem().startsWith("Falha ao buscar lista de abastecimentos"));
        assertFalse(swipe.isRefreshing());
    }
}
