package com.bellevan.apiservice.aidl.serialport;

import android.os.Binder;
import android.os.IBinder;
import android.os.IInterface;
import android.os.RemoteException;

import com.bellevan.apiservice.aidl.data.BytesValue;

/**
 * Stand-in for the binder interface of the bellevan POS service's serial port. Returns are status
 * codes, 0 for success; read and write return the byte count, or below 0 on error (-1000: the port
 * is not usable).
 */
public interface ISerialPort extends IInterface {
    String DESCRIPTOR = "com.bellevan.apiservice.aidl.serialport.ISerialPort";

    int init(int bps, int parity, int dataBits) throws RemoteException;

    int open() throws RemoteException;

    int openEx(String path, int bps, int parity, int dataBits) throws RemoteException;

    int close() throws RemoteException;

    int read(BytesValue dataOut, int timeoutMs) throws RemoteException;

    int write(byte[] data, int len) throws RemoteException;

    /** The service's side, in the app's process. */
    abstract class Stub extends Binder implements ISerialPort {
        public Stub() {
            attachInterface(this, DESCRIPTOR);
        }

        public static ISerialPort asInterface(IBinder binder) {
            return binder == null ? null : (ISerialPort) binder.queryLocalInterface(DESCRIPTOR);
        }

        @Override
        public IBinder asBinder() {
            return this;
        }
    }
}
