/*
 * Exercises PrincipalActivity end to end under Robolectric. Each test starts the servers in
 * Servidores and installs the printer services through Telas.iniciarStandIns, then configures the
 * app through the real settings screen with configurar. From there it taps, types and waits
 * through the nozzle list, the cart, the options menu, the login that unlocks the coupon menu, the
 * consumer form, voucher redemption, e-mail backup and self-update. Results are read back from
 * views, dialogs, toasts, the app's SQLite database, what the servers recorded and what each
 * printer captured. Asynchronous answers are awaited with esperar, which idles the main looper for
 * up to 400 rounds of 25 ms.
 */
package br.com.garvelor.smartpos;

import static br.com.garvelor.smartpos.Telas.*;
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.Application;
import android.app.Dialog;
import android.content.Intent;
import android.content.pm.Signature;
import android.os.Looper;
import android.view.View;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.Spinner;

import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;

import br.com.garvelor.smartpos.activitys.ConfigActivity;
import br.com.garvelor.smartpos.activitys.ExtratoPixActivity;
import br.com.garvelor.smartpos.activitys.FinalizaVendaActivity;
import br.com.garvelor.smartpos.beans.Frentista;
import br.com.garvelor.smartpos.beans.Repositorio;
import br.com.garvelor.smartpos.enuns.Modelo_GPOS;

import com.google.gson.JsonObject;

import jakarta.mail.internet.MimeBodyPart;
import jakarta.mail.internet.MimeMultipart;

import java.io.File;
import java.nio.file.Files;
import java.nio.file.StandardCopyOption;
import java.text.SimpleDateFormat;
import java.time.LocalDate;
import java.time.format.DateTimeFormatter;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.List;
import java.util.zip.ZipInputStream;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.util.ReflectionHelpers;

import servidores.Servidores;
import standin.ShadowMemoryMappedFileDataSource;

/** The main screen's jobs, from the app's start against the stand-ins: nozzles, cart, options and WinCash menus. */
@RunWith(RobolectricTestRunner.class)
public class PrincipalActivityTest {

    @Before
    public void iniciar() throws Exception {
        // Must run before any activity is built, since configurar points the app at
        // Servidores.HOST and PORTA_TSM.
        Telas.iniciarStandIns();
    }

    @After
    public void parar() {
        // Stops what iniciarStandIns started, so each test begins with freshly started servers.
        Servidores.stop();
    }

