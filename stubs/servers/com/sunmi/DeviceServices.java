package com.sunmi;

import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.ComponentName;
import android.content.Intent;
import android.os.IBinder;

import com.sunmi.idcardservice.CardReaderDevice;
import com.sunmi.peripheral.printer.PrinterDevice;
import com.sunmi.statuslampmanager.StatusLampDevice;

import scanner.ScannerDevice;

/**
 * Stand-in for the Sunmi device services being present on the device: under Robolectric, makes the
 * stand-in printer, scanner, status lamps and card reader the services bound by their intents.
 */
public final class DeviceServices {
    private DeviceServices() {
    }

    public static PrinterDevice installPrinter(Application app) {
        return install(app, PrinterDevice.PACKAGE, PrinterDevice.ACTION, new PrinterDevice());
    }

    public static ScannerDevice installScanner(Application app) {
        return install(app, ScannerDevice.PACKAGE, ScannerDevice.ACTION, new ScannerDevice(app));
    }

    public static StatusLampDevice installStatusLamp(Application app) {
        return install(app, StatusLampDevice.PACKAGE, StatusLampDevice.ACTION, new StatusLampDevice());
    }

    public static CardReaderDevice installCardReader(Application app) {
        return install(app, CardReaderDevice.PACKAGE, CardReaderDevice.ACTION, new CardReaderDevice());
    }

    private static <T extends IBinder> T install(Application app, String pkg, String action, T device) {
        // Robolectric hands this same binder, in-process, to any bindService whose intent matches,
        // whereas a device would start the vendor's service through the system.
        shadowOf(app).setComponentNameAndServiceForBindServiceForIntent(
                new Intent(action).setPackage(pkg), new ComponentName(pkg, action), device);
        return device;
    }
}
