/*
 * Calls ServidorMetodos directly against the station-server test double of Servidores. setUp goes
 * through the app's first start and the settings save so the server address is configured. It then
 * builds the fuelling screen of nozzle 3 as the context the calls need. Tests check the parsed
 * nozzles, clients, attendants and fuellings, that fetched fuellings are also written to SQLite,
 * and that a pending fuelling check succeeds only once. A last test checks how server errors and a
 * missing server are reported.
 */
package br.com.garvelor.smartpos.util;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import android.content.Intent;
import android.widget.EditText;

import com.google.gson.Gson;
import com.sun.net.httpserver.HttpServer;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.util.List;

import br.com.garvelor.smartpos.PrincipalActivity;
import br.com.garvelor.smartpos.R;
import br.com.garvelor.smartpos.activitys.ConfigActivity;
import br.com.garvelor.smartpos.activitys.AbastecimentosActivity;
import br.com.garvelor.smartpos.beans.Abastecimento;
import br.com.garvelor.smartpos.beans.Bico;
import br.com.garvelor.smartpos.beans.Cliente;
import br.com.garvelor.smartpos.beans.Frentista;
import br.com.garvelor.smartpos.classesJava.DBXException;
import br.com.garvelor.smartpos.dao.AbastecimentoDAO;
import servidores.Servidores;

/** ServidorMetodos' calls against the station server's stand-in (stubs/servers, starting data posto.json). */
@RunWith(RobolectricTestRunner.class)
public class ServidorMetodosTest {

    private AbastecimentosActivity activity;
    private ServidorMetodos servidorMetodos;

    /**
     * The app's first start, which asks for its settings; the station's address typed on the
     * settings screen; the app started again, which loads them; AbastecimentosActivity builds its
     * ServidorMetodos as here (the screen of nozzle 3, which has no fuellings, so that its own list
     * stores none).
     */
    @Before
    public void setUp() throws Exception {
        Servidores.start();
        Robolectric.buildActivity(PrincipalActivity.class).setup();
        ConfigActivity configuracao = Robolectric.buildActivity(ConfigActivity.class).setup().get();
        ((EditText) configuracao.findViewById(R.id.txtIP)).setText(Servidores.HOST);
        ((EditText) configuracao.findViewById(R.id.txtPorta)).setText(String.valueOf(Servidores.PORTA_TSM));
        ((EditText) configuracao.findViewById(R.id.txtTerminal)).setText("1");
        configuracao.findViewById(R.id.btnSalvar).performClick();
        // This second start loads the saved settings.
        Robolectric.buildActivity(PrincipalActivity.class).setup();
        activity = Robolectric.buildActivity(AbastecimentosActivity.class, new Intent().putExtra("bico", 3)).setup().get();
        servidorMetodos = new ServidorMetodos(activity);
    }

    @After
    public void tearDown() {
        Servidores.stop();
    }

    @Test
    public void buscarCadBicosTrazBicosComPrecoEPendentes() {
        List<Bico> bicos = servidorMetodos.BuscarCadBicos();
        // Four nozzles. The first sells at 6.05 as product 1 and has two pending fuellings.
        assertEquals(4, bicos.size());
        Bico bico = bicos.get(0);
        assertEquals(1, bico.getCodigo());
        assertEquals(6.05, bico.getPreco(), 0.001);
        assertEquals("GASOLINA COMUM", bico.getCombustivel());
        assertEquals(1, bico.getCodProd());
        assertEquals(2, bico.getQtdAbast());
    }

    @Test
    public void buscarClientePeloNome() throws Exception {
        List<Cliente> clientes = servidorMetodos.BuscarCliente("silva");
        // Gson serializes the whole list, so one comparison covers every field. Null fields are
        // left out by Gson's default.
        assertEquals("[{\"codigo\":2,\"nome\":\"CARLOS ALBERTO SILVA\",\"cidade\":\"LONDRINA\",\"uf\":\"PR\"}]", new Gson().toJson(clientes));
    }

