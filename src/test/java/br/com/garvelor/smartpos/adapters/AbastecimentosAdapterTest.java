/*
 * Tests the row menu of a nozzle's fuelling list, with the test servers and printers started and
 * stopped around each test. The helpers chain the steps a user takes. menu builds a row from the
 * adapter and picks an item. responder waits for a dialog by its message and presses a button.
 * logar answers the WinCash login prompt first. resgatar runs a whole voucher redemption up to the
 * new points message. The tests check what reaches the WinCash server, the SQLite tables and each
 * printer model's output.
 */
package br.com.garvelor.smartpos.adapters;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static br.com.garvelor.smartpos.Telas.*;

import android.app.AlertDialog;
import android.app.Dialog;
import android.widget.Button;
import android.widget.ListView;

import br.com.garvelor.smartpos.R;
import br.com.garvelor.smartpos.enuns.Modelo_GPOS;

import com.google.gson.JsonObject;

import java.text.SimpleDateFormat;
import java.util.Date;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;

import servidores.Servidores;

/** A fuelling row's menu: Informar pagamento and Resgatar cupom, with its receipt on each printer. */
@RunWith(RobolectricTestRunner.class)
public class AbastecimentosAdapterTest {

    @Before
    public void iniciar() throws Exception {
        iniciarStandIns();
    }

    @After
    public void parar() {
        Servidores.stop();
    }

    /** Taps the menu button of the row, as the adapter makes it, and picks the item. */
    private static void menu(ListView lista, int linha, int item) {
        // A null convertView makes the adapter build a fresh row, so the click goes to the handler
        // it sets for that position.
        escolher(lista.getAdapter().getView(linha, null, lista), linha, item);
    }

    /**
     * The message or question on screen that starts with the text, null if none. It is looked for
     * among all those showing, not only the last: the points dialog may open over a question.
     */
    private static AlertDialog dialogoCom(String texto) {
        // The shown-dialogs list can still hold dialogs already dismissed, hence the isShowing
        // check.
        for (Dialog d : ShadowDialog.getShownDialogs())
            if (d.isShowing() && mensagem(d).startsWith(texto)) return (AlertDialog) d;
        return null;
    }

    private static void responder(String texto, int botao) throws InterruptedException {
        // The dialog may only appear after background work, so the test waits for it before taking
        // it.
        esperar(() -> dialogoCom(texto) != null);
        AlertDialog d = dialogoCom(texto);
        d.getButton(botao).performClick();
        // Waiting for the close keeps a later dialogoCom from finding this same dialog again.
        esperar(() -> !d.isShowing());
    }

    /** Without a WinCash token the menu offers the login; the manager logs in there. */
    private static void logar(ListView lista, int item) throws InterruptedException {
        menu(lista, 0, item);
        // The positive answer leads on to the manager login.
        responder("Sistema não conectado à plataforma de pontuação", AlertDialog.BUTTON_POSITIVE);
        Dialog login = logarGerente();
        // The login must close before the menu is used again.
        esperar(() -> !login.isShowing());
    }

    /**
     * Redeems the voucher on the row, paid in cash; returns the points shown afterwards. A per-litre
     * receipt offers its customer copy (viaCliente the answer) unless it failed (viaCliente null).
     */
    private static String resgatar(ListView lista, int linha, String voucher, boolean porLitro, Boolean viaCliente) throws InterruptedException {
        menu(lista, linha, R.id.menu_resgata_cupom);
        Dialog resgate = dialogo();
        digitar(resgate, R.id.txtCodVouncher, voucher);
        Button botao = resgate.findViewById(R.id.btnValidarVouncher);
        botao.performClick();
        // Validation runs in the background. The button's label turning to Resgatar marks the
        // voucher as accepted, and the same button then confirms the redemption.
        esperar(() -> "Resgatar".contentEquals(botao.getText()));
        // Cash is picked only after validation. Picking a payment first is refused, as the last
        // test shows.
        resgate.findViewById(R.id.btnDinheiro).performClick();
        botao.performClick();
        responder("Confirma o resgate do cupom de desconto?", AlertDialog.BUTTON_POSITIVE);
        // A fixed-value voucher ends with a success message. A per-litre one instead asks about
        // the second copy, and it asks nothing when its print failed.
        if (!porLitro) responder("Cupom resgatado com sucesso", AlertDialog.BUTTON_POSITIVE);
        else if (viaCliente != null) responder("Imprimir segunda via", viaCliente ? AlertDialog.BUTTON_POSITIVE : AlertDialog.BUTTON_NEGATIVE);
        // The points message shown after the redemption is what the caller compares.
        return novaPontuacao();
    }

