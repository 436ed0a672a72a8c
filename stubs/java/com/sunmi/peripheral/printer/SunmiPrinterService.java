package com.sunmi.peripheral.printer;

import android.graphics.Bitmap;
import android.os.RemoteException;

/**
 * Stand-in for the Sunmi printer library (not served here): the built-in printer service, with its
 * customer display (LCD), cash drawer and cutter. Callbacks may be null.
 */
public interface SunmiPrinterService {
    void printerInit(Object callback) throws RemoteException;

    void sendRAWData(byte[] data, Object callback) throws RemoteException;

    void cutPaper(Object callback) throws RemoteException;

    void printQRCode(String data, int moduleSize, int errorLevel, Object callback) throws RemoteException;

    void openDrawer(Object callback) throws RemoteException;

    boolean getDrawerStatus() throws RemoteException;

    /**
     * 1 ok, 2 preparing, 3 communication error, 4 out of paper, 6 cover open, 7 cutter error,
     * 8 cutter recovered, 9 black mark not found, 505 no printer.
     */
    int updatePrinterState() throws RemoteException;

    void sendLCDString(String text, Object callback) throws RemoteException;

    void sendLCDDoubleString(String top, String bottom, Object callback) throws RemoteException;

    void sendLCDBitmap(Bitmap bitmap, Object callback) throws RemoteException;

    /** 4 clears the display. */
    void sendLCDCommand(int command) throws RemoteException;
}
