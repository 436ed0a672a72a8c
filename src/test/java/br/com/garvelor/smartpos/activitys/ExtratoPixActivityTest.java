/*
 * Runs the PIX statement screen under Robolectric against local test servers that iniciar starts
 * and parar stops around every test. Each test sets a terminal model with configurar, records
 * sales or charges, and opens the statement from the main menu. It then checks what the screen
 * lists and what that model's printer received. tela turns the screen into one string of total and
 * txids to compare. pagarEConsultar pays a listed charge on the PIX server and taps its Consultar,
 * then waits until the screen shows the reply before any assertion reads it.
 */
package br.com.garvelor.smartpos.activitys;

import static br.com.garvelor.smartpos.Telas.*;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.view.View;
import android.widget.ListView;
import android.widget.TextView;

import com.sunmi.peripheral.printer.PrinterDevice;

import br.com.garvelor.smartpos.PrincipalActivity;
import br.com.garvelor.smartpos.R;
import br.com.garvelor.smartpos.Telas;
import br.com.garvelor.smartpos.beans.Venda;
import br.com.garvelor.smartpos.enuns.Modelo_GPOS;
import br.com.garvelor.smartpos.util.Util;

import java.util.Date;
import java.util.List;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import servidores.ServidorPix;
import servidores.Servidores;

/**
 * The PIX statement, from the main screen's options menu "Extrato": its filters and total, the
 * printed statement, and Consultar on a sale whose charge was paid after it left the sale screen.
 */
@RunWith(RobolectricTestRunner.class)
public class ExtratoPixActivityTest {

    @Before
    public void iniciar() throws Exception {
        Telas.iniciarStandIns();
    }

    @After
    public void parar() {
        // Runs after every test, whether it passed or failed, so the servers started in iniciar
        // are stopped each time.
        Servidores.stop();
    }

    private static ExtratoPixActivity abrirExtrato(PrincipalActivity principal) {
        // The statement is reached the way a user reaches it, through the main screen's options
        // menu, and the screen that tap started is handed back.
        menu(principal).findViewById(R.id.btnExtrato).performClick();
        return abrir(principal, ExtratoPixActivity.class);
    }

    /** The total shown, then the txid of each sale listed. */
    private static String tela(ExtratoPixActivity extrato) {
        ListView lista = extrato.findViewById(R.id.listViewExtratoPix);
        StringBuilder s = new StringBuilder(((TextView) extrato.findViewById(R.id.txvTotal)).getText());
        // Rows are read only while the list is visible, so a hidden list gives the total alone;
        // each row adds its sale's txid after a space, in screen order.
        for (int i = 0; lista.getVisibility() == View.VISIBLE && i < lista.getAdapter().getCount(); i++)
            s.append(' ').append(((Venda) lista.getAdapter().getItem(i)).getTxid());
        return s.toString();
    }

    /** The customer pays the first row's charge; the attendant taps its Consultar. */
    private static ServidorPix.Cobranca pagarEConsultar(ExtratoPixActivity extrato) throws Exception {
        View linha = linha(extrato.findViewById(R.id.listViewExtratoPix), 0);
        // The row shows the txid after the prefix "Cód: ", which is cut off so the charge with
        // that txid can be paid on the PIX server.
        ServidorPix.Cobranca cobranca = pagar(texto(linha, R.id.txvIdTransacao).substring("Cód: ".length()));
        botaoConsultar(linha).performClick();
        TextView total = extrato.findViewById(R.id.txvTotal);
        // An unpaid charge leaves the total at zero, as
        // consultarMarcaPagoImprimeComprovanteEOExtrato shows, so the wait ends once the Consultar
        // reply has reached the screen.
        esperar(() -> !total.getText().toString().equals("Total: R$ " + Util.FormatFloat(0)));
        return cobranca;
    }

    @Test
    public void filtrosHojeEntreHorasOntemEUltimosDias() throws Exception {
        PrincipalActivity principal = Telas.configurar(Modelo_GPOS.TECTOY);
        venda(principal, 0, "08:15", "A", 10, 0, true);
        venda(principal, 0, "14:30", "B", 20, 2, true);
        venda(principal, 0, "08:18", "C", 5, 0, false);
        venda(principal, 1, "10:00", "D", 7, 0, true);
        venda(principal, 5, "11:00", "E", 3, 0, true);
        venda(principal, 9, "11:00", "F", 50, 0, true);
        ExtratoPixActivity extrato = abrirExtrato(principal);
        // Today's sales are listed newest first, B C A. The total 28 is A's 10 plus B's 20 less 2,
        // while C is listed but adds nothing. D, E and F are from earlier days.
        assertEquals("Total: R$ " + Util.FormatFloat(28) + " B C A", tela(extrato));

        digitar(extrato, R.id.txtHInicial, "08:10");
        digitar(extrato, R.id.txtHFinal, "08:20");
        extrato.findViewById(R.id.bntFilterHoje).performClick();
        // Between 08:10 and 08:20 only C (08:18) and A (08:15) remain, and only A's 10 counts
        // toward the total.
        assertEquals("Total: R$ " + Util.FormatFloat(10) + " C A", tela(extrato));
        shadowOf(extrato).clickMenuItem(R.id.menu_imprimir_transacao);
        // The printed header carries today's date and the hour range just applied.
        assertTrue(tectoy.getText(), tectoy.getText().contains("Periodo: " + Util.DateToStr(new Date()) + "\nHoras: 08:10 - 08:20\n"));

        extrato.findViewById(R.id.btnOntem).performClick();
        assertEquals("Total: R$ " + Util.FormatFloat(7) + " D", tela(extrato));
        extrato.findViewById(R.id.btnUlt7dias).performClick();
        // Seven days back adds D's 7 and E's 3 (five days back) to today's 28, giving 38; F, nine
        // days back, stays out.
        assertEquals("Total: R$ " + Util.FormatFloat(38) + " E D B C A", tela(extrato));
    }

