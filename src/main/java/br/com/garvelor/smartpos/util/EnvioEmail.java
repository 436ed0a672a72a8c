package br.com.garvelor.smartpos.util;

import java.io.IOException;
import java.util.List;
import java.util.Properties;

import jakarta.mail.Authenticator;
import jakarta.mail.Message;
import jakarta.mail.MessagingException;
import jakarta.mail.PasswordAuthentication;
import jakarta.mail.Session;
import jakarta.mail.Transport;
import jakarta.mail.internet.InternetAddress;
import jakarta.mail.internet.MimeBodyPart;
import jakarta.mail.internet.MimeMessage;
import jakarta.mail.internet.MimeMultipart;

/**
 * Sends one e-mail over SMTP with the ConfigEmail settings: login with the user and password, from
 * the configured address and sender name, over SSL on the socket port when the connection is
 * secure. The text of the message is the given name; each path in anexos goes as an attachment.
 */
public class EnvioEmail {

    private ConfigEmail config;
    private String destinatario;
    private String nome;
    private String assunto;
    private List<String> anexos;
    private String[] cco = new String[0];

    public EnvioEmail(ConfigEmail config, String destinatario, String nome, String assunto, List<String> anexos) {
        this.config = config;
        this.destinatario = destinatario;
        this.nome = nome;
        this.assunto = assunto;
        this.anexos = anexos;
    }

    public void setCco(String[] cco) {
        this.cco = cco;
    }

    /**
     * Returns true once the server has taken the message; a failure throws.
     */
    public boolean send() throws MessagingException, IOException {
        Properties props = new Properties();
        props.put("mail.smtp.host", config.getHost());
        props.put("mail.smtp.port", String.valueOf(config.getPorta()));
        props.put("mail.smtp.auth", "true");
        if (config.isConexaoSegura()) {
            props.put("mail.smtp.socketFactory.port", String.valueOf(config.getPortaSocket()));
            props.put("mail.smtp.socketFactory.class", "javax.net.ssl.SSLSocketFactory");
            props.put("mail.smtp.socketFactory.fallback", "false");
        }

        Session sessao = Session.getInstance(props, new Authenticator() {
            @Override
            protected PasswordAuthentication getPasswordAuthentication() {
                return new PasswordAuthentication(config.getUsuario(), config.getSenha());
            }
        });

        MimeMessage mensagem = new MimeMessage(sessao);
        mensagem.setFrom(new InternetAddress(config.getEnderecoEmail(), config.getNomeRemetente(), "UTF-8"));
        mensagem.setRecipients(Message.RecipientType.TO, InternetAddress.parse(destinatario));
        for (String copia : cco)
            mensagem.addRecipient(Message.RecipientType.BCC, new InternetAddress(copia));
        mensagem.setSubject(assunto, "UTF-8");

        MimeMultipart partes = new MimeMultipart();
        MimeBodyPart texto = new MimeBodyPart();
        texto.setText(nome, "UTF-8");
        partes.addBodyPart(texto);
        for (String anexo : anexos) {
            MimeBodyPart parte = new MimeBodyPart();
            parte.attachFile(anexo);
            partes.addBodyPart(parte);
        }
        mensagem.setContent(partes);

        Transport.send(mensagem);
        return true;
    }
}
