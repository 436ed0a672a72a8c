package com.obnovia.printerservice;

import android.os.IInterface;

/**
 * Callback that the printer service is handed with each call; it travels as its binder.
 */
public interface PrinterCallback extends IInterface {
}
