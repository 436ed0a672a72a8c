package br.com.brirelor.tectoy;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.os.Looper;

import com.sunmi.DeviceServices;
import com.sunmi.peripheral.printer.PrinterDevice;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;

@RunWith(RobolectricTestRunner.class)
@Config(application = Application.class)
public class TecToyTest {
    private final Application app = RuntimeEnvironment.getApplication();

    private TecToy tecToy(Dispositivo dispositivo) {
        TecToy tecToy = new TecToy(dispositivo, app);
        shadowOf(Looper.getMainLooper()).idle();
        return tecToy;
    }

    @Test
    public void semServicosSunmiATecToyAindaEConstruida() {
        tecToy(Dispositivo.V2_PRO);
    }

    @Test
    public void imprimirTextoChegaAImpressora() {
        PrinterDevice impressora = DeviceServices.installPrinter(app);
        TecToy tecToy = tecToy(Dispositivo.V2_PRO);
        tecToy.imprimir("\u001B\u0045\u0001Comprovante ção\n");
        tecToy.imprimir(new byte[]{0x1B, 0x61, 0x01});
        assertEquals("\u001B\u0045\u0001Comprovante ção\n\u001B\u0061\u0001", impressora.getText());
    }
}
