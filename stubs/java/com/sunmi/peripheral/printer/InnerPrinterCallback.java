package com.sunmi.peripheral.printer;

/**
 * Stand-in for the Sunmi printer library (not served here): told when the printer service of this
 * device is bound or lost.
 */
public abstract class InnerPrinterCallback {
    public abstract void onConnected(SunmiPrinterService service);

    public abstract void onDisconnected();
}
