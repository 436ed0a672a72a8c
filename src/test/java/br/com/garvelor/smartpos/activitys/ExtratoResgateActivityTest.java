/*
 * Runs the redemption statement under Robolectric against local servers started and stopped around
 * each test. abrirFiltro first redeems two vouchers today over HTTP, then starts the app, logs in
 * and opens the filter dialog from the WinCash menu, keeping the screen in tela. filtrarHoje
 * builds on it, filtering today between 00:00 and 23:59 and waiting for the dialog to close. The
 * tests then check the hour check, the day buttons, the count and first row, and the totals
 * printed on the Sunmi printer, GPOS700 and GPOS800.
 */
package br.com.garvelor.smartpos.activitys;

import static br.com.garvelor.smartpos.Telas.*;
import static java.nio.charset.StandardCharsets.UTF_8;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.view.View;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import com.sunmi.peripheral.printer.PrinterDevice;

import br.com.garvelor.smartpos.PrincipalActivity;
import br.com.garvelor.smartpos.R;
import br.com.garvelor.smartpos.Telas;
import br.com.garvelor.smartpos.enuns.Modelo_GPOS;
import br.com.garvelor.smartpos.util.Util;

import java.net.HttpURLConnection;
import java.net.URL;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import servidores.Servidores;

/**
 * The redemption statement, from the WinCash menu's "Extrato resgates": the filter dialog, the
 * list from Point/extract/rescue, the totals and the printed report on each printer model.
 */
@RunWith(RobolectricTestRunner.class)
public class ExtratoResgateActivityTest {

    /** The statement screen that abrirFiltro opened. */
    private ExtratoResgateActivity tela;

    @Before
    public void iniciar() throws Exception {
        Telas.iniciarStandIns();
    }

    @After
    public void parar() {
        Servidores.stop();
    }

    /**
     * Two vouchers redeemed today at the WinCash stand-in (one paid in cash, one by PIX); then, from
     * the app's start, the WinCash menu's "Extrato resgates" and its filter dialog.
     */
    private Dialog abrirFiltro(Modelo_GPOS modelo) throws Exception {
        // Both redemptions are made before the app starts, so any filter that covers today finds
        // exactly two.
        for (String consulta : new String[]{"vouncher=PREMIO10&unidades_id=1&dinheiro=10",
                "vouncher=LITRO15&unidades_id=1&pix=20&descontoVoucher=3&desconto_combustivel=0.15"}) {
            HttpURLConnection resgate = (HttpURLConnection) new URL("http://" + Servidores.HOST + ":" + Servidores.PORTA_WINCASH
                    + "/Vouncher/Rescue/json?" + consulta).openConnection();
            // Each request carries the authorization token, and its reply must confirm the voucher
            // was redeemed before setup goes on.
            resgate.setRequestProperty("authorization", "tk-posto-0001");
            assertTrue(new String(resgate.getInputStream().readAllBytes(), UTF_8).contains("Voucher resgatado"));
        }
        PrincipalActivity principal = login(Telas.configurar(modelo));
        menuCupom(principal).findViewById(R.id.btnExtratoResgates).performClick();
        tela = abrir(principal, ExtratoResgateActivity.class);
        tela.findViewById(R.id.btnFiltro).performClick();
        return dialogo();
    }

    /** The filter on today, between hours typed digit by digit. */
    private ExtratoResgateActivity filtrarHoje(Modelo_GPOS modelo) throws Exception {
        Dialog filtro = abrirFiltro(modelo);
        EditText horai = filtro.findViewById(R.id.txtHorai), horaf = filtro.findViewById(R.id.txtHoraf);
        // Five digits go into the start field, yet the assertion below shows it keeps 00:00 with
        // the colon added; the end field turns 2359 into 23:59.
        for (char c : "00001".toCharArray()) horai.append(String.valueOf(c));
        for (char c : "2359".toCharArray()) horaf.append(String.valueOf(c));
        assertEquals("00:00 23:59", horai.getText() + " " + horaf.getText());
        filtro.findViewById(R.id.btnFiltrarDados).performClick();
        // The dialog closes only once the filter finds redemptions, as the next test shows, so
        // this wait marks the list as loaded.
        esperar(() -> !filtro.isShowing());
        return tela;
    }

