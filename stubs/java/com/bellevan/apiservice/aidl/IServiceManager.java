package com.bellevan.apiservice.aidl;

import android.os.Binder;
import android.os.IBinder;
import android.os.IInterface;
import android.os.RemoteException;

/**
 * Stand-in for the binder interface of the bellevan POS service (package com.bellevan.apiservice,
 * action com.pos.aidl.remote.service) on the GPOS800 and other non-F100 devices: the client
 * registers, then asks for the binders of the device's parts.
 */
public interface IServiceManager extends IInterface {
    String DESCRIPTOR = "com.bellevan.apiservice.aidl.IServiceManager";

    void register(IBinder client, IBinder token) throws RemoteException;

    IBinder getSerialPort() throws RemoteException;

    IBinder getPrinter() throws RemoteException;

    /** The service's side. The stand-in service runs in the app's process, so its binder is the interface itself. */
    abstract class Stub extends Binder implements IServiceManager {
        public Stub() {
            attachInterface(this, DESCRIPTOR);
        }

        public static IServiceManager asInterface(IBinder binder) {
            return binder == null ? null : (IServiceManager) binder.queryLocalInterface(DESCRIPTOR);
        }

        @Override
        public IBinder asBinder() {
            return this;
        }
    }
}
