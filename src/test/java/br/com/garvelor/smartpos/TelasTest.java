package br.com.garvelor.smartpos;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static br.com.garvelor.smartpos.Telas.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.view.View;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import br.com.garvelor.smartpos.activitys.AbastecimentosActivity;
import br.com.garvelor.smartpos.activitys.ConfigActivity;
import br.com.garvelor.smartpos.activitys.ExtratoPixActivity;
import br.com.garvelor.smartpos.activitys.ExtratoResgateActivity;
import br.com.garvelor.smartpos.activitys.FinalizaVendaActivity;
import br.com.garvelor.smartpos.activitys.VendaNaoEfetivadaActivity;
import br.com.garvelor.smartpos.enuns.Modelo_GPOS;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;

import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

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
        Telas.iniciarStandIns();
    }

    @After
    public void parar() {
        Servidores.stop();
    }

    @Test
    public void abreCadaTelaDesdeOInicio() throws Exception {
        PrincipalActivity principal = Telas.configurar(Modelo_GPOS.NAO_DEFINIDO);
        ListView bicos = principal.findViewById(R.id.listViewBicos);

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
