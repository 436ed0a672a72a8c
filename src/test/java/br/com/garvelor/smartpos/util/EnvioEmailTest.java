package br.com.garvelor.smartpos.util;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.content.Context;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.Collections;

import br.com.garvelor.smartpos.R;
import jakarta.mail.Message;
import jakarta.mail.internet.InternetAddress;
import jakarta.mail.internet.MimeBodyPart;
import jakarta.mail.internet.MimeMessage;
import jakarta.mail.internet.MimeMultipart;
import servidores.Servidores;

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

    /** The backup e-mail as PrincipalActivity sends it: SSL to the SMTP server the settings name. */
    @Test
    public void enviaBackupComAnexoECopiaOculta() throws Exception {
        Context contexto = RuntimeEnvironment.getApplication();
        File anexo = File.createTempFile("Pedidos", ".zip");
        Files.write(anexo.toPath(), "banco".getBytes(StandardCharsets.UTF_8));

        ConfigEmail configEmail = new ConfigEmail();
        configEmail.setHost(contexto.getString(R.string.smtpHost));
        configEmail.setPorta(contexto.getResources().getInteger(R.integer.smtpPorta));
        configEmail.setPortaSocket(contexto.getResources().getInteger(R.integer.smtpPorta));
        configEmail.setUsuario("backup@mail.example");
        configEmail.setSenha("senha");
        configEmail.setEnderecoEmail("backup@mail.example");
        configEmail.setNomeRemetente("Posto Central");
        configEmail.setConexaoSegura(true);

        EnvioEmail mail = new EnvioEmail(configEmail, "suporte@mail.example", "Posto Central", "Backup SmartPos", Collections.singletonList(anexo.getPath()));
        mail.setCco(new String[]{"copia@mail.example"});
        assertTrue(mail.send());

        assertEquals(2, Servidores.smtp.getReceivedMessages().length);
        assertNotNull(Servidores.smtp.getUserManager().getUserByEmail("copia@mail.example"));
        MimeMessage mensagem = Servidores.smtp.getReceivedMessages()[0];
        assertEquals("Backup SmartPos", mensagem.getSubject());
        assertEquals(new InternetAddress("backup@mail.example", "Posto Central"), mensagem.getFrom()[0]);
        assertArrayEquals(new InternetAddress[]{new InternetAddress("suporte@mail.example")}, mensagem.getRecipients(Message.RecipientType.TO));
        assertNull(mensagem.getHeader("Bcc"));

        MimeMultipart partes = (MimeMultipart) mensagem.getContent();
        assertEquals("Posto Central", partes.getBodyPart(0).getContent());
        MimeBodyPart parteAnexo = (MimeBodyPart) partes.getBodyPart(1);
        assertEquals(anexo.getName(), parteAnexo.getFileName());
        assertEquals("banco", new String(parteAnexo.getInputStream().readAllBytes(), StandardCharsets.UTF_8));
    }
}