    @Test
    public void consultarMarcaPagoImprimeComprovanteEOExtrato() throws Exception {
        PrincipalActivity principal = Telas.configurar(Modelo_GPOS.TECTOY);
        vendaPix(principal);
        ExtratoPixActivity extrato = abrirExtrato(principal);
        TextView total = extrato.findViewById(R.id.txvTotal);
        ListView lista = extrato.findViewById(R.id.listViewExtratoPix);
        assertEquals("Total: R$ " + Util.FormatFloat(0), total.getText().toString());
        View linha = linha(lista, 0);
        String txid = texto(linha, R.id.txvIdTransacao).substring("Cód: ".length());
        assertEquals("Transação não finalizada", texto(linha, R.id.txvPagadorTransacao));

        // Before payment, Consultar reports the charge as pending and the total stays at zero.
        assertEquals("Transação pendente de pagamento", mensagemDaConsulta(linha));

        ServidorPix.Cobranca cobranca = pagarEConsultar(extrato);
        assertEquals("Total: R$ " + Util.FormatFloat(cobranca.valor), total.getText().toString());
        assertEquals("Pagador: JOAO DA SILVA", texto(linha(lista, 0), R.id.txvPagadorTransacao));
        String comprovante = tectoy.getText();
        // One Consultar both marks the sale paid and prints a receipt with the payer, date and
        // txid that the PIX server reported.
        assertTrue(comprovante, comprovante.contains("Comprovante PIX") && comprovante.contains("Pagador: JOAO DA SILVA")
                && comprovante.contains("Data: 02/05/2024           10:20") && comprovante.contains("Cod: " + txid));

        shadowOf(extrato).clickMenuItem(R.id.menu_imprimir_transacao);
        // Only what was printed after the receipt belongs to the statement; with no hour filter
        // set, it has no Horas line.
        String impresso = tectoy.getText().substring(comprovante.length());
        assertTrue(impresso, impresso.contains("Transacoes PIX") && impresso.contains("Posto Teste") && !impresso.contains("Horas:")
                && impresso.contains("TOTAL =>") && impresso.contains(Util.FormatFloat(cobranca.valor)));
    }

    /** Consultar on a sale whose paid charge names no payer nor date, after one that named them. */
    @Test
    public void consultaSemPagadorNaoLevaODaVendaAnterior() throws Exception {
        PrincipalActivity principal = login(Telas.configurar(Modelo_GPOS.TECTOY));
        // Two unpaid sales today, each with its own charge: 50 at 00:01, listed first, and 25 at
        // 00:00, listed second.
        venda(principal, 0, "00:01", cobranca(principal, 50), 50, 0, false);
        String txid = cobranca(principal, 25);
        venda(principal, 0, "00:00", txid, 30, 5, false);
        ExtratoPixActivity extrato = abrirExtrato(principal);
        pagarEConsultar(extrato);
        String antes = tectoy.getText();
        // Only the paid flag is set on the server's charge, so the reply for the second row
        // carries no payer, unlike the first.
        Servidores.pix.cobranca(txid).pago = true;
        botaoConsultar(linha(extrato.findViewById(R.id.listViewExtratoPix), 1)).performClick();
        // 75 is the two paid charges, 50 plus 25.
        esperar(() -> texto(extrato, R.id.txvTotal).equals("Total: R$ " + Util.FormatFloat(75)));
        // The second sale's payer column stays null instead of taking JOAO DA SILVA from the
        // earlier query.
        assertEquals(null, linha("select pagador from vendas where txid = '" + txid + "'")[0]);
        String comprovante = tectoy.getText().substring(antes.length());
        assertTrue(comprovante, !comprovante.contains("JOAO") && comprovante.contains("Valor: R$ " + Util.FormatFloat(25)));
    }

    /** On a GPOS800 (no Sunmi printer, so the statement falls back to it) both print out. */
    @Test
    public void gpos800ImprimeComprovanteEExtrato() throws Exception {
        imprimeComprovanteEExtrato(Modelo_GPOS.ALVONIA_GPOS_800, "[C28B] ");
    }

    /** On a GPOS700 (no Sunmi printer) both print out on its own printer. */
    @Test
    public void gpos700ImprimeComprovanteEExtrato() throws Exception {
        imprimeComprovanteEExtrato(Modelo_GPOS.ALVONIA_GPOS_700, "[C18B] ");
    }

    /** With no Sunmi printer, the paid sale's receipt and the statement on that model's printer, each title in its font. */
    private static void imprimeComprovanteEExtrato(Modelo_GPOS modelo, String fonte) throws Exception {
        // Robolectric refuses binds to the Sunmi printer service action, so the app cannot reach
        // that printer and must print on the model's own.
        shadowOf(RuntimeEnvironment.getApplication()).declareActionUnbindable(PrinterDevice.ACTION);
        PrincipalActivity principal = Telas.configurar(modelo);
        vendaPix(principal);
        ExtratoPixActivity extrato = abrirExtrato(principal);
        pagarEConsultar(extrato);
        // GPOS700 and GPOS800 record printed lines in different places, so the list is picked by
        // model; each title line starts with the font tag passed in.
        List<String> impresso = modelo == Modelo_GPOS.ALVONIA_GPOS_700 ? gpos700.printed : gpos800.printer.printed;
        assertTrue(impresso.toString(), impresso.contains(fonte + "Comprovante PIX\n"));
        shadowOf(extrato).clickMenuItem(R.id.menu_imprimir_transacao);
        assertTrue(impresso.toString(), impresso.contains(fonte + "Transacoes PIX\n"));
    }
}
