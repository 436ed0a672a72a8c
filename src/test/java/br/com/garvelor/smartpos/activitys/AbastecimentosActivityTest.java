package br.com.garvelor.smartpos.activitys;

import static org.junit.Assert.assertEquals;
import static br.com.garvelor.smartpos.Telas.*;
import static org.robolectric.Shadows.shadowOf;

import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.widget.ListView;
import android.widget.TextView;

import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;

import br.com.garvelor.smartpos.PrincipalActivity;
import br.com.garvelor.smartpos.R;
import br.com.garvelor.smartpos.enuns.Modelo_GPOS;

import java.lang.reflect.Field;
import java.net.URL;
import java.text.SimpleDateFormat;
import java.util.Date;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowToast;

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

    /** The fuellings of the nozzle at that position of the main screen, once listed. */
    public static AbastecimentosActivity abrirBico(PrincipalActivity principal, int posicao) throws InterruptedException {
        ((ListView) principal.findViewById(R.id.listViewBicos)).performItemClick(null, posicao, 0);
        AbastecimentosActivity tela = abrir(principal, AbastecimentosActivity.class);
        ListView lista = tela.findViewById(R.id.lstAbastecimentos);
        esperar(() -> lista.getAdapter() != null);
        return tela;
    }

    public static String texto(ListView lista, int linha, int id) {
        return ((TextView) lista.getAdapter().getView(linha, null, lista).findViewById(id)).getText().toString();
    }

    public static String consultar(String sql) {
        try (SQLiteDatabase db = SQLiteDatabase.openDatabase(RuntimeEnvironment.getApplication().getDatabasePath("smartpos.db").getPath(), null, 0);
             Cursor c = db.rawQuery(sql, null)) {
            StringBuilder linhas = new StringBuilder();
            while (c.moveToNext())
                for (int i = 0; i < c.getColumnCount(); i++) linhas.append(i == 0 ? "" : "|").append(c.getString(i)).append(i == c.getColumnCount() - 1 ? ";" : "");
            return linhas.toString();
        }
    }

    /** The message of the app's last toast. */
    public static String toast() {
        return ((TextView) ShadowToast.getLatestToast().getView().findViewById(R.id.txvToastMessage)).getText().toString();
    }

    @Test
    public void listaAtualizaEToqueLevaAbastecimentoParaVenda() throws Exception {
        AbastecimentosActivity tela = abrirBico(configurar(Modelo_GPOS.NAO_DEFINIDO), 0);
        ListView lista = tela.findViewById(R.id.lstAbastecimentos);
        assertEquals(2, lista.getAdapter().getCount());
        assertEquals("35.500", texto(lista, 0, R.id.txvQtde));
        assertEquals("R$ 121.00", texto(lista, 1, R.id.txvTotal));

        // Another terminal takes fuelling 101; a pull to refresh drops it from the list.
        new URL("http://" + Servidores.HOST + ":" + Servidores.PORTA_TSM + "/datasnap/rest/TSM/CheckAbastLiberado/101").openStream().close();
        Field ouvinte = SwipeRefreshLayout.class.getDeclaredField("mListener");
        ouvinte.setAccessible(true);
        ((SwipeRefreshLayout.OnRefreshListener) ouvinte.get(tela.findViewById(R.id.swipeAbast))).onRefresh();
        esperar(() -> lista.getAdapter().getCount() == 1);

        lista.performItemClick(null, 0, 0);
        esperar(() -> shadowOf(tela).peekNextStartedActivity() != null);
        FinalizaVendaActivity venda = abrir(tela, FinalizaVendaActivity.class);
        assertEquals("Total: R$ 214.78", ((TextView) venda.findViewById(R.id.txvTotVenda)).getText().toString());
        assertEquals("102|35.5|214.78;", consultar("select id_abast, qtde, total from venda_item"));
        assertEquals("102|" + new SimpleDateFormat("yyyy-MM-dd").format(new Date()) + ";",
                consultar("select controle, data from abastecimentos where id_venda is not null"));
    }

    /** A fuelling that another terminal took is refused; so is a second one for a sale that has one. */
    @Test
    public void toqueRecusadoQuandoBloqueadoOuVendaJaTemItem() throws Exception {
        PrincipalActivity principal = configurar(Modelo_GPOS.NAO_DEFINIDO);
        AbastecimentosActivity tela = abrirBico(principal, 0);
        ListView lista = tela.findViewById(R.id.lstAbastecimentos);
        new URL("http://" + Servidores.HOST + ":" + Servidores.PORTA_TSM + "/datasnap/rest/TSM/CheckAbastLiberado/101").openStream().close();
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
}
