/*
 * Imitates an AIDL binder whose only transactions, codes 1 and 2, start and stop a scan and carry
 * no arguments beyond the interface token; asInterface returns an in-process service itself and
 * wraps any other binder in Proxy.
 */
package scanner;

import android.os.Binder;
import android.os.IBinder;
import android.os.IInterface;
import android.os.Parcel;
import android.os.RemoteException;

/**
 * Stand-in for the scanner service interface of Sunmi devices (a device service, not available
 * here): starts and stops a scan; codes read are broadcast by the service.
 */
public interface ScanInterface extends IInterface {
    String DESCRIPTOR = "com.sunmi.scanner.IScanInterface";

    void start() throws RemoteException;

    void stop() throws RemoteException;

    abstract class Stub extends Binder implements ScanInterface {
        public Stub() {
            attachInterface(this, DESCRIPTOR);
        }

        @Override
        public IBinder asBinder() {
            return this;
        }

        public static ScanInterface asInterface(IBinder binder) {
            if (binder == null) return null;
            IInterface local = binder.queryLocalInterface(DESCRIPTOR);
            return local instanceof ScanInterface ? (ScanInterface) local : new Proxy(binder);
        }

        @Override
        protected boolean onTransact(int code, Parcel data, Parcel reply, int flags) throws RemoteException {
            if (code != 1 && code != 2) return super.onTransact(code, data, reply, flags);
            data.enforceInterface(DESCRIPTOR);
            if (code == 1) start();
            else stop();
            reply.writeNoException();
            return true;
        }

        static class Proxy implements ScanInterface {
            private final IBinder remote;

            Proxy(IBinder remote) {
                this.remote = remote;
            }

            @Override
            public IBinder asBinder() {
                return remote;
            }

            private void call(int code) throws RemoteException {
                Parcel data = Parcel.obtain();
                Parcel reply = Parcel.obtain();
                try {
                    data.writeInterfaceToken(DESCRIPTOR);
                    remote.transact(code, data, reply, 0);
                    reply.readException();
                } finally {
                    data.recycle();
                    reply.recycle();
                }
            }

            @Override
            public void start() throws RemoteException {
                call(1);
            }

            @Override
            public void stop() throws RemoteException {
                call(2);
            }
        }
    }
}
