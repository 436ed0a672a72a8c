/*
 * Links a NativeKms driver to its bound service: when the service connects with a non-null binder,
 * WposServiceStub converts the binder into the interface that is stored in the driver's session
 * field. A disconnect is only logged, and session is left as it is.
 */
package gedi;

import android.content.ComponentName;
import android.content.ServiceConnection;
import android.os.IBinder;

class WposServiceConnection implements ServiceConnection {
	final NativeKms wposDriver;
	
	WposServiceConnection (NativeKms wposDriver) {
		this.wposDriver=wposDriver;
	}
	
	@Override
	public void onServiceConnected(ComponentName component,
			IBinder binder) {		
		NativeKms.logger.debug("[onServiceConnected]");
		if (binder != null) {
			NativeKms.logger.debug("[onServiceConnected] binder=", binder.toString());
			this.wposDriver.session = WposServiceStub.instance
					.asInterface(binder);
		}
	}

	@Override
	public void onServiceDisconnected(ComponentName component) {
		NativeKms.logger.debug("[onServiceDisconnected]");		
	}
}
