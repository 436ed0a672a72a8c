package br.com.garvelor.smartpos.activitys;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static br.com.garvelor.smartpos.Telas.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.Spinner;
import android.widget.TextView;

import br.com.garvelor.smartpos.PrincipalActivity;
import br.com.garvelor.smartpos.R;
import br.com.garvelor.smartpos.Telas;
import br.com.garvelor.smartpos.enuns.Modelo_GPOS;

import com.google.gson.JsonObject;

import java.util.ArrayList;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;

import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowActivity;

import servidores.ServidorPix;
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

    /** Taps the first nozzle and its newest fuelling (35,5 L at 6,05 = 214,78): the sale opens. */
    private FinalizaVendaActivity venderAbastecimento() throws Exception {
        return vender(abrirBico(principal, 0), 0);
    }

    /** The option of the item's menu (its button on the row), as a user picks it. */
    private static void menuItem(FinalizaVendaActivity venda, int linha, int opcao) {
        ListView itens = venda.findViewById(R.id.listViewItensVenda);
        shadowOf(Looper.getMainLooper()).idle();
        escolher(itens.getChildAt(linha), linha, opcao);
    }

    /** Taps the dialog's button that shows the text (the discount dialog gives its buttons the row's id). */
    private static void tocar(Dialog dialogo, String texto) {
        ArrayList<View> botoes = new ArrayList<>();
        dialogo.getWindow().getDecorView().findViewsWithText(botoes, texto, View.FIND_VIEWS_WITH_TEXT);
        botoes.get(0).performClick();
    }

    /** Types the first item's discount (in cents, as the money field takes it) and saves it. */
    private static void descontar(FinalizaVendaActivity venda, String centavos) {
        menuItem(venda, 0, R.id.menu_desconto_item);
        digitar(dialogo(), R.id.txtDescontoAbast, centavos);
        tocar(dialogo(), "Salvar");
        sim();
    }

    /**
     * Taps Pix: the QR code of the gateway's charge is shown; the customer pays it, the polling
     * sees it, the sale goes to the station, whose reply arrives while the message shows, and
     * the user confirms the message, after leaving it that many ms on the screen. Gives the charge.
     */
    private static ServidorPix.Cobranca pagarPix(FinalizaVendaActivity venda, long confirmarApos) throws Exception {
        venda.findViewById(R.id.btnPix).performClick();
        assertNotNull(((ImageView) dialogo().findViewById(R.id.imgQrCode)).getDrawable());
        ServidorPix.Cobranca cobranca = pagar(linha("select txid from vendas")[0]);
        esperar(() -> mensagem().equals("Pagamento realizado com sucesso"));
        Dialog pago = dialogo();
        Thread.sleep(confirmarApos);
        esperar(() -> contar("vendas where enviado = 'S'") == 1);
        // The polling ended with the payment: no later query opens the message again.
        assertSame(pago, dialogo());
        sim();
        assertTrue(venda.isFinishing());
        return cobranca;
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
        assertEquals(2, ((ListView) abrirBico(principal, 0).findViewById(R.id.lstAbastecimentos)).getAdapter().getCount());
    }

    @Test
    public void pixPagoMarcaAVendaEImprimeOComprovante() throws Exception {
        principal = login(configurar(Modelo_GPOS.TECTOY));
        FinalizaVendaActivity venda = venderAbastecimento();
        descontar(venda, "478");
        // A charge given up is cleared from the sale.
        venda.findViewById(R.id.btnPix).performClick();
        dialogo().findViewById(R.id.btnCancelaPix).performClick();
        sim();
        assertEquals(1, contar("vendas where txid is null and qr_code is null"));

        // Confirmed after the polling's 8 s period.
        ServidorPix.Cobranca cobranca = pagarPix(venda, 8500);
        assertEquals(210.0, cobranca.valor, 0.001);
        // Paid at a time of day, with the charge's validity as the sale queries read it (yyyy-MM-dd).
        assertEquals(1, contar("vendas where pago = 'pago' and horas is not null and validade like '____-__-__' and txid = '"
                + cobranca.autenticacao + "'"));
        // The station was told of the paid sale, with its charge and terminal.
        JsonObject enviada = Servidores.tsm.vendasPix().get(0).getAsJsonObject();
        assertEquals(cobranca.autenticacao, enviada.get("txid").getAsString());
        assertEquals(1, enviada.get("terminal").getAsInt());
        String recibo = Telas.tectoy.getText();
        assertTrue(recibo.contains("Comprovante de pagamento de pix"));
        assertTrue(recibo.contains("Txid: " + cobranca.autenticacao));
        assertTrue(recibo.contains("Valor: 210.00"));
    }

    /** The screen made anew (the device turned) while a charge waits: the old screen polls no more. */
    @Test
    public void pixDeixadoPelaTelaNaoEConsultadoPorEla() throws Exception {
        principal = login(configurar(Modelo_GPOS.TECTOY));
        FinalizaVendaActivity venda = venderAbastecimento();
        venda.findViewById(R.id.btnPix).performClick();
        dialogo();
        venda.recreate();
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(venda.isDestroyed());
        pagar(linha("select txid from vendas")[0]);
        Thread.sleep(1500);
        assertFalse(mensagem().equals("Pagamento realizado com sucesso"));
    }

    @Test
    public void pixSemLoginWinCashNaoPedeCobranca() throws Exception {
        principal = configurar(Modelo_GPOS.TECTOY);
        FinalizaVendaActivity venda = venderAbastecimento();
        venda.findViewById(R.id.btnPix).performClick();
        assertTrue(mensagem().startsWith("Falha ao solicitar token "));
        assertEquals(1, contar("vendas where txid is null"));
        assertFalse(venda.isFinishing());
    }

    @Test
    public void comprovantePixNaGpos700() throws Exception {
        principal = login(configurar(Modelo_GPOS.ALVONIA_GPOS_700));
        ServidorPix.Cobranca cobranca = pagarPix(venderAbastecimento(), 0);
        assertTrue(Telas.gpos700.printed.contains("[L14] Txid: " + cobranca.autenticacao + "\n\n"));
    }

    @Test
    public void comprovantePixNaGpos800() throws Exception {
        principal = login(configurar(Modelo_GPOS.ALVONIA_GPOS_800));
        ServidorPix.Cobranca cobranca = pagarPix(venderAbastecimento(), 0);
        assertTrue(Telas.gpos800.printer.printed.contains("[L22] Txid: " + cobranca.autenticacao + "\n\n"));
        assertTrue(Telas.gpos800.printer.printed.contains("[L28B] Terminal: 1\n"));
    }

    /** Types the document on the scoring dialog and sends it. */
    private static Dialog pontuar(FinalizaVendaActivity venda, String documento) {
        venda.findViewById(R.id.btnPontuar).performClick();
        Dialog pontuar = dialogo();
        digitar(pontuar, R.id.txtCpfCnpj, documento);
        return pontuar;
    }

    @Test
    public void pontuarConsumidor() throws Exception {
        principal = login(configurar(Modelo_GPOS.NAO_DEFINIDO));
        FinalizaVendaActivity venda = venderAbastecimento();
        Dialog pontuar = pontuar(venda, "12345678909");
        TextView nome = pontuar.findViewById(R.id.txvNomeConsumidor);
        esperar(() -> nome.getText().toString().equals("Consumidor: ANA PAULA LIMA"));
        pontuar.findViewById(R.id.btnEnviaCupomDesconto).performClick();

        // Closing the points dialog ends the sale screen.
        assertEquals("Parabéns ANA PAULA LIMA agora você possui 534pts", novaPontuacao());
        assertTrue(venda.isFinishing());
        assertEquals(1, contar("vendas where pontuado = 'S' and cpf_consumidor = '12345678909'"));
        assertEquals(1, contar("abastecimentos where controle = 102 and pontuado = 'S'"));
    }

    @Test
    public void consumidorDesconhecidoECadastradoEPontuado() throws Exception {
        principal = login(configurar(Modelo_GPOS.NAO_DEFINIDO));
        FinalizaVendaActivity venda = venderAbastecimento();
        pontuar(venda, "98765432100").findViewById(R.id.btnEnviaCupomDesconto).performClick();
        esperar(() -> mensagem().equals("Consumidor não cadastrado deseja realizar o cadastro?"));
        sim();

        Dialog cadastro = dialogo();
        assertEquals("98765432100", texto(cadastro, R.id.txtCpfCnpj));
        digitar(cadastro, R.id.txtNomeConsumidor, "BRUNO COSTA");
        digitar(cadastro, R.id.txtCelular, "(44)99999-0002");
        ((Spinner) cadastro.findViewById(R.id.spCodAtendente)).setSelection(1);
        shadowOf(Looper.getMainLooper()).idle();
        // A birth date typed only in part is refused.
        digitar(cadastro, R.id.txtDataNascimento, "20/07/");
        cadastro.findViewById(R.id.btnSalvarConsumidor).performClick();
        assertEquals("Favor informar a data de nascimento do consumidor", mensagem());
        digitar(cadastro, R.id.txtDataNascimento, "20/07/1985");
        cadastro.findViewById(R.id.btnSalvarConsumidor).performClick();
        assertEquals("Parabéns BRUNO COSTA agora você possui 214pts", novaPontuacao());
        assertTrue(venda.isFinishing());
    }

    @Test
    public void dinheiroEntregaAVendaAoAppDePagamento() throws Exception {
        principal = configurar(Modelo_GPOS.NAO_DEFINIDO);
        FinalizaVendaActivity venda = venderAbastecimento();
        descontar(venda, "478");
        venda.findViewById(R.id.btnDinheiro).performClick();
        ShadowActivity.IntentForResult pagamento = shadowOf(venda).getNextStartedActivityForResult();
        assertEquals("com.sopague.START", pagamento.intent.getAction());
        assertEquals(1113, pagamento.requestCode);
        assertEquals("DINHEIRO", pagamento.intent.getStringExtra("OPERATION_TYPE"));
        assertEquals("210.00", pagamento.intent.getStringExtra("TRANSACTION_VALUE"));

        // The payment app (another program) answers; here the test hands back its result.
        shadowOf(venda).receiveResult(pagamento.intent, Activity.RESULT_CANCELED, null);
        assertFalse(venda.isFinishing());
        assertEquals(0, contar("vendas where pago = 'pago'"));

        venda.findViewById(R.id.btnDinheiro).performClick();
        pagamento = shadowOf(venda).getNextStartedActivityForResult();
        shadowOf(venda).receiveResult(pagamento.intent, Activity.RESULT_OK, new Intent());
        assertTrue(venda.isFinishing());
        assertEquals(1, contar("vendas where pago = 'pago' and horas is not null"));
    }
}
