package com.gardera.alvonia.sat.satger;

import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.hardware.usb.UsbDevice;
import android.hardware.usb.UsbDeviceConnection;
import android.hardware.usb.UsbManager;
import android.os.Handler;
import android.util.Log;
import android.util.Pair;

import device.control.AbstractPort;
import device.control.Driver;
import device.control.Port;

import java.io.IOException;
import java.lang.reflect.Constructor;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

/**
 * Finds the first attached SAT port among supported USB devices, gets permission for it if needed
 * and opens it. Other classes reach the result only through getSatConnection() and getSatPort().
 */
public class SatGerConnectionManager {

    private String TAG = "SatConnectionManager";
    /**
     * Static, so the constructor of every instance overwrites it and all instances share the last
     * context passed in.
     */
    private static Context context;

    private static final String ACTION_USB_PERMISSION = "com.android.example.USB_PERMISSION";
    private PendingIntent mPermissionIntent;

    private UsbManager mUsbManager;

    private UsbDeviceConnection mSATconnection;
    private AbstractPort mSATport;

    /**
     * Static, so setListener() on any instance replaces the listener for all of them. connect()
     * calls it without a null check, so it must be set before connect() runs.
     */
    private static Listener mListener;

    private Logger logger;


    public class ConnectionFailedException extends Exception {
        public ConnectionFailedException(String message) {
            super(message);
        }
    }

    /**
     * Interface to enable listening SAT activity between outside classes
     */
    public interface Listener {
        void startIoManager();
    }