    @Test
    public void filtroRecusaHoraInvalidaEFicaAbertoSemResgates() throws Exception {
        Dialog filtro = abrirFiltro(Modelo_GPOS.TECTOY);
        TextView quantidade = tela.findViewById(R.id.txvQtdResgates);
        EditText horai = filtro.findViewById(R.id.txtHorai);
        horai.setText("25:00");
        filtro.findViewById(R.id.btnFiltrarDados).performClick();
        // 25 is out of range for an hour, so the filter is refused and the error shows on the
        // field.
        assertEquals("Hora inválida", horai.getError().toString());
        horai.setText("");
        // Yesterday has none of today's redemptions: the count reads 0 and the dialog stays open
        // for another choice.
        filtro.findViewById(R.id.btnOntem).performClick();
        filtro.findViewById(R.id.btnFiltrarDados).performClick();
        esperar(() -> "Resgates: 0".equals(quantidade.getText().toString()));
        assertTrue(filtro.isShowing());
        // The last seven days include today's two redemptions, so the filter succeeds and the
        // dialog closes.
        filtro.findViewById(R.id.btnUlt7dias).performClick();
        filtro.findViewById(R.id.btnFiltrarDados).performClick();
        esperar(() -> !filtro.isShowing());
        assertEquals("Resgates: 2", quantidade.getText().toString());
    }

    @Test
    public void filtraListaTotalizaEImprime() throws Exception {
        ExtratoResgateActivity tela = filtrarHoje(Modelo_GPOS.TECTOY);
        assertEquals("Resgates: 2", texto(tela, R.id.txvQtdResgates));
        View linha = linha(tela.findViewById(R.id.listViewExtratoResgate), 0);
        assertEquals("Prêmio: DESCONTO DE R$ 10,00 Consumidor: ANA PAULA LIMA Desconto: R$ " + Util.FormatFloat(10),
                texto(linha, R.id.txvPremio) + " " + texto(linha, R.id.txvConsumidor) + " " + texto(linha, R.id.txvVlDesconto));

        shadowOf(tela).clickMenuItem(R.id.menu_imprimir_transacao);
        String impresso = tectoy.getText();
        // Desconto 13.15 is 10 + 3 + 0.15 from the two redemptions' parameters, Pix 3.15 is 3 +
        // 0.15, and Dinheiro is the first one's 10.
        assertTrue(impresso, impresso.contains("Resgates de pontos") && impresso.contains("Resgates: 2")
                && impresso.contains("Desconto: " + Util.FormatFloat(13.15)) && impresso.contains("Dinheiro: R$ " + Util.FormatFloat(10))
                && impresso.contains("Pix: R$ " + Util.FormatFloat(3.15)));
    }

    /** A GPOS700 has no Sunmi printer: the whole report, summary included, comes out on its own. */
    @Test
    public void gpos700ImprimeORelatorio() throws Exception {
        shadowOf(RuntimeEnvironment.getApplication()).declareActionUnbindable(PrinterDevice.ACTION);
        ExtratoResgateActivity tela = filtrarHoje(Modelo_GPOS.ALVONIA_GPOS_700);
        shadowOf(tela).clickMenuItem(R.id.menu_imprimir_transacao);
        String impresso = String.join("", gpos700.printed);
        // A split on Período giving exactly two parts means the period header was printed only
        // once in the whole report.
        assertTrue(impresso, impresso.contains("Resgates de pontos") && impresso.contains("Resumo meio de pagamento")
                && impresso.split("Período").length == 2 && impresso.contains("] Desconto: " + Util.FormatFloat(13.15))
                && impresso.contains("Pix: R$ " + Util.FormatFloat(3.15) + "\n"));
    }

    @Test
    public void gpos800ImprimeORelatorio() throws Exception {
        // No unbind is declared here, yet the report is read from the GPOS800's own printer.
        ExtratoResgateActivity tela = filtrarHoje(Modelo_GPOS.ALVONIA_GPOS_800);
        shadowOf(tela).clickMenuItem(R.id.menu_imprimir_transacao);
        String impresso = String.join("", gpos800.printer.printed);
        assertTrue(impresso, impresso.contains("Resgates de pontos") && impresso.contains("Resumo meio de pagamento")
                && impresso.contains("Pix: R$ " + Util.FormatFloat(3.15) + "\n"));
    }
}
