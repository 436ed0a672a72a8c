package br.com.garvelor.smartpos;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.Dialog;
import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import br.com.garvelor.smartpos.activitys.AbastecimentosActivity;
import br.com.garvelor.smartpos.activitys.ConfigActivity;
import br.com.garvelor.smartpos.activitys.ExtratoPixActivity;
import br.com.garvelor.smartpos.activitys.ExtratoResgateActivity;
import br.com.garvelor.smartpos.activitys.FinalizaVendaActivity;
import br.com.garvelor.smartpos.activitys.VendaNaoEfetivadaActivity;

import java.util.function.BooleanSupplier;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;

import servidores.Servidores;

/**
 * Opens each screen and dialog of the app from its start, the way a user reaches them, with the
 * stand-in servers running: each layout inflates with the views its code looks up, of the classes
 * the code casts them to.
 */
@RunWith(RobolectricTestRunner.class)
public class TelasTest {

    @Before
    public void iniciar() throws Exception {
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.CAMERA);
        Servidores.start();
    }

    @After
    public void parar() {
        Servidores.stop();
    }

    private static Intent inicio() {
        return new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER);
    }

    private static void esperar(BooleanSupplier pronto) throws InterruptedException {
        for (int i = 0; i < 200 && !pronto.getAsBoolean(); i++) {
            Thread.sleep(25);
            shadowOf(Looper.getMainLooper()).idle();
        }
        assertTrue(pronto.getAsBoolean());
    }

    private static <T extends Activity> T abrir(Activity origem, Class<T> tela) {
        Intent intent = shadowOf(origem).getNextStartedActivity();
        assertEquals(tela.getName(), intent.getComponent().getClassName());
        return Robolectric.buildActivity(tela, intent).setup().get();
    }

    private static Dialog dialogo() {
        shadowOf(Looper.getMainLooper()).idle();
        Dialog d = ShadowDialog.getLatestDialog();
        assertTrue(d.isShowing());
        return d;
    }

    private static void digitar(Object tela, int id, String texto) {
        View v = tela instanceof Activity ? ((Activity) tela).findViewById(id) : ((Dialog) tela).findViewById(id);
        ((EditText) v).setText(texto);
    }

    @Test
    public void abreCadaTelaDesdeOInicio() throws Exception {
        // First start: nothing stored, so the app asks for its settings.
        PrincipalActivity primeira = Robolectric.buildActivity(PrincipalActivity.class, inicio()).setup().get();
        ConfigActivity config = abrir(primeira, ConfigActivity.class);
        digitar(config, R.id.txtEmpName, "Posto Teste");
        digitar(config, R.id.txtIP, Servidores.HOST);
        digitar(config, R.id.txtPorta, String.valueOf(Servidores.PORTA_TSM));
        digitar(config, R.id.txtTerminal, "1");
        config.findViewById(R.id.btnSalvar).performClick();

        PrincipalActivity principal = Robolectric.buildActivity(PrincipalActivity.class, inicio()).setup().get();
        ListView bicos = principal.findViewById(R.id.listViewBicos);
        esperar(() -> bicos.getAdapter() != null && bicos.getAdapter().getCount() > 0);

        principal.findViewById(R.id.btn_config).performClick();
        Dialog menu = dialogo();
        menu.findViewById(R.id.btnExtrato).performClick();
        abrir(principal, ExtratoPixActivity.class);
        menu.findViewById(R.id.btnConfig).performClick();
        abrir(principal, ConfigActivity.class);
        menu.findViewById(R.id.btnLogin123Bonus).performClick();
        Dialog login = dialogo();
        digitar(login, R.id.txtLoginEmail, "gerente@posto.example");
        digitar(login, R.id.txtLoginPassword, "wincash123");
        login.findViewById(R.id.btnLogar).performClick();
        View cupom = principal.findViewById(R.id.btnCupomDesconto);
        esperar(() -> cupom.getVisibility() == View.VISIBLE);

        cupom.performClick();
        Dialog menuCupom = dialogo();
        menuCupom.findViewById(R.id.btnValidarVouncher).performClick();
        Button validar = dialogo().findViewById(R.id.btnValidarVouncher);
        assertEquals("Validar", validar.getText().toString());
        menuCupom.findViewById(R.id.btnCadastrarConsumidor).performClick();
        assertNotNull(dialogo().findViewById(R.id.spCodAtendente));
        menuCupom.findViewById(R.id.btnExtratoResgates).performClick();
        abrir(principal, ExtratoResgateActivity.class);

        principal.findViewById(R.id.btn_carrinho).performClick();
        assertNotNull(dialogo().findViewById(R.id.txvMensagem));

        bicos.performItemClick(null, 0, 0);
        AbastecimentosActivity abastecimentos = abrir(principal, AbastecimentosActivity.class);
        ListView lista = abastecimentos.findViewById(R.id.lstAbastecimentos);
        esperar(() -> lista.getAdapter() != null && lista.getAdapter().getCount() > 0);
        lista.performItemClick(null, 0, 0);
        esperar(() -> shadowOf(abastecimentos).peekNextStartedActivity() != null);
        FinalizaVendaActivity venda = abrir(abastecimentos, FinalizaVendaActivity.class);
        assertTrue(((TextView) venda.findViewById(R.id.txvTotVenda)).getText().toString().startsWith("Total: R$"));
        venda.findViewById(R.id.btnPix).performClick();
        assertNotNull(((ImageView) dialogo().findViewById(R.id.imgQrCode)).getDrawable());

        // No screen of the app opens this one.
        Robolectric.buildActivity(VendaNaoEfetivadaActivity.class).setup();
    }
}