    @Test
    public void listaBicosAtualizaEAbreCarrinhoEMenuDeOpcoes() throws Exception {
        PrincipalActivity principal = configurar(Modelo_GPOS.NAO_DEFINIDO);
        ListView bicos = principal.findViewById(R.id.listViewBicos);
        // Rows are rendered through the adapter's getView, and each label reads as the nozzle
        // number, a dash, then the fuel.
        assertEquals(4, bicos.getAdapter().getCount());
        assertEquals("1 - GASOLINA COMUM", texto(bicos, 0, R.id.txvBico));
        assertEquals("3 - DIESEL S10", texto(bicos, 2, R.id.txvBico));
        List<String> frentistas = new ArrayList<>();
        for (Frentista f : ((Repositorio) principal.getApplication()).getFrentistas()) frentistas.add(f.getNome());
        // The first entry is the prompt to select an attendant, which comes before the two
        // attendants the server returns.
        assertEquals(Arrays.asList("Selecione um atendente", "JOAO PEREIRA", "MARIA SOUZA"), frentistas);

        // The station now sends a price as text with a decimal comma.
        Servidores.tsm.bicos().get(1).getAsJsonObject().addProperty("preco", "4,19");
        SwipeRefreshLayout swipe = principal.findViewById(R.id.swipeBicos);
        Object antes = bicos.getAdapter();
        atualizar(swipe);
        // A different adapter object shows the refresh rebuilt the list, and isRefreshing false
        // shows the spinner was cleared. The text price "4,19" must be read with a decimal comma
        // to give 4.19.
        esperar(() -> bicos.getAdapter() != antes && !swipe.isRefreshing());
        assertEquals(4.19, ((Repositorio) principal.getApplication()).getBicosList().get(1).getPreco(), 0.001);

        principal.findViewById(R.id.btn_carrinho).performClick();
        // With no row in vendas the cart only shows a message. One inserted row with just DATA set
        // is enough for it to start FinalizaVendaActivity.
        assertEquals("Nenhum item lançado", mensagem());
        executar("insert into vendas (DATA) values ('2024-05-02')");
        principal.findViewById(R.id.btn_carrinho).performClick();
        assertEquals(FinalizaVendaActivity.class.getName(), proxima(principal));

        menu(principal).findViewById(R.id.btnExtrato).performClick();
        // proxima consumes the queued intent, so each check sees the activity that the latest tap
        // started.
        assertEquals(ExtratoPixActivity.class.getName(), proxima(principal));
        // The station server's address changed in the settings: the next refresh goes there.
        menu(principal).findViewById(R.id.btnConfig).performClick();
        ConfigActivity config = abrir(principal, ConfigActivity.class);
        // Port 18099 differs from PORTA_TSM (18080) and nothing is started there, so after saving,
        // the refresh must end with the no-answer toast and the spinner stopped.
        digitar(config, R.id.txtPorta, "18099");
        config.findViewById(R.id.btnSalvar).performClick();
        config.findViewById(R.id.btnCancelaConfig).performClick();
        // On an already configured app, Cancelar only closes settings; on the first run it starts
        // the app instead.
        assertTrue(config.isFinishing());
        atualizar(swipe);
        esperar(() -> "Servidor não está respondendo, tente novamente".equals(toast()) && !swipe.isRefreshing());

        menu(principal).findViewById(R.id.btnSair).performClick();
        // sim confirms the exit prompt, after which the main screen finishes.
        sim();
        assertTrue(principal.isFinishing());
    }

    @Test
    public void loginELogoutWinCashGuardamOTokenNasConfiguracoes() throws Exception {
        PrincipalActivity principal = configurar(Modelo_GPOS.NAO_DEFINIDO);
        View cupom = principal.findViewById(R.id.btnCupomDesconto);
        // The coupon button stays hidden until a login stores a token.
        assertEquals(View.GONE, cupom.getVisibility());
        // Settings saved from the menu before the login: the login keeps them.
        menu(principal).findViewById(R.id.btnConfig).performClick();
        ConfigActivity config = abrir(principal, ConfigActivity.class);
        digitar(config, R.id.txtEmpName, "Posto Central");
        // Saving a name before login checks that writing the token later keeps EMP_NAME intact.
        config.findViewById(R.id.btnSalvar).performClick();

        Button login = menu(principal).findViewById(R.id.btnLogin123Bonus);
        assertEquals("Login WinCashbr", login.getText().toString());
        login.performClick();
        Dialog dialogo = dialogo();
        digitar(dialogo, R.id.txtLoginEmail, "gerente@posto.example");
        digitar(dialogo, R.id.txtLoginPassword, "errada");
        dialogo.findViewById(R.id.btnLogar).performClick();
        esperar(() -> "E-mail ou senha invalidos".equals(toast()));
        // A rejected password leaves the dialog open for another try.
        assertTrue(dialogo.isShowing());
        digitar(dialogo, R.id.txtLoginPassword, "wincash123");
        dialogo.findViewById(R.id.btnLogar).performClick();
        esperar(() -> cupom.getVisibility() == View.VISIBLE);
        assertFalse(dialogo.isShowing());
        // The token returned by the server lands in TOKEN_123BONUS, beside the name saved earlier.
        assertArrayEquals(new String[]{"tk-posto-0001", "Posto Central"}, linha("select TOKEN_123BONUS, EMP_NAME from config"));

        // Reopening the menu gives a fresh dialog whose same button now offers logout.
        login = menu(principal).findViewById(R.id.btnLogin123Bonus);
        assertEquals("Logout WinCashbr", login.getText().toString());
        login.performClick();
        sim();
        assertEquals(View.GONE, cupom.getVisibility());
        // Logout sets only the token column to null; the rest of the row is kept.
        assertArrayEquals(new String[]{null, "Posto Central"}, linha("select TOKEN_123BONUS, EMP_NAME from config"));
    }