    @Test
    public void informarPagamentoEnviaEGuardaOValor() throws Exception {
        ListView lista = abrirBico(configurar(Modelo_GPOS.NAO_DEFINIDO), 2).findViewById(R.id.lstAbastecimentos);
        // 1560 minutes is 26 hours before now; the expected date is derived from that same
        // instant.
        Date ontem = new Date(System.currentTimeMillis() - 1560 * 60000L);
        assertEquals(new SimpleDateFormat("dd/MM/yyyy").format(ontem), texto(lista, 0, R.id.txvData));
        // The login goes through the payment item, so the menu is opened again below for the
        // payment itself.
        logar(lista, R.id.menu_info_pagamento);

        menu(lista, 0, R.id.menu_info_pagamento);
        Dialog pagamento = dialogo();
        pagamento.findViewById(R.id.btnDinheiro).performClick();
        pagamento.findViewById(R.id.btnConfirmarPagto).performClick();
        responder("Pagamento enviado com sucesso", AlertDialog.BUTTON_POSITIVE);
        JsonObject enviado = Servidores.wincash.pagamentos().get(0).getAsJsonObject();
        // The sent fields are joined into one string: the ISO date, register 5004, nozzle 3,
        // payment id 1 for the cash chosen, and value 239.6.
        assertEquals(new SimpleDateFormat("yyyy-MM-dd").format(ontem) + " 5004 3 1 239.6", enviado.get("data").getAsString() + " "
                + enviado.get("num_registro").getAsString() + " " + enviado.get("bico").getAsString() + " "
                + enviado.get("id_pagamento").getAsString() + " " + enviado.get("valor").getAsString());
        assertEquals("DINHEIRO", texto(lista, 0, R.id.txvPagamento));
        // Locally, fuelling 104 keeps 239.6 as cash and 0 as PIX.
        assertEquals("104|239.6|0;", consultar("select controle, vl_dinheiro, vl_pix from abastecimentos"));

        menu(lista, 0, R.id.menu_info_pagamento);
        // A second attempt on the same row is refused.
        assertTrue(dialogoCom("Pagamento já informado") != null);
    }

    @Test
    public void pagamentoSemMeioEscolhidoNaoLevaOValorDoAnterior() throws Exception {
        ListView lista = abrirBico(configurar(Modelo_GPOS.NAO_DEFINIDO), 0).findViewById(R.id.lstAbastecimentos);
        logar(lista, R.id.menu_info_pagamento);
        menu(lista, 0, R.id.menu_info_pagamento);
        Dialog pagamento = dialogo();
        // The first row is paid by PIX, which leaves a method chosen in the dialog's handling.
        pagamento.findViewById(R.id.btnPix).performClick();
        pagamento.findViewById(R.id.btnConfirmarPagto).performClick();
        responder("Pagamento enviado com sucesso", AlertDialog.BUTTON_POSITIVE);

        menu(lista, 1, R.id.menu_info_pagamento);
        // The second row's dialog is confirmed with no method chosen. The send must fail rather
        // than reuse the previous PIX value, so the server still holds one payment.
        dialogo().findViewById(R.id.btnConfirmarPagto).performClick();
        responder("Falha ao enviar pagamento Pagamento sem registro ou valor", AlertDialog.BUTTON_POSITIVE);
        assertEquals(1, Servidores.wincash.pagamentos().size());
    }

    @Test
    public void resgatarCupomPontuaEImprimeNaTecToy() throws Exception {
        ListView lista = abrirBico(configurar(Modelo_GPOS.TECTOY), 0).findViewById(R.id.lstAbastecimentos);
        logar(lista, R.id.menu_resgata_cupom);

        // PREMIO10 is a fixed 10 off, paid in cash, and the customer copy is declined.
        assertEquals("Parabéns ANA PAULA LIMA agora você possui 434pts", resgatar(lista, 0, "PREMIO10", false, false));
        // The redeemed fuelling leaves the list: the last test shows two rows when nothing is
        // redeemed.
        assertEquals(1, lista.getAdapter().getCount());
        // The sale is stored with the consumer's CPF, marked scored (S), and linked to fuelling
        // 102 with total 214.78 and discount 10.
        assertEquals("12345678909|S|102|214.78|10;", consultar("select v.cpf_consumidor, v.pontuado, i.id_abast, i.total, i.vl_desconto from vendas v join venda_item i on i.id_venda = v.id"));
        String recibo = tectoy.getText();
        assertTrue(recibo, recibo.contains("Comprovante de Resgate") && recibo.contains("Vouncher: PREMIO10") && recibo.contains("Valor: R$ 10.00"));

        resgatar(lista, 0, "LITRO15", true, false);
        recibo = tectoy.getText();
        // The per-litre voucher on the next row prints a "Desconto em pista" receipt with a 3.00
        // discount.
        assertTrue(recibo, recibo.contains("Desconto em pista") && recibo.contains("Desconto: 3.00") && recibo.contains("Vouncher: LITRO15"));
    }