    @Test
    public void buscarFrentistasComSenhaECartao() throws Exception {
        List<Frentista> frentistas = servidorMetodos.BuscarFrentistas();
        assertEquals(2, frentistas.size());
        // The attendant's card and password come through as well.
        assertEquals("{\"codigo\":1,\"nome\":\"JOAO PEREIRA\",\"cartaoCompanytec\":\"F0001\",\"senha\":\"1234\"}", new Gson().toJson(frentistas.get(0)));
    }

    /** A free fuelling is released once: the check takes it, so the next check finds it taken. */
    @Test
    public void checkAbastPendenteLiberaUmaVez() {
        // Fuelling 101 is free, so the first check takes it.
        assertTrue(servidorMetodos.CheckAbastPendente(101));
        assertFalse(servidorMetodos.CheckAbastPendente(101));
        // An unknown control number also gives false.
        assertFalse(servidorMetodos.CheckAbastPendente(999));
    }

    @Test
    public void buscarAbastecimentosGravaNoSQLite() {
        List<Abastecimento> abastecimentos = servidorMetodos.BuscarAbastecimentos(1, null);
        assertEquals(2, abastecimentos.size());
        assertEquals(101, abastecimentos.get(0).getControle());
        assertEquals(121.0, abastecimentos.get(0).getTotal(), 0.001);
        assertEquals("JOAO PEREIRA", abastecimentos.get(0).getNomeFrentista());

        // The same fetch stored both of nozzle 1's fuellings. Fuelling 102 is read back with
        // quantity 35.5.
        List<Abastecimento> gravados = new AbastecimentoDAO(activity).getByBico(1);
        assertEquals(2, gravados.size());
        assertEquals(35.5, new AbastecimentoDAO(activity).getByControle(102L).getQtde(), 0.001);
    }

    /**
     * A DataSnap {"error":...} reply reaches BuscarCliente and BuscarFrentistas as DBXException
     * with the server's message; the calls that catch it give an empty list or false. With no
     * server at all, the failure is a DBXException too.
     */
    @Test
    public void falhaDoServidorChegaComoDBXException() throws Exception {
        // Stopping the test servers frees the port for the error server.
        Servidores.stop();
        // Same host and port as the saved settings, so ServidorMetodos reaches this server without
        // reconfiguring.
        HttpServer comErro = HttpServer.create(new InetSocketAddress(Servidores.HOST, Servidores.PORTA_TSM), 0);
        comErro.createContext("/", troca -> {
            byte[] resposta = "{\"error\":\"Banco de dados do posto indisponivel\"}".getBytes(StandardCharsets.UTF_8);
            // Every request gets status 500 with an {"error":...} body.
            troca.sendResponseHeaders(500, resposta.length);
            troca.getResponseBody().write(resposta);
            troca.close();
        });
        comErro.start();
        try {
            try {
                servidorMetodos.BuscarCliente("silva");
                fail();
            } catch (DBXException e) {
                assertEquals("Banco de dados do posto indisponivel", e.getMessage());
            }
            try {
                servidorMetodos.BuscarFrentistas();
                fail();
            } catch (DBXException e) {
                assertEquals("Banco de dados do posto indisponivel", e.getMessage());
            }
            // These calls catch the error and give an empty list or false instead.
            assertTrue(servidorMetodos.BuscarCadBicos().isEmpty());
            assertFalse(servidorMetodos.CheckAbastPendente(101));
            assertTrue(servidorMetodos.BuscarAbastecimentos(1, null).isEmpty());
        } finally {
            // Stopped in finally, so the port is free even when an assertion fails.
            comErro.stop(0);
        }

        // Nothing listens on the port now, so the refused connection arrives as a DBXException
        // caused by ConnectException.
        try {
            servidorMetodos.BuscarFrentistas();
            fail();
        } catch (DBXException e) {
            assertTrue(e.getCause() instanceof java.net.ConnectException);
        }
    }
}
