/*
 * Sends the database backup by email from end to end. The settings screen saves the station name
 * and server address, and the main screen starts again to load them. The backup button in its
 * settings dialog then sends mail to the SMTP server of Servidores. The test waits for two
 * deliveries and checks sender, recipient, hidden copy, body and zipped attachment of the first.
 */
package br.com.garvelor.smartpos.util;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.os.Environment;
import android.os.Looper;
import android.widget.EditText;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;

import java.io.File;
import java.util.zip.ZipInputStream;

import br.com.garvelor.smartpos.PrincipalActivity;
import br.com.garvelor.smartpos.R;
import br.com.garvelor.smartpos.activitys.ConfigActivity;
import jakarta.mail.Message;
import jakarta.mail.internet.InternetAddress;
import jakarta.mail.internet.MimeBodyPart;
import jakarta.mail.internet.MimeMessage;
import jakarta.mail.internet.MimeMultipart;
import servidores.Servidores;

/** EnvioEmail as the menu's backup button sends the backup, to the SMTP stand-in the settings name. */
@RunWith(RobolectricTestRunner.class)
public class EnvioEmailTest {

    @Before
    public void iniciarServidores() throws Exception {
        Servidores.start();
    }

    @After
    public void pararServidores() {
        Servidores.stop();
    }

    @Test
    public void backupVaiPorEmailComAnexoECopiaOculta() throws Exception {
        // The backup writes to external storage, so the permission is granted first.
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE);
        // A first start, made before any settings exist.
        Robolectric.buildActivity(PrincipalActivity.class).setup();
        ConfigActivity configuracao = Robolectric.buildActivity(ConfigActivity.class).setup().get();
        ((EditText) configuracao.findViewById(R.id.txtEmpName)).setText("Posto Central");
        ((EditText) configuracao.findViewById(R.id.txtIP)).setText(Servidores.HOST);
        ((EditText) configuracao.findViewById(R.id.txtPorta)).setText(String.valueOf(Servidores.PORTA_TSM));
        ((EditText) configuracao.findViewById(R.id.txtTerminal)).setText("1");
        // Saving stores the name and address that the next main screen reads.
        configuracao.findViewById(R.id.btnSalvar).performClick();
        // This new instance starts with the saved settings.
        PrincipalActivity principal = Robolectric.buildActivity(PrincipalActivity.class).setup().get();

        // The Download folder where the backup zips the database, as a device has it.
        new File(Environment.getExternalStorageDirectory(), "Download").mkdirs();

        principal.findViewById(R.id.btn_config).performClick();
        // Idling shows the settings dialog that the click opens.
        shadowOf(Looper.getMainLooper()).idle();
        ShadowDialog.getLatestDialog().findViewById(R.id.btnBackupDados).performClick();
        // Sending runs off the main thread. The loop polls up to 300 times at 50 ms (15 s), idling
        // the looper each time so main-thread callbacks run.
        for (int i = 0; i < 300 && Servidores.smtp.getReceivedMessages().length < 2; i++) {
            Thread.sleep(50);
            shadowOf(Looper.getMainLooper()).idle();
        }
        // Two deliveries are expected, one to the To address and one to the hidden copy checked
        // below.
        assertEquals(2, Servidores.smtp.getReceivedMessages().length);

        // The hidden copy's address got a mailbox, so it was delivered.
        assertNotNull(Servidores.smtp.getUserManager().getUserByEmail("copia@mail.example"));
        MimeMessage mensagem = Servidores.smtp.getReceivedMessages()[0];
        assertEquals("Backup SmartPos", mensagem.getSubject());
        assertEquals(new InternetAddress("backup@mail.example", "Posto Central"), mensagem.getFrom()[0]);
        assertArrayEquals(new InternetAddress[]{new InternetAddress("suporte@mail.example")}, mensagem.getRecipients(Message.RecipientType.TO));
        // No Bcc header is left in the message, so the To recipient can't see the copy.
        assertNull(mensagem.getHeader("Bcc"));

        MimeMultipart partes = (MimeMultipart) mensagem.getContent();
        // The body text is the station name.
        assertEquals("Posto Central", partes.getBodyPart(0).getContent());
        MimeBodyPart anexo = (MimeBodyPart) partes.getBodyPart(1);
        assertEquals("Pedidos.zip", anexo.getFileName());
        // The attachment is a zip whose first entry is the database file.
        assertEquals("smartpos.db", new ZipInputStream(anexo.getInputStream()).getNextEntry().getName());
    }
}
