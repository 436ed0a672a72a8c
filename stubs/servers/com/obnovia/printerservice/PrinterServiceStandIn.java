/*
 * Answers transactions of the printer service interface directly in onTransact. Each printing code
 * records one line in printed, and codes 4 and up also take a trailing callback binder. Out of
 * paper, the reply carries an IllegalStateException that the caller's readException rethrows.
 */
package com.obnovia.printerservice;

import android.graphics.Bitmap;
import android.os.Binder;
import android.os.IBinder;
import android.os.Parcel;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

/**
 * Stand-in for the obnovia printer service: answers each of IPrinterService's 17 transactions as
 * the service would, keeps what it prints, a call each, and the callbacks it is handed. Printing
 * without paper answers with an IllegalStateException.
 */
public class PrinterServiceStandIn extends Binder {
    private static final String DESCRIPTOR = "com.obnovia.printerservice.IPrinterService";
    public static final String VERSION = "1.0", FIRMWARE = "FW-1.0";

    public boolean paper = true;
    public boolean started;
    public int density = 3;
    public final List<String> printed = new ArrayList<>();
    public final List<IBinder> callbacks = new ArrayList<>();

    @Override
    protected boolean onTransact(int code, Parcel data, Parcel reply, int flags) {
        data.enforceInterface(DESCRIPTOR);
        String print = null;
        switch (code) {
            case 1: started = true; break;
            case 2: case 3: break;
            case 4: density = 3; break;
            case 5: started = true; break;
            case 6: print = "feed " + data.readInt(); break;
            case 7: print = "text " + data.readString(); break;
            case 8: print = "text " + data.readString() + " " + data.readHashMap(getClass().getClassLoader()); break;
            case 9: print = "columns " + Arrays.toString(data.createStringArray()) + " " + data.readArrayList(getClass().getClassLoader()); break;
            case 10: print = "bitmap " + bitmap(data); break;
            case 11: print = "bitmap " + bitmap(data) + " " + data.readHashMap(getClass().getClassLoader()); break;
            case 12: print = "barcode " + data.readString() + " type " + data.readInt() + " " + data.readInt() + "x" + data.readInt()
                    + (data.readInt() != 0 ? " with text" : ""); break;
            case 13: print = "qr " + data.readString() + " module " + data.readInt() + " level " + data.readInt(); break;
            case 14: density = data.readInt(); break;
            case 15: print = "raw " + Arrays.toString(data.createByteArray()); break;
            case 16: case 17: break;
            default: return false;
        }
        if (code >= 4) {
            IBinder callback = data.readStrongBinder();
            if (callback != null) {
                callbacks.add(callback);
            }
        }
        if (print != null && !paper) {
            reply.writeException(new IllegalStateException("out of paper"));
            return true;
        }
        if (print != null) {
            printed.add(print);
        }
        reply.writeNoException();
        if (code == 2 || code == 3) {
            reply.writeString(code == 2 ? VERSION : FIRMWARE);
        } else if (code == 16) {
            reply.writeInt(paper ? 0 : 1);
        } else if (code == 17) {
            reply.writeInt(started && paper ? 1 : 0);
        }
        return true;
    }

    private static String bitmap(Parcel data) {
        if (data.readInt() == 0) {
            return "none";
        }
        Bitmap bitmap = Bitmap.CREATOR.createFromParcel(data);
        return bitmap.getWidth() + "x" + bitmap.getHeight();
    }
}
