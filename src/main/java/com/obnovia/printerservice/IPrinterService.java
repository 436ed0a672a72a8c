/*
 * Client side of a Binder interface to a printer service. Proxy turns each IPrinterService call
 * into a synchronous transact on the wrapped IBinder. Its Parcel starts with the descriptor token,
 * holds the arguments in a fixed order, and in most methods ends with the callback's binder. Each
 * method has its own transaction code, from 1 to 17 with none repeated, and the remote side must
 * read the same codes and argument order. After the call, readException rethrows any exception the
 * service reported, and only then are return values read. Both parcels are recycled in finally
 * blocks on every path.
 */
package com.obnovia.printerservice;

import android.graphics.Bitmap;
import android.os.Binder;
import android.os.IBinder;
import android.os.IInterface;
import android.os.Parcel;
import android.os.RemoteException;

import java.util.List;
import java.util.Map;

public interface IPrinterService extends IInterface {
    /**
     * Abstract Binder base: a subclass supplies the IPrinterService methods, and DESCRIPTOR is the
     * token every Proxy call writes first.
     */
    public static abstract class Stub extends Binder implements IPrinterService {
        /**
         * Must match the interface token the receiving side expects, or calls written with it will
         * not be accepted as this interface.
         */
        private static final String DESCRIPTOR = "com.obnovia.printerservice.IPrinterService";

        public static final class Proxy implements IPrinterService {

            /**
             * The binder every call is sent through; asBinder returns it unchanged.
             */
            public final IBinder remote;

            public Proxy(IBinder remote) {
                this.remote = remote;
            }

            @Override
            public final void feedPaper(int lines, PrinterCallback printerCallback) throws RemoteException {
                Parcel data = Parcel.obtain();
                Parcel reply = Parcel.obtain();
                try {
                    data.writeInterfaceToken(Stub.DESCRIPTOR);
                    data.writeInt(lines);
                    // A null callback is written as a null binder, so the service receives no
                    // callback rather than failing here.
                    data.writeStrongBinder(printerCallback != null ? printerCallback.asBinder() : null);
                    // Flag 0 makes the call synchronous, so transact blocks until the service has
                    // filled reply.
                    this.remote.transact(6, data, reply, 0);
                    // Must run before anything is read from reply: it consumes the reply's
                    // exception header and rethrows a reported exception in this thread.
                    reply.readException();
                } finally {
                    // Recycling in finally returns both parcels to the pool even when transact or
                    // readException throws; neither may be used afterwards.
                    reply.recycle();
                    data.recycle();
                }
            }

            @Override
            public final void printBitmap(Bitmap bitmap, PrinterCallback printerCallback) throws RemoteException {
                Parcel data = Parcel.obtain();
                Parcel reply = Parcel.obtain();
                try {
                    data.writeInterfaceToken(Stub.DESCRIPTOR);
                    if (bitmap != null) {
                        data.writeInt(1);
                        bitmap.writeToParcel(data, 0);
                    } else {
                        data.writeInt(0);
                    }
                    data.writeStrongBinder(printerCallback != null ? printerCallback.asBinder() : null);
                    this.remote.transact(10, data, reply, 0);
                    reply.readException();
                } finally {
                    reply.recycle();
                    data.recycle();
                }
            }

            @Override
            public final void printBitmapWithAttributes(Bitmap bitmap, Map attributes, PrinterCallback printerCallback) throws RemoteException {
                Parcel data = Parcel.obtain();
                Parcel reply = Parcel.obtain();
                try {
                    data.writeInterfaceToken(Stub.DESCRIPTOR);
                    if (bitmap != null) {
                        data.writeInt(1);
                        bitmap.writeToParcel(data, 0);
                    } else {
                        data.writeInt(0);
                    }
                    data.writeMap(attributes);
                    data.writeStrongBinder(printerCallback != null ? printerCallback.asBinder() : null);
                    this.remote.transact(11, data, reply, 0);
                    reply.readException();
                } finally {
                    reply.recycle();
                    data.recycle();
                }
            }

            @Override
            public final void initPrinter(PrinterCallback printerCallback) throws RemoteException {
                Parcel data = Parcel.obtain();
                Parcel reply = Parcel.obtain();
                try {
                    data.writeInterfaceToken(Stub.DESCRIPTOR);
                    data.writeStrongBinder(printerCallback != null ? printerCallback.asBinder() : null);
                    this.remote.transact(5, data, reply, 0);
                    reply.readException();
                } finally {
                    reply.recycle();
                    data.recycle();
                }
            }

