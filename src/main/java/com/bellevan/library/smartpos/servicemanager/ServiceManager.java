/*
 * Keeps process-wide static state for one binding to a remote POS service and hands its AIDL
 * interface to the other SDK classes. The device model, detected once from system properties,
 * decides whether a connection is wrapped as IServiceManagerF100 or IServiceManager. Getters start
 * bindPosServer when no interface is set and return whatever is set at that moment, which is null
 * until onServiceConnected runs. onServiceConnected fills the static field, registers a fresh
 * Binder with the service, then notifies an optional callback and sends a success or fail
 * broadcast. Disconnection or unbindPosServer clears the interfaces, so the next getter call binds
 * again.
 */
package com.bellevan.library.smartpos.servicemanager;

import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.ServiceConnection;
import android.os.Binder;
import android.os.Build;
import android.os.IBinder;
import android.text.TextUtils;
import android.util.Log;

import com.bellevan.apiservice.aidl.IServiceManager;
import com.bellevan.apiservice.aidl.IServiceManagerF100;
import com.bellevan.library.smartpos.emv.Emv;
import com.bellevan.library.smartpos.util.LogUtil;
import com.bellevan.library.smartpos.util.SpUtil;

import java.lang.reflect.Method;

/**
 * Static holder for the binding to the com.bellevan.apiservice service. Binding is asynchronous, so a
 * getter call that starts the bind returns null. Only a later call after onServiceConnected sees
 * the interface.
 */
public class ServiceManager {
    /**
     * Cached model, computed lazily by getDeviceModel. DEVICE_MODE_UNKOWN means not yet detected.
     */
    private static int mDeviceModel = ServiceManager.DEVICE_MODE_UNKOWN;
    public final static int DEVICE_MODE_F200 = 0; 
    public final static int DEVICE_MODE_F100 = 1; 
    public final static int DEVICE_MODE_F600_300 = 2;
    public final static int DEVICE_MODE_UNKOWN = -1;
    private static IServiceManager iServiceManager = null;
    private static IServiceManagerF100 iServiceManagerF100 = null;
    /**
     * Last context passed to any getter, bind method or constructor. It is used for broadcasts and
     * for unbinding.
     */
    private static Context aCtx;
    /**
     * Set as soon as bindService is requested, whether or not the connection has arrived.
     * unbindPosServer uses it to avoid unbinding twice.
     */
    private static boolean mIsBound = false;
    private static OnServiceConnectCallback mOnServiceConnectCallback;

    private static ServiceConnection serviceConnection = new ServiceConnection() {
        @Override
        public void onServiceConnected(ComponentName name, IBinder service) {
            try {
                if (ServiceManager.getDeviceModel() == DEVICE_MODE_F100) {
                    iServiceManagerF100 = IServiceManagerF100.Stub.asInterface(service);
                    if (iServiceManagerF100 == null) {
                        // The fail path reports -536674303 to the callback and sends the fail
                        // broadcast. The interface field stays null, so getters keep rebinding.
                        if(mOnServiceConnectCallback!=null)
                            mOnServiceConnectCallback.onFail(-536674303);
                        Intent intentFail = new Intent();
                        intentFail.setAction("com.bellevan.library.smartpos.binding.fail");
                        aCtx.sendBroadcast(intentFail);
                    } else {
                        Binder binder = new Binder();
                        // Registration happens before success is announced. If it throws, the
                        // catch below skips the callback and broadcast, although the interface
                        // field is already set.
                        iServiceManagerF100.register(null, binder);
                        
                        if(mOnServiceConnectCallback!=null)
                            mOnServiceConnectCallback.onSuccess();
                        Intent intent = new Intent();
                        intent.setAction("com.bellevan.library.smartpos.binding.success");
                        aCtx.sendBroadcast(intent);
                    }
                } else {
                    iServiceManager = IServiceManager.Stub.asInterface(service);
                    if (iServiceManager == null) {
                        if(mOnServiceConnectCallback!=null)
                            mOnServiceConnectCallback.onFail(-536674303);
                        Intent intentFail = new Intent();
                        intentFail.setAction("com.bellevan.library.smartpos.binding.fail");
                        aCtx.sendBroadcast(intentFail);
                    } else {
                        Binder binder = new Binder();
                        iServiceManager.register(null, binder);
                        // The EMV debug flag is read with switchDebug(-1) and saved only when a
                        // connect callback was registered. A bind made through a plain getter
                        // skips it.
                        if(mOnServiceConnectCallback!=null){
                            if(aCtx!=null){
                                Emv emv = Emv.getInstance(aCtx);
                                if(emv!=null)
                                {
                                    int logFlag = emv.switchDebug(-1);
                                    SpUtil.setLogFlagInt(aCtx,logFlag);
                                }
                            }
                            mOnServiceConnectCallback.onSuccess();
                        }
                        Intent intent = new Intent();
                        intent.setAction("com.bellevan.library.smartpos.binding.success");
                        aCtx.sendBroadcast(intent);
                    }
                }
                LogUtil.e("FTSDK","posserver is connected!!!!!!!!!!!!!!");

            } catch (Exception e) {
                e.printStackTrace();
            }
        }

        @Override
        public void onServiceDisconnected(ComponentName name) {
            // The callback is dropped but mIsBound stays true, so unbindPosServer still unbinds,
            // and the next getter call issues a new bind.
            iServiceManager = null;
            iServiceManagerF100 = null;
            mOnServiceConnectCallback = null;
            LogUtil.e("FTSDK","posserver is Disconnected!!!!!!!!!!!!!!");
        }
    };