    @Test
    public void cadastraConsumidorDepoisDasChecagensDoFormulario() throws Exception {
        PrincipalActivity principal = login(configurar(Modelo_GPOS.NAO_DEFINIDO));
        menuCupom(principal).findViewById(R.id.btnCadastrarConsumidor).performClick();
        Dialog form = dialogo();
        digitar(form, R.id.txtNomeConsumidor, "CARLOS LIMA");
        digitar(form, R.id.txtDataNascimento, "15/03/1985");
        digitar(form, R.id.txtCpfCnpj, "98765432100");
        digitar(form, R.id.txtCelular, "(44)99999-0002");
        form.findViewById(R.id.btnSalvarConsumidor).performClick();
        // The checks run in order, and the first failure is reported: "CARLOS LIMA" has 11
        // characters, below the 12-character minimum, so it fails before the attendant is even
        // checked.
        assertEquals("O nome do consumidor deverá ter no mínimo 12 caracteres", mensagem());
        digitar(form, R.id.txtNomeConsumidor, "CARLOS ALBERTO LIMA");
        form.findViewById(R.id.btnSalvarConsumidor).performClick();
        assertEquals("Código do atendente não informado", mensagem());

        ((Spinner) form.findViewById(R.id.spCodAtendente)).setSelection(1);
        // Selecting a spinner item posts its callback, and idling the looper delivers it before
        // the next save.
        shadowOf(Looper.getMainLooper()).idle();
        // An incomplete "15/03" fails the birth-date check even with every other field valid.
        digitar(form, R.id.txtDataNascimento, "15/03");
        form.findViewById(R.id.btnSalvarConsumidor).performClick();
        assertEquals("Favor informar a data de nascimento do consumidor", mensagem());
        digitar(form, R.id.txtDataNascimento, "15/03/1985");
        form.findViewById(R.id.btnSalvarConsumidor).performClick();
        esperar(() -> !form.isShowing());
        assertEquals("Consumidor cadastrado com sucesso.", mensagem());
        // Index 1 is the consumer just added, after the one the server already held at 0. The date
        // is sent as yyyy-MM-dd, and identified carries the code of the attendant picked at
        // position 1.
        JsonObject novo = Servidores.wincash.consumidores().get(1).getAsJsonObject();
        assertEquals("CARLOS ALBERTO LIMA", novo.get("nome").getAsString());
        assertEquals("1985-03-15", novo.get("birthday").getAsString());
        assertEquals("F0001", novo.get("identified").getAsString());
        assertEquals("98765432100", novo.get("doc").getAsString());
    }