            @Override
            public final void printBarCode(String content, int type, int width, int height, boolean showText, PrinterCallback printerCallback) throws RemoteException {
                Parcel data = Parcel.obtain();
                Parcel reply = Parcel.obtain();
                try {
                    data.writeInterfaceToken(Stub.DESCRIPTOR);
                    data.writeString(content);
                    data.writeInt(type);
                    data.writeInt(width);
                    data.writeInt(height);
                    data.writeInt(showText ? 1 : 0);
                    data.writeStrongBinder(printerCallback != null ? printerCallback.asBinder() : null);
                    this.remote.transact(12, data, reply, 0);
                    reply.readException();
                } finally {
                    reply.recycle();
                    data.recycle();
                }
            }

            @Override
            public final void printQrCode(String content, int moduleSize, int errorLevel, PrinterCallback printerCallback) throws RemoteException {
                Parcel data = Parcel.obtain();
                Parcel reply = Parcel.obtain();
                try {
                    data.writeInterfaceToken(Stub.DESCRIPTOR);
                    data.writeString(content);
                    data.writeInt(moduleSize);
                    data.writeInt(errorLevel);
                    data.writeStrongBinder(printerCallback != null ? printerCallback.asBinder() : null);
                    this.remote.transact(13, data, reply, 0);
                    reply.readException();
                } finally {
                    reply.recycle();
                    data.recycle();
                }
            }

            @Override
            public final void printText(String text, PrinterCallback printerCallback) throws RemoteException {
                Parcel data = Parcel.obtain();
                Parcel reply = Parcel.obtain();
                try {
                    data.writeInterfaceToken(Stub.DESCRIPTOR);
                    data.writeString(text);
                    data.writeStrongBinder(printerCallback != null ? printerCallback.asBinder() : null);
                    this.remote.transact(7, data, reply, 0);
                    reply.readException();
                } finally {
                    reply.recycle();
                    data.recycle();
                }
            }

            @Override
            public final void printTextWithAttributes(String text, Map attributes, PrinterCallback printerCallback) throws RemoteException {
                Parcel data = Parcel.obtain();
                Parcel reply = Parcel.obtain();
                try {
                    data.writeInterfaceToken(Stub.DESCRIPTOR);
                    data.writeString(text);
                    data.writeMap(attributes);
                    data.writeStrongBinder(printerCallback != null ? printerCallback.asBinder() : null);
                    this.remote.transact(8, data, reply, 0);
                    reply.readException();
                } finally {
                    reply.recycle();
                    data.recycle();
                }
            }

            @Override
            public final void sendRawData(byte[] rawData, PrinterCallback printerCallback) throws RemoteException {
                Parcel data = Parcel.obtain();
                Parcel reply = Parcel.obtain();
                try {
                    data.writeInterfaceToken(Stub.DESCRIPTOR);
                    data.writeByteArray(rawData);
                    data.writeStrongBinder(printerCallback != null ? printerCallback.asBinder() : null);
                    this.remote.transact(15, data, reply, 0);
                    reply.readException();
                } finally {
                    reply.recycle();
                    data.recycle();
                }
            }

            @Override
            public final void printColumnsText(String[] columns, List attributes, PrinterCallback printerCallback) throws RemoteException {
                Parcel data = Parcel.obtain();
                Parcel reply = Parcel.obtain();
                try {
                    data.writeInterfaceToken(Stub.DESCRIPTOR);
                    data.writeStringArray(columns);
                    data.writeList(attributes);
                    data.writeStrongBinder(printerCallback != null ? printerCallback.asBinder() : null);
                    this.remote.transact(9, data, reply, 0);
                    reply.readException();
                } finally {
                    reply.recycle();
                    data.recycle();
                }
            }

            @Override
            public final IBinder asBinder() {
                return this.remote;
            }

            @Override
            public final void setDensity(int density, PrinterCallback printerCallback) throws RemoteException {
                Parcel data = Parcel.obtain();
                Parcel reply = Parcel.obtain();
                try {
                    data.writeInterfaceToken(Stub.DESCRIPTOR);
                    data.writeInt(density);
                    data.writeStrongBinder(printerCallback != null ? printerCallback.asBinder() : null);
                    this.remote.transact(14, data, reply, 0);
                    reply.readException();
                } finally {
                    reply.recycle();
                    data.recycle();
                }
            }

