/*
 * Wraps printer and device access on the POS terminal. The constructor creates the printer and
 * binds to the POS service asynchronously. Only a successful bind sets device, so it stays null
 * until then or if binding fails. IniciarImpressao then prepares the printer for each print job
 * and gives it a fresh Bundle.
 */
package br.com.garvelor.smartpos.util;

import android.content.Context;
import android.os.Bundle;
import android.util.Log;

import com.bellevan.library.smartpos.device.Device;
import com.bellevan.library.smartpos.servicemanager.OnServiceConnectCallback;
import com.bellevan.library.smartpos.servicemanager.ServiceManager;

public class AlvoniaService {
    private FTPrntr mPrinter;
    private Bundle bundle;
    private Device device;
    private Context context;

    public AlvoniaService(Context context) {
        this.context = context;
        mPrinter = new FTPrntr(context);
        // Binding completes later through the callback, so the constructor returns before the
        // printer instance and device are ready.
        ServiceManager.bindPosServer(context, new OnServiceConnectCallback() {
            @Override
            public void onSuccess() {
                mPrinter.getInstance(context);
                device = Device.getInstance(context);
            }

            @Override
            public void onFail(int errorCode) {
                // Failure is only logged; device stays null.
                Log.e("binding","onFail");
            }
        });
    }

    /**
     * Call before each print job: the printer is reacquired, opened, switched to caching and given
     * its gray setting, in that order. getBundle returns null until the first call and a new empty
     * Bundle after each one.
     */
    public void IniciarImpressao(){
        mPrinter.getInstance(context);
        mPrinter.open();
        mPrinter.startCaching();
        mPrinter.setGray(3);
        bundle = new Bundle();
    }

    public FTPrntr getmPrinter() {
        return mPrinter;
    }

    public Bundle getBundle() {
        return bundle;
    }
}
