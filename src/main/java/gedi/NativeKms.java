package gedi;

import android.content.Context;
import android.content.Intent;
import android.os.RemoteException;

import br.com.alvonia.Logger;

/**
 * Driver of the terminal's "wpos" service. It binds to the service when built; WposServiceConnection
 * then sets the session that the card reader and printer calls go through. Until then each call
 * fails with a RemoteException.
 */
public class NativeKms {
	static final Logger logger = Logger.getLogger(NativeKms.class.getName());

	volatile IWpos session;

	public NativeKms(Context context) {
		Intent intent = new Intent("com.wpos.service").setPackage("com.wpos");
		context.getApplicationContext().bindService(intent, new WposServiceConnection(this), Context.BIND_AUTO_CREATE);
	}

	/** Blocks until the service is connected, or the thread is interrupted. */
	public void awaitSession() {
		try {
			while (session == null) {
				Thread.sleep(50);
			}
		} catch (InterruptedException e) {
			Thread.currentThread().interrupt();
		}
	}

	private IWpos wpos() throws RemoteException {
		IWpos wpos = session;
		if (wpos == null) {
			throw new RemoteException("wpos service not connected");
		}
		return wpos;
	}

	int execute(int cardType, int operation) throws RemoteException {
		return wpos().execute(cardType, operation);
	}

	int execute(int unused, int flags, int timeout, byte[] buf, int[] len, String tag) throws RemoteException {
		return wpos().execute(unused, flags, timeout, buf, len, tag);
	}

	int transceive(int slotCode, byte[] apdu, int apduLen, byte[] resp, int[] respLen) throws RemoteException {
		return wpos().transceive(slotCode, apdu, apduLen, resp, respLen);
	}

	int iccDetect() throws RemoteException {
		return wpos().iccDetect();
	}

	public int printerStatus() throws RemoteException {
		return wpos().printerStatus();
	}

	public int printString(String text, int align, int size, int style, int offset, int lineSpace) throws RemoteException {
		return wpos().printString(text, align, size, style, offset, lineSpace);
	}

	public int printerOutput() throws RemoteException {
		return wpos().printerOutput();
	}
}
