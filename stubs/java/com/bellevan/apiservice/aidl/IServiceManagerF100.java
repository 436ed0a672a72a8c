package com.bellevan.apiservice.aidl;

import android.os.Binder;
import android.os.IBinder;
import android.os.IInterface;
import android.os.RemoteException;

/** Stand-in for the binder interface of the bellevan POS service on F100 devices. */
public interface IServiceManagerF100 extends IInterface {
    String DESCRIPTOR = "com.bellevan.apiservice.aidl.IServiceManagerF100";

    void register(IBinder client, IBinder token) throws RemoteException;

    /** The service's side, in the app's process. */
    abstract class Stub extends Binder implements IServiceManagerF100 {
        public Stub() {
            attachInterface(this, DESCRIPTOR);
        }

        public static IServiceManagerF100 asInterface(IBinder binder) {
            return binder == null ? null : (IServiceManagerF100) binder.queryLocalInterface(DESCRIPTOR);
        }

        @Override
        public IBinder asBinder() {
            return this;
        }
    }
}
