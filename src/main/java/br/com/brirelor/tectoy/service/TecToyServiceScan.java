package br.com.brirelor.tectoy.service;

import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.ServiceConnection;
import android.os.IBinder;
import android.os.RemoteException;
import android.util.Log;

import br.com.brirelor.tectoy.Dispositivo;
import br.com.brirelor.tectoy.TecToyException;
import br.com.brirelor.tectoy.TecToyScannerCallback;

import scanner.ScanInterface;

/**
 * Binds to the scanner service to start and stop scans, and receives the scanned codes through a
 * broadcast.
 */
class TecToyServiceScan {

    private static final String DATA = "data";
    private static final String ACTION_DATA_CODE_RECEIVED = "com.sunmi.scanner.ACTION_DATA_CODE_RECEIVED";
    private ScanInterface scanInterface;
    TecToyScannerCallback scanCallback;
    private Context ctx;

    /**
     * Binding and receiver registration happen at construction. scanInterface stays null until
     * onServiceConnected runs asynchronously.
     */
    public TecToyServiceScan(Context ctx) {
        this.ctx = ctx;

        this.bindService();

        this.registerReceiver();
    }

    /**
     * Obtem a instancia do gerenciador
     */
    private ServiceConnection connService = new ServiceConnection() {
        @Override
        public void onServiceConnected(ComponentName name, IBinder service) {
            scanInterface = ScanInterface.Stub.asInterface(service);
        }

        @Override
        public void onServiceDisconnected(ComponentName name) {
            scanInterface = null;
        }
    };

    /**
     * Conecta com o serviço do scanner
     */
    private void bindService() {
        Intent intent = new Intent();
        intent.setPackage("com.sunmi.scanner");
        intent.setAction("com.sunmi.scanner.IScanInterface");
        // The service is started before binding, in addition to BIND_AUTO_CREATE.
        this.ctx.startService(intent);
        this.ctx.bindService(intent, this.connService, Context.BIND_AUTO_CREATE);
    }

    private void registerReceiver() {
        // Registra para receber o broadcast do Scanner
        IntentFilter intentFilter = new IntentFilter();
        intentFilter.addAction(ACTION_DATA_CODE_RECEIVED);
        this.ctx.registerReceiver(receiver, intentFilter);
    }

    private BroadcastReceiver receiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            // Captura a informação de leitura no callback do broadcast
            String data = intent.getStringExtra(DATA);
            // Broadcasts with a null or empty code are ignored.
            if (data != null && !data.isEmpty() && scanCallback != null) {
                // scanCallback is set only by iniciarScan, while this receiver is active from the
                // constructor on, so a code read before it is ignored.
                scanCallback.retornarCodigo(data);
                try {
                    if (scanInterface != null) {
                        // The scan stops after the first non-empty code, so each iniciarScan
                        // delivers one code.
                        scanInterface.stop();
                    }
                } catch (RemoteException e) {
                    e.printStackTrace();
                }
            }
        }
    };

    private void setScanCallback(TecToyScannerCallback callback) {
        this.scanCallback = callback;
    }

    public void iniciarScan(final TecToyScannerCallback callback, Dispositivo dispositivo) {
        try {
            setScanCallback(callback);

            // On K2 and K2_MINI only the callback is stored and no scan is started, but codes
            // still arrive through the broadcast.
            if (dispositivo == Dispositivo.K2 || dispositivo == Dispositivo.K2_MINI) {
                //nothing
            } else {
                // A RemoteException, or a call made before the service connects, becomes
                // TecToyException -531.
                if (scanInterface == null) throw new TecToyException(-531, "Erro ao iniciar scanner");
                scanInterface.start();
            }
        } catch (RemoteException e) {
            Log.e("TECTOY", e.getMessage());
            throw new TecToyException(-531, "Erro ao iniciar scanner");
        }
    }

    public void pararScan() {
        try {
            // A RemoteException here becomes TecToyException -532. Before the service connects
            // there is no scan to stop.
            if (scanInterface != null) scanInterface.stop();
        } catch (RemoteException e) {
            Log.e("TECTOY", e.getMessage());
            throw new TecToyException(-532, "Erro ao parar");
        }
    }

}
