/*
 * Binds the printer service with a ServiceConnection kept per callback. Only a binder that itself
 * implements SunmiPrinterService, as an in-process one does, reaches onConnected.
 */
package com.sunmi.peripheral.printer;

import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.ServiceConnection;
import android.os.IBinder;
import android.os.RemoteException;

import java.util.HashMap;
import java.util.Map;

/**
 * Stand-in for the Sunmi printer library (not served here): binds the printer service of this
 * device (PrinterDevice.ACTION in package PrinterDevice.PACKAGE). A device without it gives false or
 * never calls back.
 */
public class InnerPrinterManager {
    private static final InnerPrinterManager INSTANCE = new InnerPrinterManager();
    private final Map<InnerPrinterCallback, ServiceConnection> connections = new HashMap<>();

    public static InnerPrinterManager getInstance() {
        return INSTANCE;
    }

    public boolean bindService(Context context, final InnerPrinterCallback callback) throws InnerPrinterException {
        if (context == null || callback == null) throw new InnerPrinterException("context and callback are required");
        ServiceConnection connection = new ServiceConnection() {
            @Override
            public void onServiceConnected(ComponentName name, IBinder service) {
                if (service instanceof SunmiPrinterService) callback.onConnected((SunmiPrinterService) service);
            }

            @Override
            public void onServiceDisconnected(ComponentName name) {
                callback.onDisconnected();
            }
        };
        connections.put(callback, connection);
        Intent intent = new Intent(PrinterDevice.ACTION).setPackage(PrinterDevice.PACKAGE);
        return context.bindService(intent, connection, Context.BIND_AUTO_CREATE);
    }

    public void unBindService(Context context, InnerPrinterCallback callback) throws InnerPrinterException {
        ServiceConnection connection = connections.remove(callback);
        if (connection == null) throw new InnerPrinterException("service not bound");
        context.unbindService(connection);
        // Android's unbindService does not call onServiceDisconnected, so the callback is told
        // here.
        callback.onDisconnected();
    }

    public boolean hasPrinter(SunmiPrinterService service) throws InnerPrinterException {
        try {
            return service != null && service.updatePrinterState() != 505;
        } catch (RemoteException e) {
            throw new InnerPrinterException(e.getMessage());
        }
    }
}
