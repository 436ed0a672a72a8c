package servidores;

import com.icegreen.greenmail.configuration.GreenMailConfiguration;
import com.icegreen.greenmail.util.GreenMail;
import com.icegreen.greenmail.util.ServerSetup;

import java.net.Socket;
import java.security.Provider;
import java.security.SecureRandom;
import java.security.Security;
import java.security.cert.X509Certificate;

import javax.net.ssl.SSLContext;
import javax.net.ssl.SSLEngine;
import javax.net.ssl.TrustManager;
import javax.net.ssl.X509ExtendedTrustManager;

/**
 * Starts and stops together, on this machine's loopback, the stand-ins of the remote services the
 * app talks to, at the ports that res/values/settings.xml names: the station's DataSnap server
 * (ServidorTSM, 127.0.0.1:18080, typed on the app's settings screen), the WinCash API
 * (ServidorWinCash, 18081), the PIX gateway (ServidorPix, 18082) and, for the backup e-mail, a
 * real SMTPS server, GreenMail (18465), which takes any login. Its certificate is its own, so
 * start() makes this JVM trust any server certificate: these servers are run only by the tests
 * and the start command. main() runs them until the process is stopped.
 */
public class Servidores {

    public static final String HOST = "127.0.0.1";
    public static final int PORTA_TSM = 18080;
    public static final int PORTA_WINCASH = 18081;
    public static final int PORTA_PIX = 18082;
    public static final int PORTA_SMTP = 18465;

    public static ServidorTSM tsm;
    public static ServidorWinCash wincash;
    public static ServidorPix pix;
    public static GreenMail smtp;

    /** Starts every stand-in afresh, with its starting data. */
    public static synchronized void start() throws Exception {
        stop();
        pix = new ServidorPix();
        pix.iniciar(PORTA_PIX);
        tsm = new ServidorTSM(pix);
        tsm.iniciar(PORTA_TSM);
        wincash = new ServidorWinCash();
        wincash.iniciar(PORTA_WINCASH);

        // Robolectric puts Conscrypt first, whose server sockets refuse the cipher list GreenMail
        // sets, and under which the JDK's TLS fails to set itself up: both ends are made, and the
        // JDK's TLS set up (createSSLEngine), while the JDK's own providers are first.
        Provider conscrypt = Security.getProvider("Conscrypt");
        if (conscrypt != null) Security.removeProvider(conscrypt.getName());
        try {
            SSLContext ssl = SSLContext.getInstance("TLS");
            ssl.init(null, new TrustManager[]{new X509ExtendedTrustManager() {
                @Override public void checkClientTrusted(X509Certificate[] cadeia, String tipo) {}
                @Override public void checkServerTrusted(X509Certificate[] cadeia, String tipo) {}
                @Override public void checkClientTrusted(X509Certificate[] cadeia, String tipo, Socket socket) {}
                @Override public void checkServerTrusted(X509Certificate[] cadeia, String tipo, Socket socket) {}
                @Override public void checkClientTrusted(X509Certificate[] cadeia, String tipo, SSLEngine motor) {}
                @Override public void checkServerTrusted(X509Certificate[] cadeia, String tipo, SSLEngine motor) {}
                @Override public X509Certificate[] getAcceptedIssuers() { return new X509Certificate[0]; }
            }}, new SecureRandom());
            ssl.createSSLEngine();
            SSLContext.setDefault(ssl);
            smtp = new GreenMail(new ServerSetup(PORTA_SMTP, HOST, ServerSetup.PROTOCOL_SMTPS))
                    .withConfiguration(GreenMailConfiguration.aConfig().withDisabledAuthentication());
            smtp.start();
        } finally {
            if (conscrypt != null) Security.insertProviderAt(conscrypt, 1);
        }
    }

    public static synchronized void stop() {
        if (tsm != null) tsm.parar();
        if (wincash != null) wincash.parar();
        if (pix != null) pix.parar();
        if (smtp != null) smtp.stop();
        tsm = null;
        wincash = null;
        pix = null;
        smtp = null;
    }

    public static void main(String[] args) throws Exception {
        start();
        System.out.println("Stand-in servers on " + HOST + ": station " + PORTA_TSM + ", WinCash " + PORTA_WINCASH
                + ", PIX " + PORTA_PIX + ", SMTPS " + PORTA_SMTP);
        Thread.currentThread().join();
    }
}
