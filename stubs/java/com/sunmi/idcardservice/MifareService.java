/*
 * Imitates an AIDL binder for card activation, key authentication, block reads and halt.
 * Stub.onTransact maps codes 1 to 4 onto these methods and writes back the result and the arrays
 * they filled. Proxy packs calls the same way, and asInterface hands an in-process service back as
 * itself.
 */
package com.sunmi.idcardservice;

import android.os.Binder;
import android.os.IBinder;
import android.os.IInterface;
import android.os.Parcel;
import android.os.RemoteException;

/**
 * Stand-in for the Mifare part of the card-reader service of Sunmi K2 devices (a device service,
 * not available here). Results: 0 for success. Arrays passed in are filled with what the card gives.
 */
public interface MifareService extends IInterface {
    String DESCRIPTOR = "com.sunmi.idcardservice.MifareService";

    int activate(byte[] type, byte[] uid) throws RemoteException;

    int authenticate(int block, byte[] key) throws RemoteException;

    int readBlock(int block, byte[] data) throws RemoteException;

    void halt() throws RemoteException;

    abstract class Stub extends Binder implements MifareService {
        public Stub() {
            attachInterface(this, DESCRIPTOR);
        }

        @Override
        public IBinder asBinder() {
            return this;
        }

        public static MifareService asInterface(IBinder binder) {
            if (binder == null) return null;
            IInterface local = binder.queryLocalInterface(DESCRIPTOR);
            return local instanceof MifareService ? (MifareService) local : new Proxy(binder);
        }

        @Override
        protected boolean onTransact(int code, Parcel data, Parcel reply, int flags) throws RemoteException {
            if (code < 1 || code > 4) return super.onTransact(code, data, reply, flags);
            data.enforceInterface(DESCRIPTOR);
            if (code == 4) {
                halt();
                reply.writeNoException();
                return true;
            }
            int block = code == 1 ? 0 : data.readInt();
            byte[] first = data.createByteArray();
            byte[] second = code == 1 ? data.createByteArray() : null;
            int result = code == 1 ? activate(first, second) : code == 2 ? authenticate(block, first) : readBlock(block, first);
            reply.writeNoException();
            reply.writeInt(result);
            reply.writeByteArray(first);
            if (second != null) reply.writeByteArray(second);
            return true;
        }

        static class Proxy implements MifareService {
            private final IBinder remote;

            Proxy(IBinder remote) {
                this.remote = remote;
            }

            @Override
            public IBinder asBinder() {
                return remote;
            }

            private int call(int code, int block, byte[] first, byte[] second) throws RemoteException {
                Parcel data = Parcel.obtain();
                Parcel reply = Parcel.obtain();
                try {
                    data.writeInterfaceToken(DESCRIPTOR);
                    if (code != 1 && code != 4) data.writeInt(block);
                    if (first != null) data.writeByteArray(first);
                    if (second != null) data.writeByteArray(second);
                    remote.transact(code, data, reply, 0);
                    reply.readException();
                    if (code == 4) return 0;
                    int result = reply.readInt();
                    reply.readByteArray(first);
                    if (second != null) reply.readByteArray(second);
                    return result;
                } finally {
                    data.recycle();
                    reply.recycle();
                }
            }

            @Override
            public int activate(byte[] type, byte[] uid) throws RemoteException {
                return call(1, 0, type, uid);
            }

            @Override
            public int authenticate(int block, byte[] key) throws RemoteException {
                return call(2, block, key, null);
            }

            @Override
            public int readBlock(int block, byte[] data) throws RemoteException {
                return call(3, block, data, null);
            }

            @Override
            public void halt() throws RemoteException {
                call(4, 0, null, null);
            }
        }
    }
}
