/*
 * Imitates an AIDL binder for the status lamps. Stub.onTransact maps codes 1 to 3 onto turnOffAll,
 * setLamp and setLampLoop, reading the ints before the LED name in the order Proxy.call writes
 * them.
 */
package com.sunmi.statuslampmanager;

import android.os.Binder;
import android.os.IBinder;
import android.os.IInterface;
import android.os.Parcel;
import android.os.RemoteException;

/**
 * Stand-in for the status-lamp service interface of Sunmi K2 devices (a device service, not
 * available here). onOff is 1 for on, 0 for off; times in milliseconds.
 */
public interface IStateLamp extends IInterface {
    String DESCRIPTOR = "com.sunmi.statuslampmanager.IStateLamp";

    void turnOffAll() throws RemoteException;

    void setLamp(int onOff, String ledName) throws RemoteException;

    void setLampLoop(int onOff, int onMs, int offMs, String ledName) throws RemoteException;

    abstract class Stub extends Binder implements IStateLamp {
        public Stub() {
            attachInterface(this, DESCRIPTOR);
        }

        @Override
        public IBinder asBinder() {
            return this;
        }

        @Override
        protected boolean onTransact(int code, Parcel data, Parcel reply, int flags) throws RemoteException {
            if (code < 1 || code > 3) return super.onTransact(code, data, reply, flags);
            data.enforceInterface(DESCRIPTOR);
            if (code == 1) turnOffAll();
            else if (code == 2) setLamp(data.readInt(), data.readString());
            else setLampLoop(data.readInt(), data.readInt(), data.readInt(), data.readString());
            reply.writeNoException();
            return true;
        }

        public static class Proxy implements IStateLamp {
            private final IBinder remote;

            public Proxy(IBinder remote) {
                this.remote = remote;
            }

            @Override
            public IBinder asBinder() {
                return remote;
            }

            private void call(int code, int[] numbers, String ledName) throws RemoteException {
                Parcel data = Parcel.obtain();
                Parcel reply = Parcel.obtain();
                try {
                    data.writeInterfaceToken(DESCRIPTOR);
                    for (int n : numbers) data.writeInt(n);
                    if (ledName != null) data.writeString(ledName);
                    remote.transact(code, data, reply, 0);
                    reply.readException();
                } finally {
                    data.recycle();
                    reply.recycle();
                }
            }

            @Override
            public void turnOffAll() throws RemoteException {
                call(1, new int[0], null);
            }

            @Override
            public void setLamp(int onOff, String ledName) throws RemoteException {
                call(2, new int[]{onOff}, ledName);
            }

            @Override
            public void setLampLoop(int onOff, int onMs, int offMs, String ledName) throws RemoteException {
                call(3, new int[]{onOff, onMs, offMs}, ledName);
            }
        }
    }
}
