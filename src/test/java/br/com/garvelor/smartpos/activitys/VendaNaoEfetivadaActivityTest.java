/*
 * Drives the unconfirmed PIX sales screen under Robolectric, with the Servidores test servers
 * started before each test and stopped after. The first test makes a PIX sale and opens the list
 * from the main menu. It checks the row and consults it once while the sale is unpaid. It then
 * marks the charge paid and consults again, so the row leaves the list and a receipt reaches the
 * TecToy printer. The second test consults two paid sales in a row, each from its own answer.
 */
package br.com.garvelor.smartpos.activitys;

import static br.com.garvelor.smartpos.Telas.*;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.view.View;
import android.widget.ListView;

import br.com.garvelor.smartpos.PrincipalActivity;
import br.com.garvelor.smartpos.R;
import br.com.garvelor.smartpos.Telas;
import br.com.garvelor.smartpos.dao.VendaDAO;
import br.com.garvelor.smartpos.enuns.Modelo_GPOS;
import br.com.garvelor.smartpos.util.Util;

import java.util.Date;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import servidores.Servidores;

/**
 * The unconfirmed PIX sales, from the main screen's options menu: the list and its Consultar.
 */
@RunWith(RobolectricTestRunner.class)
public class VendaNaoEfetivadaActivityTest {

    @Before
    public void iniciar() throws Exception {
        Telas.iniciarStandIns();
    }

    @After
    public void parar() {
        Servidores.stop();
    }

    @Test
    public void listaEConsultaAVendaPixNaoPaga() throws Exception {
        PrincipalActivity principal = Telas.configurar(Modelo_GPOS.TECTOY);
        vendaPix(principal);
        menu(principal).findViewById(R.id.btnVendasNaoEfetivadas).performClick();
        VendaNaoEfetivadaActivity tela = abrir(principal, VendaNaoEfetivadaActivity.class);
        ListView lista = tela.findViewById(R.id.listVendasNaoEfetivadas);
        View linha = linha(lista, 0);
        String txid = texto(linha, R.id.txvIdTransacao);
        // An unpaid row shows today's date and "---" where the payer would be. Joining date and
        // payer with a space lets one comparison cover both.
        assertEquals(Util.DateToStr(new Date()) + " ---", texto(linha, R.id.txvDataTransacao) + " " + texto(linha, R.id.txvPagadorTransacao));

        assertEquals("Transação pendente de pagamento", mensagemDaConsulta(linha));

        // pagar marks the charge with this txid as paid on the PIX server. Only after that does a
        // consult take the sale off the list.
        pagar(txid);
        botaoConsultar(linha).performClick();
        // The consult finishes in the background, so the test waits for the adapter to empty
        // before it checks the database and printer.
        esperar(() -> lista.getAdapter().getCount() == 0);
        // The database has to agree with the screen: no unconfirmed sale stays stored.
        assertTrue(new VendaDAO(tela, null).getVendaNaoEfetivada().isEmpty());
        assertTrue(tectoy.getText(), tectoy.getText().contains("Comprovante PIX") && tectoy.getText().contains("Cod: " + txid));
    }

    /** Each receipt from its own answer (the first names no payment date, the next one no payer), with the amount paid. */
    @Test
    public void consultaSemDataOuPagadorNaoLevaOsDaVendaAnterior() throws Exception {
        PrincipalActivity principal = login(Telas.configurar(Modelo_GPOS.TECTOY));
        venda(principal, 0, "10:01", cobranca(principal, 20), 25, 5, false);
        venda(principal, 0, "10:00", cobranca(principal, 30), 30, 0, false);
        menu(principal).findViewById(R.id.btnVendasNaoEfetivadas).performClick();
        ListView lista = abrir(principal, VendaNaoEfetivadaActivity.class).findViewById(R.id.listVendasNaoEfetivadas);
        String primeira = texto(linha(lista, 0), R.id.txvIdTransacao);
        // pagar returns the charge, so its payment date can be blanked before the consult reads
        // it.
        pagar(primeira).dataPagamento = "";
        botaoConsultar(linha(lista, 0)).performClick();
        // One row stays, because only the first sale was paid.
        esperar(() -> lista.getAdapter().getCount() == 1);
        assertTrue(tectoy.getText(), tectoy.getText().contains("Cod: " + primeira) && tectoy.getText().contains("Valor: R$ " + Util.FormatFloat(20)));

        String segunda = texto(linha(lista, 0), R.id.txvIdTransacao);
        // Only the paid flag is set on this charge, unlike pagar above.
        Servidores.pix.cobranca(segunda).pago = true;
        botaoConsultar(linha(lista, 0)).performClick();
        esperar(() -> lista.getAdapter().getCount() == 0);
        // The stored payer stays null rather than carrying over what the previous consult stored.
        assertEquals(null, linha("select pagador from vendas where txid = '" + segunda + "'")[0]);
    }
}