    @Test
    public void resgatesImprimemNaGpos800() throws Exception {
        ListView lista = abrirBico(configurar(Modelo_GPOS.ALVONIA_GPOS_800), 0).findViewById(R.id.lstAbastecimentos);
        logar(lista, R.id.menu_resgata_cupom);
        resgatar(lista, 0, "LITRO15", true, true);
        // The per-litre discount of the voucher before is not taken off this one.
        resgatar(lista, 0, "PREMIO10", false, false);
        // The GPOS800 printer records each line behind a bracketed style tag, hence the "] " in
        // the searches.
        String recibo = String.join("\n", gpos800.printer.printed);
        // 5.33 is the per-litre discount of the first fuelling, and the customer copy was printed
        // as answered.
        assertTrue(recibo, recibo.contains("] Desconto: 5.33") && recibo.contains("] VIA DO CLIENTE") && recibo.contains("] Valor: R$ 10.00"));
    }

    /** A receipt that fails with no message (the printer service died) still lets the redemption go on to the points. */
    @Test
    public void resgateSegueQuandoAImpressoraDaGpos800Falha() throws Exception {
        ListView lista = abrirBico(configurar(Modelo_GPOS.ALVONIA_GPOS_800), 0).findViewById(R.id.lstAbastecimentos);
        logar(lista, R.id.menu_resgata_cupom);
        // A dead printer makes the print fail without a message.
        gpos800.printer.dead = true;
        // viaCliente null: no second-copy question comes, yet the points still reach 384 and the
        // row leaves the list.
        assertEquals("Parabéns ANA PAULA LIMA agora você possui 384pts", resgatar(lista, 0, "LITRO15", true, null));
        assertEquals(1, lista.getAdapter().getCount());
    }

    @Test
    public void resgatesImprimemNaGpos700() throws Exception {
        ListView lista = abrirBico(configurar(Modelo_GPOS.ALVONIA_GPOS_700), 0).findViewById(R.id.lstAbastecimentos);
        logar(lista, R.id.menu_resgata_cupom);
        resgatar(lista, 0, "PREMIO10", false, false);
        resgatar(lista, 0, "LITRO15", true, true);
        String recibo = String.join("\n", gpos700.printed);
        assertTrue(recibo, recibo.contains("] Valor: R$ 10.00") && recibo.contains("] VIA DO CLIENTE"));
        // Two lines name the voucher: the per-litre receipt and its customer copy.
        assertEquals(2, gpos700.printed.stream().filter(l -> l.contains("Vouncher: LITRO15")).count());
    }

    /** Redemption asks for a known voucher, validated before the payment, and amounts that add up. */
    @Test
    public void resgateRecusadoSemVoucherValidoOuSemPagamento() throws Exception {
        ListView lista = abrirBico(configurar(Modelo_GPOS.TECTOY), 0).findViewById(R.id.lstAbastecimentos);
        logar(lista, R.id.menu_resgata_cupom);
        menu(lista, 0, R.id.menu_resgata_cupom);
        Dialog resgate = dialogo();
        // Choosing cash before any voucher is validated is refused.
        resgate.findViewById(R.id.btnDinheiro).performClick();
        responder("Favor validar o Voucher antes de informar o pagamento", AlertDialog.BUTTON_POSITIVE);
        digitar(resgate, R.id.txtCodVouncher, "PREMIO99");
        Button botao = resgate.findViewById(R.id.btnValidarVouncher);
        botao.performClick();
        // An unknown voucher is reported with the server's message.
        responder("Falha ao validar cupom: Voucher nao encontrado", AlertDialog.BUTTON_POSITIVE);

        digitar(resgate, R.id.txtCodVouncher, "PREMIO10");
        botao.performClick();
        esperar(() -> "Resgatar".contentEquals(botao.getText()));
        // Resgatar is pressed without any payment chosen.
        botao.performClick();
        responder("Confirma o resgate do cupom de desconto?", AlertDialog.BUTTON_POSITIVE);
        // The amounts don't add up, so nothing is printed and both rows stay.
        responder("Valor do pagamento não confere com o valor do abastecimento", AlertDialog.BUTTON_POSITIVE);
        assertEquals("", tectoy.getText());
        assertEquals(2, lista.getAdapter().getCount());
    }
}
