/*
 * Checks AlvoniaService against a POS service installed into the Robolectric application. The
 * service binds on construction, and the main looper is idled so the binding completes before each
 * test. One test follows the app's receipt calls and expects nothing on paper until print(). The
 * other expects a printer error to reach the caller as an exception.
 */
package br.com.garvelor.smartpos.util;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.os.Looper;

import com.bellevan.apiservice.PosServiceStandIn;

import java.util.Arrays;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;

@RunWith(RobolectricTestRunner.class)
@Config(application = Application.class)
public class AlvoniaServiceTest {
    private PosServiceStandIn pos;
    private AlvoniaService service;

    /** As the app does on a GPOS800: the service is built on start and binds to the POS service. */
    @Before
    public void setUp() {
        pos = PosServiceStandIn.install(RuntimeEnvironment.getApplication());
        service = new AlvoniaService(RuntimeEnvironment.getApplication());
        // Idling the main looper delivers the service connection, so the printer is bound before
        // the test uses it.
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** The receipt's lines, in the app's order of calls: they reach paper only on print(). */
    @Test
    public void printsACachedReceiptOnPrint() {
        // IniciarImpressao comes before any font or line, in the app's order.
        service.IniciarImpressao();
        service.getBundle().putString("font", "Typeface.DEFAULT");
        service.getBundle().putInt("size", 34);
        service.getBundle().putInt("format", 1);
        service.getmPrinter().setFont(service.getBundle());
        service.getmPrinter().setAlignStyle(2);
        service.getmPrinter().printStr("WinCashBr\n");
        service.getBundle().putInt("size", 22);
        service.getmPrinter().setAlignStyle(1);
        service.getBundle().putInt("format", 0);
        service.getmPrinter().setFont(service.getBundle());
        service.getmPrinter().printStr("Valor: R$ 10,00");
        // printStr only buffers lines; nothing is printed yet.
        assertTrue(pos.printer.printed.isEmpty());

        service.getmPrinter().print();
        // Each line carries its style. Align 2, size 34 and format 1 give "[C34B]"; align 1, size
        // 22 and format 0 give "[L22]".
        assertEquals(Arrays.asList("[C34B] WinCashBr\n", "[L22] Valor: R$ 10,00"), pos.printer.printed);
        // Printing also leaves the printer's gray level at 3.
        assertEquals(3, pos.printer.gray);
    }

    @Test
    public void printerErrorsReachTheCaller() {
        // With no paper, print fails.
        pos.printer.paper = false;
        service.IniciarImpressao();
        service.getmPrinter().printStr("x");
        try {
            service.getmPrinter().print();
            fail("printed without paper");
        } catch (IllegalArgumentException e) {
            // Error code 3 arrives as an IllegalArgumentException with this message.
            assertEquals("print error 3", e.getMessage());
        }
    }
}
