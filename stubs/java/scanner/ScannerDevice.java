package scanner;

import android.content.Context;
import android.content.Intent;

/**
 * Stand-in for the barcode scanner of a Sunmi device and its service (a device, not available
 * here): while a scan is started, a code put in front of it is broadcast as
 * ACTION_DATA_CODE_RECEIVED with the code in the extra "data".
 */
public class ScannerDevice extends ScanInterface.Stub {
    public static final String PACKAGE = "com.sunmi.scanner";
    public static final String ACTION = "com.sunmi.scanner.IScanInterface";
    public static final String ACTION_DATA_CODE_RECEIVED = "com.sunmi.scanner.ACTION_DATA_CODE_RECEIVED";

    private final Context context;
    private boolean scanning;

    public ScannerDevice(Context context) {
        this.context = context;
    }

    public synchronized boolean isScanning() {
        return scanning;
    }

    @Override
    public synchronized void start() {
        scanning = true;
    }

    @Override
    public synchronized void stop() {
        scanning = false;
    }

    /** A code is put in front of the scanner: read and broadcast only while a scan is started. */
    public void read(String code) {
        synchronized (this) {
            if (!scanning) return;
        }
        context.sendBroadcast(new Intent(ACTION_DATA_CODE_RECEIVED).putExtra("data", code));
    }
}