    @Test
    public void validaVoucherLidoPeloQrCodeEResgataImprimindoNaTecToy() throws Exception {
        PrincipalActivity principal = login(configurar(Modelo_GPOS.TECTOY));
        Dialog dialogo = validarVoucher(principal);
        dialogo.findViewById(R.id.btnQrCode).performClick();
        ShadowActivity.IntentForResult leitura = shadowOf(principal).getNextStartedActivityForResult();
        // The QR button starts a scan activity for a result, restricted to QR codes.
        assertEquals("QR_CODE", leitura.intent.getStringExtra("SCAN_FORMATS"));
        // The scan screen is declared in the app's manifest, so the tap finds it.
        assertNotNull(principal.getPackageManager().resolveActivity(leitura.intent, 0));
        // Delivering RESULT_OK with SCAN_RESULT fills the voucher field, as a scan on a device
        // would.
        shadowOf(principal).receiveResult(leitura.intent, Activity.RESULT_OK, new Intent().putExtra("SCAN_RESULT", "PREMIO10"));
        assertEquals("PREMIO10", texto(dialogo, R.id.txtCodVouncher));

        Button botao = dialogo.findViewById(R.id.btnValidarVouncher);
        botao.performClick();
        // The first tap validates, and the label turns to Resgatar once the server answers; a
        // second tap on the same button redeems.
        esperar(() -> "Resgatar".equals(botao.getText().toString()));
        assertEquals("DESCONTO DE R$ 10,00", texto(dialogo, R.id.txvDescPremio));
        // The server sets validity 30 days after today, so the expected date is computed rather
        // than fixed. It is checked both as shown and as held in the activity's premio field.
        String validade = LocalDate.now().plusDays(30).format(DateTimeFormatter.ofPattern("dd/MM/yyyy"));
        assertEquals("Validade: " + validade, texto(dialogo, R.id.txvValidadePremio));
        Date validadePremio = ReflectionHelpers.getField(ReflectionHelpers.getField(principal, "premio"), "validade");
        assertEquals(validade, new SimpleDateFormat("dd/MM/yyyy").format(validadePremio));
        ImageView imagem = dialogo.findViewById(R.id.imagePremio);
        // The prize image loads asynchronously, hence the wait.
        esperar(() -> imagem.getDrawable() != null);

        botao.performClick();
        // sim confirms the redemption; the dialog closes only after the server accepts it and the
        // receipt is printed.
        sim();
        esperar(() -> !dialogo.isShowing());
        String recibo = Telas.tectoy.getText();
        // Each expected line is checked with the whole receipt as the failure message, so a miss
        // shows what was printed.
        for (String linha : new String[]{"Comprovante de Resgate", "Consumidor: ANA PAULA LIMA", "Vouncher: PREMIO10", "Premio: DESCONTO DE R$ 10,00"})
            assertTrue(recibo, recibo.contains(linha));

        // A second redemption of PREMIO10 must fail, and the toast carries the server's reason.
        Dialog outro = validarVoucher(principal);
        digitar(outro, R.id.txtCodVouncher, "PREMIO10");
        outro.findViewById(R.id.btnValidarVouncher).performClick();
        esperar(() -> "Falha ao validar cupom Voucher ja resgatado".equals(toast()));
    }

    @Test
    public void resgateImprimeNaGpos700() throws Exception {
        resgatar(Modelo_GPOS.ALVONIA_GPOS_700);
        // The printed chunks are joined so that the search does not depend on how the text was
        // split.
        assertTrue(String.join("", Telas.gpos700.printed).contains("Vouncher: PREMIO10"));
    }

    @Test
    public void resgateImprimeNaGpos800() throws Exception {
        resgatar(Modelo_GPOS.ALVONIA_GPOS_800);
        assertTrue(String.join("", Telas.gpos800.printer.printed).contains("Vouncher: PREMIO10"));
    }

    @Test
    public void resgateSemModeloDefinidoNaoImprime() throws Exception {
        resgatar(Modelo_GPOS.NAO_DEFINIDO);
        // With NAO_DEFINIDO the redemption still completes, but none of the three printers
        // receives anything.
        assertEquals("", Telas.tectoy.getText());
        assertTrue(Telas.gpos700.printed.isEmpty());
        assertTrue(Telas.gpos800.printer.printed.isEmpty());
    }

    @Test
    public void backupEnviaOBancoCompactadoPorEmail() throws Exception {
        PrincipalActivity principal = configurar(Modelo_GPOS.NAO_DEFINIDO);
        // Grants the write permission and makes sure the Download folder exists before the backup
        // runs.
        download();
        menu(principal).findViewById(R.id.btnBackupDados).performClick();
        esperar(() -> "Backup enviado com sucesso".equals(mensagem()));
        // The zip attached holds the app's database (EnvioEmailTest reads the rest of the e-mail).
        MimeBodyPart anexo = (MimeBodyPart) ((MimeMultipart) Servidores.smtp.getReceivedMessages()[0].getContent()).getBodyPart(1);
        File banco = File.createTempFile("backup", ".db");
        try (ZipInputStream zip = new ZipInputStream(anexo.getInputStream())) {
            zip.getNextEntry();
            Files.copy(zip, banco.toPath(), StandardCopyOption.REPLACE_EXISTING);
        }
        assertArrayEquals(new String[]{"Posto Teste"}, linha(banco, "select EMP_NAME from config"));

        // With the SMTP server stopped, the next send must end with a failure message instead of
        // hanging.
        Servidores.smtp.stop();
        menu(principal).findViewById(R.id.btnBackupDados).performClick();
        esperar(() -> mensagem().startsWith("Falha ao enviar backup"));
    }

