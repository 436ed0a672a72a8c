/*
 * Checks IPrinterService.Stub.Proxy against PrinterServiceStandIn within one process: each call is
 * sent through the proxy to the service object and the answer read back, so arguments, return
 * values and the service's exception all cross the binder marshalling. The service records printed
 * work, density, paper and each callback binder it receives for the asserts.
 */
package com.obnovia.printerservice;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import android.app.Application;
import android.graphics.Bitmap;
import android.os.Binder;
import android.os.RemoteException;

import java.util.Arrays;
import java.util.Collections;
import java.util.Map;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

@RunWith(RobolectricTestRunner.class)
@Config(application = Application.class)
public class IPrinterServiceTest {
    private final PrinterServiceStandIn service = new PrinterServiceStandIn();
    private final IPrinterService printer = new IPrinterService.Stub.Proxy(service);
    private final Binder callbackBinder = new Binder();
    /**
     * PrinterCallback has one abstract method, here returning callbackBinder, so every callback
     * the service gets can be compared with that one binder.
     */
    private final PrinterCallback callback = () -> callbackBinder;

    @Test
    public void eachCallReachesTheServiceWithItsArgumentsAndBringsItsAnswer() throws RemoteException {
        Map<String, String> bold = Collections.singletonMap("bold", "true");
        Bitmap logo = Bitmap.createBitmap(8, 4, Bitmap.Config.ARGB_8888);
        // Before initService the printer is not ready.
        assertFalse(printer.isReady(callback));
        printer.initService();
        assertEquals(PrinterServiceStandIn.VERSION, printer.getVersion());
        assertEquals(PrinterServiceStandIn.FIRMWARE, printer.getFirmwareVersion());
        printer.initPrinter(callback);
        printer.setDensity(5, callback);
        printer.printText("Total", callback);
        printer.printTextWithAttributes("Total", bold, callback);
        printer.printColumnsText(new String[]{"Qtd", "Valor"}, Arrays.asList(1, 2), callback);
        printer.printBitmap(logo, callback);
        printer.printBitmapWithAttributes(logo, bold, callback);
        printer.printBarCode("789", 8, 2, 60, true, callback);
        printer.printQrCode("pix", 4, 1, callback);
        printer.sendRawData(new byte[]{27, 64}, callback);
        printer.feedPaper(3, callback);
        // Density is checked here because resetPrinter below moves it from 5 to 3.
        assertEquals(5, service.density);
        printer.resetPrinter(callback);

        assertEquals(Arrays.asList("text Total", "text Total {bold=true}", "columns [Qtd, Valor] [1, 2]",
                "bitmap 8x4", "bitmap 8x4 {bold=true}", "barcode 789 type 8 2x60 with text", "qr pix module 4 level 1",
                "raw [27, 64]", "feed 3"), service.printed);
        assertEquals(3, service.density);
        assertEquals(0, printer.getPrinterStatus(callback));
        assertTrue(printer.isReady(callback));
        // Fifteen calls took the callback: both isReady calls, getPrinterStatus and the twelve
        // print and setup calls from initPrinter to resetPrinter.
        assertEquals(Collections.nCopies(15, callbackBinder), service.callbacks);
    }

    @Test
    public void theServicesRefusalIsThrownInTheCaller() throws RemoteException {
        printer.initService();
        service.paper = false;
        try {
            printer.printText("Total", null);
            fail("printed without paper");
        } catch (IllegalStateException e) {
            assertEquals("out of paper", e.getMessage());
        }
        // A null callback is accepted by the proxy on each of these calls.
        assertEquals(1, printer.getPrinterStatus(null));
        assertFalse(printer.isReady(null));
        assertTrue(service.printed.isEmpty());
    }
}
