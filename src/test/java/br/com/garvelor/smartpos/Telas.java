package br.com.garvelor.smartpos;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.Application;
import android.app.Dialog;
import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.Spinner;

import com.bellevan.apiservice.PosServiceStandIn;
import com.sunmi.DeviceServices;
import com.sunmi.peripheral.printer.PrinterDevice;

import br.com.garvelor.smartpos.activitys.ConfigActivity;
import br.com.garvelor.smartpos.enuns.Modelo_GPOS;
import gedi.WposServiceStandIn;

import java.util.function.BooleanSupplier;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;

import servidores.Servidores;

/**
 * What the app's tests share: the stand-ins started as on the device and the network (servers on
 * loopback, Sunmi/GPOS700/GPOS800 printers bound to their intents), the app started from its
 * launcher, and a user's taps, typing and waits.
 */
public final class Telas {

    /** What each printer model's stand-in has printed. */
    public static PrinterDevice tectoy;
    public static WposServiceStandIn gpos700;
    public static PosServiceStandIn gpos800;

    private Telas() {
    }

    /** Starts the stand-in servers and installs the device stand-ins; call from @Before. */
    public static void iniciarStandIns() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        shadowOf(app).grantPermissions(Manifest.permission.CAMERA);
        tectoy = DeviceServices.installPrinter(app);
        gpos700 = WposServiceStandIn.install(app);
        gpos800 = PosServiceStandIn.install(app);
        Servidores.start();
    }

    /** Intent of the launcher, as Android starts the app. */
    public static Intent inicio() {
        return new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER)
                .setPackage(RuntimeEnvironment.getApplication().getPackageName());
    }

    /**
     * First start of the app: it opens its settings screen, where a user types the station
     * stand-in's address, picks the printer model and saves; then the app is started again and
     * shows the station's nozzles.
     */
    public static PrincipalActivity configurar(Modelo_GPOS modelo) throws InterruptedException {
        PrincipalActivity primeira = Robolectric.buildActivity(PrincipalActivity.class, inicio()).setup().get();
        ConfigActivity config = abrir(primeira, ConfigActivity.class);
        digitar(config, R.id.txtEmpName, "Posto Teste");
        digitar(config, R.id.txtIP, Servidores.HOST);
        digitar(config, R.id.txtPorta, String.valueOf(Servidores.PORTA_TSM));
        digitar(config, R.id.txtTerminal, "1");
        ((Spinner) config.findViewById(R.id.spinnerModeloGPos)).setSelection(modelo.ordinal());
        config.findViewById(R.id.btnSalvar).performClick();

        PrincipalActivity principal = Robolectric.buildActivity(PrincipalActivity.class, inicio()).setup().get();
        ListView bicos = principal.findViewById(R.id.listViewBicos);
        esperar(() -> bicos.getAdapter() != null && bicos.getAdapter().getCount() > 0);
        return principal;
    }

    /** Runs the main looper until the condition holds (answers of the stand-ins come async). */
    public static void esperar(BooleanSupplier pronto) throws InterruptedException {
        for (int i = 0; i < 400 && !pronto.getAsBoolean(); i++) {
            Thread.sleep(25);
            shadowOf(Looper.getMainLooper()).idle();
        }
        assertTrue(pronto.getAsBoolean());
    }

    /** The screen that the origin started next, created as Android would. */
    public static <T extends Activity> T abrir(Activity origem, Class<T> tela) {
        Intent intent = shadowOf(origem).getNextStartedActivity();
        assertEquals(tela.getName(), intent.getComponent().getClassName());
        return Robolectric.buildActivity(tela, intent).setup().get();
    }

    /** The dialog shown last. */
    public static Dialog dialogo() {
        shadowOf(Looper.getMainLooper()).idle();
        Dialog d = ShadowDialog.getLatestDialog();
        assertTrue(d.isShowing());
        return d;
    }

    public static void digitar(Object tela, int id, String texto) {
        View v = tela instanceof Activity ? ((Activity) tela).findViewById(id) : ((Dialog) tela).findViewById(id);
        ((EditText) v).setText(texto);
    }
}