    /**
     * Detection order: ro.hardware equal to "mt6761" means F100. Otherwise the product model
     * "F100", or Build.MODEL "full_k61v1_32_bsp_1g", means F100. "F300" or "F600" means F600_300,
     * and anything else, including an unreadable model, defaults to F200. The result is cached for
     * the life of the process.
     */
    public static int getDeviceModel() {
        if (mDeviceModel == ServiceManager.DEVICE_MODE_UNKOWN) {
            String model = getSystemProperty("ro.hardware", "");
            if ("mt6761".equals(model)) {
                mDeviceModel = ServiceManager.DEVICE_MODE_F100;   
                return mDeviceModel;
            }
            String deviceModel = getSystemModel();
            if (deviceModel.equals("F100") || Build.MODEL.equals("full_k61v1_32_bsp_1g")) {
                mDeviceModel = ServiceManager.DEVICE_MODE_F100;
            } else if (deviceModel.equals("F300") || deviceModel.equals("F600")) {
                mDeviceModel = ServiceManager.DEVICE_MODE_F600_300;
            } else {
                mDeviceModel = ServiceManager.DEVICE_MODE_F200;
            }
        }
        return mDeviceModel;
    }

    /**
     * Reads the hidden SystemProperties.get through reflection. It prefers ro.ft.product.model,
     * then ro.product.model, and falls back to Build.MODEL when both are empty or reflection
     * fails.
     */
    public static String getSystemModel () {
        try {
            Class<?> c = Class.forName("android.os.SystemProperties");
            Method get = c.getDeclaredMethod("get", String.class);
            String value = (String) (get.invoke(c, "ro.ft.product.model"));
            if (!TextUtils.isEmpty(value)) {
                return value;
            }
            value = (String) (get.invoke(c, "ro.product.model"));
            if (!TextUtils.isEmpty(value)) {
                return value;
            }
        } catch (Exception e) {
            Log.e("SDK", "getSystemProperty: Unable to read system properties");
        }
        return Build.MODEL;
    }

    /**
     * Empty property values are treated like missing ones and yield defaultValue.
     */
    private static String getSystemProperty(String name, String defaultValue) {
        try {
            Class<?> c = Class.forName("android.os.SystemProperties");
            Method get = c.getDeclaredMethod("get", String.class);
            String value = (String) (get.invoke(c, name));
            if (!TextUtils.isEmpty(value)) {
                return value;
            }
        } catch (Exception e) {
            LogUtil.e("SDK", "getSystemProperty: Unable to read system properties");
        }
        return defaultValue;
    }

    /**
     * Each call while the interface is null issues another bindService and returns null, because
     * binding completes later on the main thread. The context argument replaces aCtx on every
     * call.
     */
    public static IServiceManager getServiceManager(Context context) {
        synchronized (ServiceManager.class) {
            aCtx = context;
            if (iServiceManager == null) {
                bindPosServer(aCtx);
            }
            return iServiceManager;
        }
    }

    public static IServiceManagerF100 getServiceManagerF100(Context context) {
        synchronized (ServiceManager.class) {
            aCtx = context;
            if (iServiceManagerF100 == null) {
                bindPosServer(aCtx);
            }
            return iServiceManagerF100;
        }
    }

    /**
     * True only when the interface matching the detected model is already connected. A false
     * result has already started a bind.
     */
    public static boolean checkServiceManager(Context context) {
        boolean bIsServiceManager;
        if (getDeviceModel() == ServiceManager.DEVICE_MODE_F100) {
            IServiceManagerF100 iServiceManager = getServiceManagerF100(context);
            if (iServiceManager == null)
                bIsServiceManager = false;
            else
                bIsServiceManager = true;
        } else {
            IServiceManager iServiceManager = getServiceManager(context);
            if (iServiceManager == null)
                bIsServiceManager = false;
            else
                bIsServiceManager = true;
        }
        return bIsServiceManager;
    }

    /**
     * Only stores the context in the shared static field. All behaviour lives in the static
     * methods.
     */
    public ServiceManager(Context ctx) {
        aCtx = ctx;
    }

    public static void bindPosServer(Context context) {
        Intent i = new Intent();
        i.setAction("com.pos.aidl.remote.service");
        i.setPackage("com.bellevan.apiservice");
        aCtx = context;
        // The application context is used so the binding is not tied to the lifetime of an
        // activity context passed in.
        aCtx.getApplicationContext().bindService(i, serviceConnection, Context.BIND_AUTO_CREATE);
        mIsBound = true;
    }
    
    public static void bindPosServer(Context context,OnServiceConnectCallback onServiceConnectCallback) {
        // When the matching interface is already connected, onSuccess is called right away, before
        // the bind request below is made again.
        mOnServiceConnectCallback = onServiceConnectCallback;
        if (getDeviceModel() == DEVICE_MODE_F100) {
            if(iServiceManagerF100!=null && mOnServiceConnectCallback != null)
                mOnServiceConnectCallback.onSuccess();
        }
        else{
            if(iServiceManager!=null && mOnServiceConnectCallback != null)
                mOnServiceConnectCallback.onSuccess();
        }
        Intent i = new Intent();
        i.setAction("com.pos.aidl.remote.service");
        i.setPackage("com.bellevan.apiservice");
        aCtx = context;
        aCtx.getApplicationContext().bindService(i, serviceConnection, Context.BIND_AUTO_CREATE);
        mIsBound = true;
    }

    /**
     * Does nothing unless a bind was made since the last unbind. State is cleared here directly
     * rather than through onServiceDisconnected.
     */
    public static void unbindPosServer() {
        if (aCtx == null || !mIsBound) {
            return;
        }
        // The flag and state are cleared before unbindService, so a second call returns at the
        // check above.
        mIsBound = false;
        iServiceManager = null;
        iServiceManagerF100 = null;
        mOnServiceConnectCallback = null;
        aCtx.getApplicationContext().unbindService(serviceConnection);
    }
}
