package com.bellevan.apiservice.aidl.printer;

import android.os.Binder;
import android.os.Bundle;
import android.os.IBinder;
import android.os.IInterface;
import android.os.RemoteException;

/**
 * Stand-in for the binder interface of the bellevan POS service's thermal printer (GPOS800).
 * While caching, printed text waits for print(). Returns are status codes, 0 for success.
 */
public interface IPrinter extends IInterface {
    String DESCRIPTOR = "com.bellevan.apiservice.aidl.printer.IPrinter";

    int open() throws RemoteException;

    int startCaching() throws RemoteException;

    int setGray(int level) throws RemoteException;

    /** Keys "font" (String), "size" (int), "format" (int: 0 normal, 1 bold, 2 italic). */
    int setFont(Bundle font) throws RemoteException;

    /** 1 left, 2 centre, 3 right. */
    int setAlignStyle(int style) throws RemoteException;

    int printStr(String text) throws RemoteException;

    int print() throws RemoteException;

    /** The service's side, in the app's process. */
    abstract class Stub extends Binder implements IPrinter {
        public Stub() {
            attachInterface(this, DESCRIPTOR);
        }

        public static IPrinter asInterface(IBinder binder) {
            return binder == null ? null : (IPrinter) binder.queryLocalInterface(DESCRIPTOR);
        }

        @Override
        public IBinder asBinder() {
            return this;
        }
    }
}
