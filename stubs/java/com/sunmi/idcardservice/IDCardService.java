/*
 * Proxy sends transaction 1 with the interface token, and Stub.onTransact answers with the Mifare
 * binder. An AIDL-generated Stub would have asInterface, but this one has none, so a client wraps
 * the binder in Proxy itself.
 */
package com.sunmi.idcardservice;

import android.os.Binder;
import android.os.IBinder;
import android.os.IInterface;
import android.os.Parcel;
import android.os.RemoteException;

/**
 * Stand-in for the card-reader service interface of Sunmi K2 devices (a device service, not
 * available here).
 */
public interface IDCardService extends IInterface {
    String DESCRIPTOR = "com.sunmi.idcardservice.IDCardServiceAidl";

    MifareService getMifareService() throws RemoteException;

    abstract class Stub extends Binder implements IDCardService {
        public Stub() {
            attachInterface(this, DESCRIPTOR);
        }

        @Override
        public IBinder asBinder() {
            return this;
        }

        @Override
        protected boolean onTransact(int code, Parcel data, Parcel reply, int flags) throws RemoteException {
            if (code != 1) return super.onTransact(code, data, reply, flags);
            data.enforceInterface(DESCRIPTOR);
            MifareService mifare = getMifareService();
            reply.writeNoException();
            reply.writeStrongBinder(mifare == null ? null : mifare.asBinder());
            return true;
        }

        public static class Proxy implements IDCardService {
            private final IBinder remote;

            public Proxy(IBinder remote) {
                this.remote = remote;
            }

            @Override
            public IBinder asBinder() {
                return remote;
            }

            @Override
            public MifareService getMifareService() throws RemoteException {
                Parcel data = Parcel.obtain();
                Parcel reply = Parcel.obtain();
                try {
                    data.writeInterfaceToken(DESCRIPTOR);
                    remote.transact(1, data, reply, 0);
                    reply.readException();
                    return MifareService.Stub.asInterface(reply.readStrongBinder());
                } finally {
                    data.recycle();
                    reply.recycle();
                }
            }
        }
    }
}
