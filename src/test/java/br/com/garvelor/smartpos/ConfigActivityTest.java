/*
 * Drives the settings screen under Robolectric and checks the config table through Telas's SQLite
 * helpers. The first test starts an unconfigured app, so PrincipalActivity finishes and opens
 * ConfigActivity; rejected saves must leave the table empty, and later saves overwrite a single
 * row. The second test copies the live database into Download as the backup, changes a field, and
 * checks that restoring undoes the change.
 */
package br.com.garvelor.smartpos;

import static br.com.garvelor.smartpos.Telas.*;
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.widget.ListView;
import android.widget.Spinner;

import br.com.garvelor.smartpos.activitys.ConfigActivity;
import br.com.garvelor.smartpos.enuns.Modelo_GPOS;

import java.io.File;
import java.nio.file.Files;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowToast;

import servidores.Servidores;

/** The settings screen: first run, saving, and the database restored from its backup file. */
@RunWith(RobolectricTestRunner.class)
public class ConfigActivityTest {

    /**
     * Spinner position equals the Modelo_GPOS ordinal, which configurar also relies on, so
     * position 3 is stored as "TECTOY" and position 2 as "ALVONIA_GPOS_800".
     */
    private static final String CONFIG = "select IP, PORTA, TERMINAL, EMP_NAME, MODELO_GPOS from config";

    @Before
    public void iniciar() throws Exception {
        Telas.iniciarStandIns();
    }

    @After
    public void parar() {
        Servidores.stop();
    }

    @Test
    public void primeiroInicioSalvaEUmaSegundaGravacaoAtualizaAMesmaLinha() throws Exception {
        PrincipalActivity primeira = Robolectric.buildActivity(PrincipalActivity.class, inicio()).setup().get();
        // With no saved config the main screen finishes at once, and abrir then builds the
        // ConfigActivity that it started.
        assertTrue(primeira.isFinishing());
        ConfigActivity config = abrir(primeira, ConfigActivity.class);
        config.findViewById(R.id.btnSalvar).performClick();
        assertEquals("IP do servidor deve ser informado.", ShadowToast.getTextOfLatestToast());
        digitar(config, R.id.txtIP, Servidores.HOST);
        digitar(config, R.id.txtPorta, String.valueOf(Servidores.PORTA_TSM));
        digitar(config, R.id.txtTerminal, "0");
        config.findViewById(R.id.btnSalvar).performClick();
        assertEquals("Terminal informado inválido.", ShadowToast.getTextOfLatestToast());
        // Terminal 0 is refused even with IP and port filled, so no row exists yet.
        assertNull(linha(CONFIG));

        digitar(config, R.id.txtTerminal, "1");
        digitar(config, R.id.txtEmpName, "Posto Teste");
        ((Spinner) config.findViewById(R.id.spinnerModeloGPos)).setSelection(3);
        config.findViewById(R.id.btnSalvar).performClick();
        assertArrayEquals(new String[]{"127.0.0.1", "18080", "1", "Posto Teste", "TECTOY"}, linha(CONFIG));
        digitar(config, R.id.txtTerminal, "2");
        digitar(config, R.id.txtEmpName, "Posto Novo");
        ((Spinner) config.findViewById(R.id.spinnerModeloGPos)).setSelection(2);
        config.findViewById(R.id.btnSalvar).performClick();
        // The second save must update rather than insert: one row holds the new terminal, name and
        // model.
        assertEquals(1, contar("config"));
        assertArrayEquals(new String[]{"127.0.0.1", "18080", "2", "Posto Novo", "ALVONIA_GPOS_800"}, linha(CONFIG));

        // On the first run Cancelar starts the app, which now lists the station's nozzles.
        config.findViewById(R.id.btnCancelaConfig).performClick();
        PrincipalActivity principal = abrir(config, PrincipalActivity.class);
        ListView bicos = principal.findViewById(R.id.listViewBicos);
        // The nozzles load asynchronously from the server at PORTA_TSM, so esperar polls the
        // looper until all 4 rows arrive.
        esperar(() -> bicos.getAdapter() != null && bicos.getAdapter().getCount() == 4);
    }

    @Test
    public void restauraOBancoDoArquivoDeBackup() throws Exception {
        PrincipalActivity principal = configurar(Modelo_GPOS.NAO_DEFINIDO);
        File backup = new File(download(), "smartpos.db");
        menu(principal).findViewById(R.id.btnConfig).performClick();
        ConfigActivity config = abrir(principal, ConfigActivity.class);
        config.findViewById(R.id.btnRestauraBackupDados).performClick();
        sim();
        // With no smartpos.db in Download, confirming the restore reports that no backup exists.
        assertEquals("Nenhum backup encontrado", mensagem());

        // The copy is taken while EMP_NAME still holds "Posto Teste", the value that configurar
        // wrote.
        Files.copy(banco().toPath(), backup.toPath());
        digitar(config, R.id.txtEmpName, "Posto Alterado");
        config.findViewById(R.id.btnSalvar).performClick();
        assertEquals("Posto Alterado", linha("select EMP_NAME from config")[0]);
        config.findViewById(R.id.btnRestauraBackupDados).performClick();
        sim();
        assertEquals("Backup estornado com sucesso", mensagem());
        // Restoring replaced the database with the copy, which undoes the later save.
        assertEquals("Posto Teste", linha("select EMP_NAME from config")[0]);
    }
}
