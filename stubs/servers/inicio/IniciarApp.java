package inicio;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.EditText;
import android.widget.TextView;
import android.widget.Toast;

import com.bellevan.apiservice.PosServiceStandIn;
import com.sunmi.DeviceServices;

import gedi.WposServiceStandIn;

import java.io.File;
import java.io.FileOutputStream;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowToast;

import servidores.Servidores;

/**
 * The start command (README): starts the stand-in servers and device services on this machine,
 * then launches the app as Android does (its Application and launcher activity from the manifest).
 * On a first run the app opens its settings screen; this types the station stand-in's address and
 * saves, as a user would, and goes back to the main screen. It prints the texts of each screen it
 * showed and saves a screenshot of each in target/inicio. Not a test: run it by name.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w360dp-h640dp-xhdpi")
public class IniciarApp {

    private int telas;

    @Test
    public void iniciar() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        DeviceServices.installPrinter(app);
        WposServiceStandIn.install(app);
        PosServiceStandIn.install(app);
        Servidores.start();
        try {
            Intent lancador = app.getPackageManager().getLaunchIntentForPackage(app.getPackageName());
            Activity tela = iniciar(lancador);
            // Under Robolectric, startActivity only records the intent and launches nothing, so
            // the next screen is read from here and built by hand; on a device Android would start
            // it itself.
            Intent proxima = shadowOf(tela).getNextStartedActivity();
            if (proxima != null) {
                tela = iniciar(proxima);
                int id = app.getResources().getIdentifier("txtIP", "id", app.getPackageName());
                if (tela.findViewById(id) != null) {
                    digitar(tela, "txtEmpName", "Posto Teste");
                    digitar(tela, "txtIP", Servidores.HOST);
                    digitar(tela, "txtPorta", String.valueOf(Servidores.PORTA_TSM));
                    digitar(tela, "txtTerminal", "1");
                    clicar(tela, "btnSalvar");
                    Toast aviso = ShadowToast.getLatestToast();
                    if (aviso != null && aviso.getView() != null) {
                        System.out.println("== Toast");
                        textos(aviso.getView());
                    }
                    mostrar(tela);
                    clicar(tela, "btnCancelaConfig");
                    tela = iniciar(shadowOf(tela).getNextStartedActivity());
                }
            }
            esperarLista(tela);
            mostrar(tela);
        } finally {
            Servidores.stop();
        }
    }

    private Activity iniciar(Intent intent) throws Exception {
        Class<? extends Activity> classe = Class.forName(intent.getComponent().getClassName()).asSubclass(Activity.class);
        // Robolectric creates, starts, resumes and shows the activity synchronously in this JVM,
        // from the class the intent names, whereas Android would start it through the system.
        return Robolectric.buildActivity(classe, intent).setup().visible().get();
    }

    private static View achar(Activity tela, String nome) {
        return tela.findViewById(tela.getResources().getIdentifier(nome, "id", tela.getPackageName()));
    }

    private static void digitar(Activity tela, String nome, String texto) {
        ((EditText) achar(tela, nome)).setText(texto);
    }

    private static void clicar(Activity tela, String nome) {
        achar(tela, nome).performClick();
        // The main looper is paused under Robolectric, so work the click posts runs only when it
        // is idled here; on a device it would run by itself.
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** Waits, a few seconds at most, for the station's answer to fill the screen's list. */
    private static void esperarLista(Activity tela) throws InterruptedException {
        for (int i = 0; i < 200; i++) {
            shadowOf(Looper.getMainLooper()).idle();
            AdapterView<?> lista = primeiraLista(tela.getWindow().getDecorView());
            if (lista == null || (lista.getAdapter() != null && lista.getAdapter().getCount() > 0)) return;
            Thread.sleep(25);
        }
    }

    private static AdapterView<?> primeiraLista(View v) {
        if (v instanceof AdapterView) return (AdapterView<?>) v;
        if (v instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++) {
                AdapterView<?> l = primeiraLista(((ViewGroup) v).getChildAt(i));
                if (l != null) return l;
            }
        }
        return null;
    }

    /** Prints the texts shown on the screen and saves its screenshot. */
    private void mostrar(Activity tela) throws Exception {
        View raiz = tela.getWindow().getDecorView();
        System.out.println("== " + tela.getClass().getSimpleName());
        textos(raiz);
        Bitmap imagem = Bitmap.createBitmap(raiz.getWidth(), raiz.getHeight(), Bitmap.Config.ARGB_8888);
        raiz.draw(new Canvas(imagem));
        File arquivo = new File("target/inicio/" + (++telas) + "-" + tela.getClass().getSimpleName() + ".png");
        arquivo.getParentFile().mkdirs();
        try (FileOutputStream saida = new FileOutputStream(arquivo)) {
            imagem.compress(Bitmap.CompressFormat.PNG, 100, saida);
        }
        System.out.println("   screenshot: " + arquivo);
    }

    private static void textos(View v) {
        if (v.getVisibility() != View.VISIBLE) return;
        if (v instanceof TextView && ((TextView) v).getText().length() > 0) {
            System.out.println("   " + ((TextView) v).getText());
        }
        if (v instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++) textos(((ViewGroup) v).getChildAt(i));
        }
    }
}