    @Test
    @Config(shadows = ShadowMemoryMappedFileDataSource.class)
    public void atualizaSistemaComPacoteAssinadoPeloMesmoCertificado() throws Exception {
        PrincipalActivity principal = login(configurar(Modelo_GPOS.NAO_DEFINIDO));
        File pacote = new File(download(), "SmartPosto.apk");
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.MANAGE_EXTERNAL_STORAGE,
                Manifest.permission.REQUEST_INSTALL_PACKAGES);
        // With the server announcing version 1 the app reports it is up to date; with version 2 it
        // downloads the package.
        Servidores.wincash.versao(1);
        menu(principal).findViewById(R.id.btnAtualizarSistema).performClick();
        sim();
        esperar(() -> "Seu sistema já está atualizado".equals(toast()));

        Servidores.wincash.versao(2);
        // As Robolectric installs the app, it carries no signature: the package is refused.
        menu(principal).findViewById(R.id.btnAtualizarSistema).performClick();
        sim();
        esperar(() -> "Arquivo de atualização inválido".equals(toast()));
        // A package whose certificate does not match the app's signature is refused, and the
        // downloaded file is deleted.
        assertFalse(pacote.exists());

        // The app as a device holds it, signed with the developer's key.
        Application app = RuntimeEnvironment.getApplication();
        // Giving the installed package the server's certificate makes the signatures match. The
        // installer intent then reaches the package through the app's FileProvider content URI,
        // not through a file path.
        shadowOf(app.getPackageManager()).getInternalMutablePackageInfo(app.getPackageName()).signatures =
                new Signature[]{new Signature(Servidores.wincash.certificado().getEncoded())};
        menu(principal).findViewById(R.id.btnAtualizarSistema).performClick();
        sim();
        esperar(() -> shadowOf(principal).peekNextStartedActivity() != null);
        Intent instalador = shadowOf(principal).getNextStartedActivity();
        assertEquals(Intent.ACTION_INSTALL_PACKAGE, instalador.getAction());
        assertEquals("content://br.com.garvelor.smartpos.fileprovider/external/Download/SmartPosto.apk", instalador.getData().toString());
        assertTrue(pacote.length() > 0);
    }

    /** The voucher PREMIO10 typed, validated and redeemed with the printer model set. */
    private static void resgatar(Modelo_GPOS modelo) throws Exception {
        // Validation and redemption are two taps on one button, and the label change marks the
        // server's answer between them.
        PrincipalActivity principal = login(configurar(modelo));
        Dialog dialogo = validarVoucher(principal);
        digitar(dialogo, R.id.txtCodVouncher, "PREMIO10");
        Button botao = dialogo.findViewById(R.id.btnValidarVouncher);
        botao.performClick();
        esperar(() -> "Resgatar".equals(botao.getText().toString()));
        botao.performClick();
        sim();
        esperar(() -> !dialogo.isShowing());
    }

    private static Dialog validarVoucher(PrincipalActivity principal) {
        // Opens the coupon menu, taps its validate entry and returns the voucher dialog that then
        // shows.
        menuCupom(principal).findViewById(R.id.btnValidarVouncher).performClick();
        return dialogo();
    }

    static String proxima(Activity origem) {
        // getNextStartedActivity removes the intent from Robolectric's queue, so repeated calls
        // walk through successive starts.
        return shadowOf(origem).getNextStartedActivity().getComponent().getClassName();
    }
}
