package gedi;

import android.os.IBinder;

/**
 * Stand-in for the "wpos" service's interface helper: hands the service's binder over as IWpos.
 * The stand-in service runs in the app's process, so its binder is the interface itself.
 */
public class WposServiceStub {
    public static WposServiceStub instance = new WposServiceStub();

    public IWpos asInterface(IBinder binder) {
        return (IWpos) binder.queryLocalInterface(IWpos.DESCRIPTOR);
    }
}