            @Override
            public final boolean isReady(PrinterCallback printerCallback) throws RemoteException {
                Parcel data = Parcel.obtain();
                Parcel reply = Parcel.obtain();
                try {
                    data.writeInterfaceToken(Stub.DESCRIPTOR);
                    data.writeStrongBinder(printerCallback != null ? printerCallback.asBinder() : null);
                    this.remote.transact(17, data, reply, 0);
                    reply.readException();
                    return reply.readInt() != 0;
                } finally {
                    reply.recycle();
                    data.recycle();
                }
            }

            @Override
            public final int getPrinterStatus(PrinterCallback printerCallback) throws RemoteException {
                Parcel data = Parcel.obtain();
                Parcel reply = Parcel.obtain();
                try {
                    data.writeInterfaceToken(Stub.DESCRIPTOR);
                    data.writeStrongBinder(printerCallback != null ? printerCallback.asBinder() : null);
                    this.remote.transact(16, data, reply, 0);
                    reply.readException();
                    return reply.readInt();
                } finally {
                    reply.recycle();
                    data.recycle();
                }
            }

            @Override
            public final void initService() throws RemoteException {
                Parcel data = Parcel.obtain();
                Parcel reply = Parcel.obtain();
                try {
                    data.writeInterfaceToken(Stub.DESCRIPTOR);
                    this.remote.transact(1, data, reply, 0);
                    reply.readException();
                } finally {
                    reply.recycle();
                    data.recycle();
                }
            }

            @Override
            public final String getVersion() throws RemoteException {
                Parcel data = Parcel.obtain();
                Parcel reply = Parcel.obtain();
                try {
                    data.writeInterfaceToken(Stub.DESCRIPTOR);
                    this.remote.transact(2, data, reply, 0);
                    reply.readException();
                    return reply.readString();
                } finally {
                    reply.recycle();
                    data.recycle();
                }
            }

            @Override
            public final void resetPrinter(PrinterCallback printerCallback) throws RemoteException {
                Parcel data = Parcel.obtain();
                Parcel reply = Parcel.obtain();
                try {
                    data.writeInterfaceToken(Stub.DESCRIPTOR);
                    data.writeStrongBinder(printerCallback != null ? printerCallback.asBinder() : null);
                    this.remote.transact(4, data, reply, 0);
                    reply.readException();
                } finally {
                    reply.recycle();
                    data.recycle();
                }
            }

            @Override
            public final String getFirmwareVersion() throws RemoteException {
                Parcel data = Parcel.obtain();
                Parcel reply = Parcel.obtain();
                try {
                    data.writeInterfaceToken(Stub.DESCRIPTOR);
                    this.remote.transact(3, data, reply, 0);
                    reply.readException();
                    return reply.readString();
                } finally {
                    reply.recycle();
                    data.recycle();
                }
            }
        }
    }

    /**
     * Each declaration below is one remote call. Proxy ties it to a numeric transaction code
     * rather than to its name, so the argument order written in Proxy is the part both sides must
     * keep in step.
     */
    void feedPaper(int lines, PrinterCallback printerCallback) throws RemoteException;

    void printBitmap(Bitmap bitmap, PrinterCallback printerCallback) throws RemoteException;

    void printBitmapWithAttributes(Bitmap bitmap, Map attributes, PrinterCallback printerCallback) throws RemoteException;

    void initPrinter(PrinterCallback printerCallback) throws RemoteException;

    void printBarCode(String content, int type, int width, int height, boolean showText, PrinterCallback printerCallback) throws RemoteException;

    void printQrCode(String content, int moduleSize, int errorLevel, PrinterCallback printerCallback) throws RemoteException;

    void printText(String text, PrinterCallback printerCallback) throws RemoteException;

    void printTextWithAttributes(String text, Map attributes, PrinterCallback printerCallback) throws RemoteException;

    void sendRawData(byte[] rawData, PrinterCallback printerCallback) throws RemoteException;

    void printColumnsText(String[] columns, List attributes, PrinterCallback printerCallback) throws RemoteException;

    void setDensity(int density, PrinterCallback printerCallback) throws RemoteException;

    /**
     * Through Proxy, this boolean is decoded from an int in the reply.
     */
    boolean isReady(PrinterCallback printerCallback) throws RemoteException;

    int getPrinterStatus(PrinterCallback printerCallback) throws RemoteException;

    /**
     * One of three calls here that take no callback, along with getVersion and getFirmwareVersion.
     */
    void initService() throws RemoteException;

    String getVersion() throws RemoteException;

    void resetPrinter(PrinterCallback printerCallback) throws RemoteException;

    /**
     * Through Proxy, this is transaction code 3, with the result read from the reply as a string.
     */
    String getFirmwareVersion() throws RemoteException;
}