    /**
     * Broadcast receiver for USB device permission results and attach/detach events
     */
    protected final BroadcastReceiver usbManagerBroadcastReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {

            // Every branch ends in the catch below, including a ConnectionFailedException or
            // RuntimeException thrown by connect() or checkForDevices(). A failure here is only
            // logged and never reaches the caller.
            try {

                UsbDevice device;
                String action = intent.getAction();

                Log.d(TAG, "INTENT ACTION: " + action);
                Logger.addRecordToLog(TAG + ": [DEBUG] INTENT ACTION: " + action);

                if (ACTION_USB_PERMISSION.equals(action)) {
                    Log.d(TAG, "onUsbPermission");
                    Logger.addRecordToLog(TAG + ": [DEBUG] onUsbPermission");
                    // This locks the anonymous receiver object, not the manager, so methods called
                    // directly on the manager take no part in this lock.
                    synchronized (this) {
                        device = intent.getParcelableExtra(UsbManager.EXTRA_DEVICE);

                        if (intent.getBooleanExtra(UsbManager.EXTRA_PERMISSION_GRANTED, false)) {
                            if (device != null) {
                                //call method to connect to SAT
                                Log.d(TAG, "permission granted for device " + device);
                                Logger.addRecordToLog(TAG + ": [DEBUG] permission granted for device " + device);
                                if (isAlvoniaSAT(device)) {
                                    Log.d(TAG, "permission granted for SAT -> connecting");
                                    Logger.addRecordToLog(TAG + ": [DEBUG] permission granted for SAT -> connecting");
                                    // mSATport was already set by checkForDevices() before it
                                    // asked for permission, and connect() reads the port from
                                    // there.
                                    connect();
                                }
                            }
                        } else {
                            Log.d(TAG, "permission denied for device " + device);
                            Logger.addRecordToLog(TAG + ": [DEBUG] permission denied for device " + device);
                        }
                    }
                }

                if (UsbManager.ACTION_USB_DEVICE_ATTACHED.equals(action)) {
                    Log.d(TAG, "onDeviceConnected");
                    Logger.addRecordToLog(TAG + ": [DEBUG] onDeviceConnected");
                    synchronized (this) {
                        // A new attach rescans all devices while no SAT is connected, so the SAT
                        // is found again and connected, or permission is asked again.
                        if (mSATconnection == null) {
                            checkForDevices();
                        }
                    }
                }

                if (UsbManager.ACTION_USB_DEVICE_DETACHED.equals(action)) {
                    Log.d(TAG, "onDeviceDisconnected");
                    Logger.addRecordToLog(TAG + ": [DEBUG] onDeviceDisconnected");
                    synchronized (this) {
                        device = intent.getParcelableExtra(UsbManager.EXTRA_DEVICE);

                        // The null check comes first because isAlvoniaSAT() reads the device's ids.
                        // After this both getters return null, and every SatGerLib command throws
                        // ConnectionFailedException until the next attach.
                        if (device != null && isAlvoniaSAT(device)) {
                            Log.d(TAG, "SAT disconnected");
                            Logger.addRecordToLog(TAG + ": [DEBUG] SAT disconnected");
                            mSATport = null;
                            mSATconnection = null;
                        }
                    }
                }

            } catch (Exception e) {
                Log.i(TAG, "Exception: " + e);
                Logger.addRecordToLog(TAG + ": [INFO] Exception: " + e);
            }

        }
    };


    /**
     * Checks the current list of recognized and connected devices for any SAT devices
     */
    public void checkForDevices() {

        //get all current connected devices
        UsbManager manager = mUsbManager;
        List<Port> deviceList = new ArrayList<>();

        // Build table of supported devices (vid,pid) -> (class)
        Map<Pair<Integer, Integer>, Class<? extends Driver>> supportedDevices = new LinkedHashMap<>();
        // The supported id table is read through reflection as a static method, which is why
        // invoke() gets null as its target. Every reflection failure becomes a RuntimeException.
        // Inside the receiver that is caught; in the delayed first scan it is not.
        try {
            Method getSupportedDevices = SatGerDriver.class.getMethod("getSupportedDevices");
            Map<Integer, int[]> map = (Map<Integer, int[]>) getSupportedDevices.invoke(null);
            for (Map.Entry<Integer, int[]> entry : map.entrySet()) {
                int vendorId = entry.getKey();
                for (int productId : entry.getValue()) {
                    // Each vendor id expands to one key per product id. For example, an entry v ->
                    // [p1, p2] gives the keys (v,p1) and (v,p2), both mapped to SatGerDriver.
                    supportedDevices.put(Pair.create(vendorId, productId), SatGerDriver.class);
                }
            }
        } catch (SecurityException e) {
            throw new RuntimeException(e);
        } catch (NoSuchMethodException e) {
            throw new RuntimeException(e);
        } catch (IllegalArgumentException e) {
            throw new RuntimeException(e);
        } catch (IllegalAccessException e) {
            throw new RuntimeException(e);
        } catch (InvocationTargetException e) {
            throw new RuntimeException(e);
        }

        // Searching all devices for matching ones
        HashMap<String, UsbDevice> usbDeviceList = manager.getDeviceList();
        List<Driver> result = new ArrayList<Driver>();
        for (UsbDevice usbDevice : usbDeviceList.values()) {
            int vid = usbDevice.getVendorId();
            int pid = usbDevice.getProductId();
            // android.util.Pair compares by content, so a freshly created pair finds the key
            // stored above.
            if (supportedDevices.containsKey(Pair.create(vid, pid))) {
                Class<? extends Driver> deviceClass = supportedDevices.get(Pair.create(vid, pid));
                Driver currentDriver = null;
                try {
                    // The mapped class must have a public constructor that takes a UsbDevice, or
                    // the scan aborts with a RuntimeException.
                    Constructor<? extends Driver> constructor = deviceClass.getConstructor(UsbDevice.class);
                    currentDriver = constructor.newInstance(usbDevice);
                } catch (NoSuchMethodException e) {
                    throw new RuntimeException(e);
                } catch (IllegalArgumentException e) {
                    throw new RuntimeException(e);
                } catch (InstantiationException e) {
                    throw new RuntimeException(e);
                } catch (IllegalAccessException e) {
                    throw new RuntimeException(e);
                } catch (InvocationTargetException e) {
                    throw new RuntimeException(e);
                }
                if (currentDriver != null) {
                    result.add(currentDriver);
                }
            }
        }

        for(Driver driver : result) {
                deviceList.addAll(driver.getPorts());
        }

        //search devices for a SAT
        for (Port port : deviceList) {
            // Ports of devices that are supported but are not a SAT are skipped. Only the first
            // SAT port found is used.
            UsbDevice device = port.getDriver().getDevice();
            if (isAlvoniaSAT(device)) {
                //update driver
                mSATport = (AbstractPort) port;

                //request permission for device if necessary
                if (!mUsbManager.hasPermission(device)) {
                    // Without permission the scan stops here with the port set and the connection
                    // null. The ACTION_USB_PERMISSION broadcast finishes the connection later.
                    mSATconnection = null;
                    mUsbManager.requestPermission(device, mPermissionIntent);
                    Log.d(TAG, "Asked for permission to use USB device.");
                    Logger.addRecordToLog(TAG + ": [DEBUG] Asked for permission to use USB device.");
                    return;
                }

                //connect to device
                try {
                    connect();
                } catch (ConnectionFailedException e) {
                    Log.i(TAG, "Failed to connect.");
                    Logger.addRecordToLog(TAG + ": [INFO] Failed to connect.");
                    // Breaking instead of returning falls through to the reset below, so a failed
                    // connect leaves both fields null.
                    break;
                }

                //only one SAT device needs to be found
                return;
            }
        }

        //set driver to null if SAT is not found
        mSATport = null;
        // Reached when no SAT port exists or connecting failed. Callers then see a null
        // connection.
        mSATconnection = null;

    }


    /**
     * The constructor registers the receivers and schedules the first scan. It does not connect
     * synchronously.
     */
    public SatGerConnectionManager(Context context) {
        this.context = context;

        // Find the SAT and connect to it
        mUsbManager = (UsbManager) context.getSystemService(Context.USB_SERVICE);

        //Set up SAT device connection broadcast receivers
        this.context.registerReceiver(usbManagerBroadcastReceiver, new IntentFilter(UsbManager.ACTION_USB_DEVICE_ATTACHED));
        // One receiver is registered under three filters, and onReceive() tells them apart by the
        // intent action.
        this.context.registerReceiver(usbManagerBroadcastReceiver, new IntentFilter(UsbManager.ACTION_USB_DEVICE_DETACHED));
        this.context.registerReceiver(usbManagerBroadcastReceiver, new IntentFilter(ACTION_USB_PERMISSION));
        // The system sends this broadcast when the user answers the permission request, which
        // leads to the ACTION_USB_PERMISSION branch above.
        mPermissionIntent = PendingIntent.getBroadcast(this.context, 0, new Intent(ACTION_USB_PERMISSION), 0);

        // A Handler created with no arguments needs a Looper on the constructing thread. The delay
        // lets the caller finish construction and call setListener() before connect() reaches the
        // listener.
        final Handler handler = new Handler();
        handler.postDelayed(new Runnable() {
            @Override
            public void run() {
                checkForDevices();
            }
        }, 10);

    }


    /**
     * Connect to the SAT
     *
     * @throws ConnectionFailedException In case the connection fails
     */
    private void connect() throws ConnectionFailedException {

        //get connection to device
        UsbManager manager = mUsbManager;
        // Requires mSATport to be set, which checkForDevices() does before any path reaches
        // connect().
        UsbDevice device = mSATport.getDriver().getDevice();
        // openDevice() returns null when the device cannot be opened, for example when permission
        // is missing.
        mSATconnection = manager.openDevice(device);

        //if null connection is invalid
        if (mSATconnection == null) {
            throw new ConnectionFailedException("Failed to open device!");
        }

        // A port left open by an earlier connection is closed first; the IOException of a closed
        // port is ignored, and setup goes on with open, flush and starting the listener.
        try {
            mSATport.close();
        } catch (IOException ignored) {
        }

        try {
            mSATport.open(mSATconnection);
            mSATport.flush();
            mListener.startIoManager();
        } catch (IOException e) {
            Log.e(TAG, "Error setting up device: " + e.getMessage(), e);
            // On failure the port is dropped after this, so checkForDevices() then resets both
            // fields.
            try {
                mSATport.close();
            } catch (IOException ignored) {
            }
            mSATport = null;
            throw new ConnectionFailedException("Failed to open port.");
        }

    }


    /**
     * Matches one vendor id and exactly two product ids. device must not be null.
     */
    private boolean isAlvoniaSAT(UsbDevice device) {

        if (device.getVendorId() != 0x1753)
            return false;
        else if (device.getProductId() == 0xa01)
            return true;
        else if (device.getProductId() == 0xa03)
            return true;
        return false;
    }


    /**
     * Non-null means a SAT device was opened. Every SatGerLib command checks this before it sends
     * anything.
     */
    public UsbDeviceConnection getSatConnection() {
        return mSATconnection;
    }


    public AbstractPort getSatPort() {
        return mSATport;
    }


    /**
     * Must be called before the first connect(). SatGerLib does this right after building the
     * manager.
     */
    public void setListener(Listener listener) {
        mListener = listener;
    }


}
