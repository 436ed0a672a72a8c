/*
 * Wraps the remote serial-port interface of a service-manager binding in an app-side singleton
 * that can open, close, read and write the port. Each call asks ServiceManager for the current
 * IServiceManager, converts its serial-port binder with ISerialPort.Stub.asInterface, and turns
 * negative or nonzero service codes and RemoteExceptions into IllegalArgumentException. No
 * interface is cached between calls, so a lost connection shows up as "Service not connected" on
 * the next call. An instance can only be obtained after the binding is up, and open must succeed
 * before read or write can return data.
 */
package com.bellevan.library.smartpos.serialport;

import android.content.Context;
import android.os.RemoteException;

import com.bellevan.apiservice.aidl.IServiceManager;
import com.bellevan.apiservice.aidl.data.BytesValue;
import com.bellevan.apiservice.aidl.serialport.ISerialPort;
import com.bellevan.library.smartpos.servicemanager.ServiceManager;

import java.nio.ByteBuffer;

/**
 * Context is the one given on first successful creation. Later getInstance calls reuse it and
 * ignore their argument.
 */
public class SerialPort {
    private static final String TAG = "SerialPort";
    private Context context;
    private static SerialPort instance = null;

    private SerialPort(Context context) {
        this.context = context;
    }

    /**
     * Returns null until the service connection exists. The first call usually starts the
     * asynchronous bind and returns null, so callers must retry later or wait for ServiceManager's
     * connect callback or broadcast.
     */
    public static SerialPort getInstance(Context context) {
        synchronized (SerialPort.class) {
            boolean bIsServiceManager = ServiceManager.checkServiceManager(context);
            if (!bIsServiceManager) {
                return null;
            }
            
            if (instance == null) {
                instance = new SerialPort(context);
            }
            return instance;
        }
    }

    public void open(int bps) throws Exception {

        // The F100 model has no port through this interface, and open, close and the ByteBuffer
        // read and write all refuse it. Here it is an exception, while read and write return 21.
        if (ServiceManager.getDeviceModel() == ServiceManager.DEVICE_MODE_F100) {
            throw new IllegalArgumentException("error=21");
        }
        try {
            IServiceManager iServiceManager = ServiceManager.getServiceManager(context);
            if (iServiceManager == null) {
                throw new IllegalArgumentException("Service not connected");
            }
            ISerialPort iSerialPort = ISerialPort.Stub.asInterface(iServiceManager.getSerialPort());
            if (iSerialPort == null) {
                throw new IllegalArgumentException("Service not connected");
            }
            // init and open are two service calls in sequence. A nonzero code from either aborts,
            // and the code is shown in hex, so a result of 255 reads "init error ff".
            int result = iSerialPort.init(bps, 78, 8);
            if (0 != result ) {
                String s = String.format("init error %x", result);
                throw new IllegalArgumentException(s);
            }
            result = iSerialPort.open();
            if (0 != result ) {
                String s = String.format("open error %x", result);
                throw new IllegalArgumentException(s);
            }
        } catch (RemoteException e) {
            String s = e.getMessage();
            throw new IllegalArgumentException(s);
        }
    }

    /**
     * Only ports 0 and 1 are accepted. Port 1 is selected by sending -1 as the rate, so open(1,
     * 9600) ends up calling init(-1, 78, 8), while open(0, 9600) calls init(9600, 78, 8).
     */
    public void open(int port, int bps) throws Exception {
        if (port != 0 && port != 1) {
            throw new IllegalArgumentException("port error ");
        }
        if (port == 1) {
            bps = -1;
        }
        open(bps);
    }

    public void open(String portPath, int bps) throws Exception {
        if (ServiceManager.getDeviceModel() == ServiceManager.DEVICE_MODE_F100) {
            throw new IllegalArgumentException("error=21");
        }
        try {
            IServiceManager iServiceManager = ServiceManager.getServiceManager(context);
            if (iServiceManager == null) {
                throw new IllegalArgumentException("Service not connected");
            }
            ISerialPort iSerialPort = ISerialPort.Stub.asInterface(iServiceManager.getSerialPort());
            if (iSerialPort == null) {
                throw new IllegalArgumentException("Service not connected");
            }
            // Opens a port named by path in one service call, openEx, instead of the
            // init-then-open pair used by open(int).
            int result = iSerialPort.openEx(portPath, bps, 78, 8);
            if (0 != result ) {
                String s = String.format("openEx error %x", result);
                throw new IllegalArgumentException(s);
            }
        } catch (RemoteException e) {
            String s = e.getMessage();
            throw new IllegalArgumentException(s);
        }
    }

    public void close() throws Exception {
        if (ServiceManager.getDeviceModel() == ServiceManager.DEVICE_MODE_F100) {
            throw new IllegalArgumentException("error=21");
        }
        try {
            IServiceManager iServiceManager = ServiceManager.getServiceManager(context);
            if (iServiceManager == null) {
                throw new IllegalArgumentException("Service not connected");
            }
            ISerialPort iSerialPort = ISerialPort.Stub.asInterface(iServiceManager.getSerialPort());
            if (iSerialPort == null) {
                throw new IllegalArgumentException("Service not connected");
            }
            int result = iSerialPort.close();
            if (0 != result ) {
                String s = String.format("error %x", result);
                throw new IllegalArgumentException(s);
            }
        } catch (Exception e) {
            String s = e.getMessage();
            throw new IllegalArgumentException(s);
        }
    }

    /**
     * Returns the number of bytes copied into buffer at its current position, or 0 when the
     * service reports a negative code other than -1000. Any failure, including a
     * BufferOverflowException when the data exceeds buffer.remaining(), is rethrown as
     * IllegalArgumentException carrying only the original message.
     */
    public int read(ByteBuffer buffer, int timeoutMs) throws Exception {
        if (ServiceManager.getDeviceModel() == ServiceManager.DEVICE_MODE_F100) {
            return 21;
        }
        try {
            IServiceManager iServiceManager = ServiceManager.getServiceManager(context);
            if (iServiceManager == null) {
                throw new IllegalArgumentException("Service not connected");
            }
            ISerialPort iSerialPort = ISerialPort.Stub.asInterface(iServiceManager.getSerialPort());
            if (iSerialPort == null) {
                throw new IllegalArgumentException("Service not connected");
            }
            BytesValue dataOut = new BytesValue();

            int result = iSerialPort.read(dataOut, timeoutMs);
            // Only -1000 is treated as a port failure. Every other negative code, for example a
            // timeout code, reads as zero bytes.
            if (result < 0) {
                if (result == -1000) {
                    throw new IllegalArgumentException("SerialPort is error");
                }
                return 0;
            }
            // This buffer check runs after the service read, so the bytes already read are not
            // returned when it throws.
            if (buffer.isDirect()||buffer.hasArray()) {
                buffer.put(dataOut.getData());
            } else {
                throw new IllegalArgumentException("buffer is not direct and has no array");
            }
            return dataOut.getData().length;
        } catch (Exception e) {
            throw new IllegalArgumentException(e.getMessage());
        }
    }

    /**
     * Same result rules as the ByteBuffer version but with no device-model check. Data is always
     * copied to index 0, and a buffer shorter than the received data causes an
     * IndexOutOfBoundsException that is rethrown as IllegalArgumentException.
     */
    public int read(byte[] buffer, int timeoutMs) throws Exception {
        try {
            IServiceManager iServiceManager = ServiceManager.getServiceManager(context);
            if (iServiceManager == null) {
                throw new IllegalArgumentException("Service not connected");
            }
            ISerialPort iSerialPort = ISerialPort.Stub.asInterface(iServiceManager.getSerialPort());
            if (iSerialPort == null) {
                throw new IllegalArgumentException("Service not connected");
            }
            BytesValue dataOut = new BytesValue();
            int result = iSerialPort.read(dataOut, timeoutMs);
            if (result < 0) {
                if (result == -1000) {
                    throw new IllegalArgumentException("SerialPort is error");
                }
                return 0;
            }
            System.arraycopy(dataOut.getData(), 0, buffer, 0, dataOut.getData().length);
            return dataOut.getData().length;
        } catch (Exception e) {
            throw new IllegalArgumentException(e.getMessage());
        }
    }

    /**
     * Takes exactly len bytes from the buffer's current position, advancing it by len, and returns
     * the service's result. If fewer than len bytes remain, BufferUnderflowException escapes
     * unwrapped, because only RemoteException is caught.
     */
    public int write(ByteBuffer buffer, int len) throws Exception {
        if (ServiceManager.getDeviceModel() == ServiceManager.DEVICE_MODE_F100) {
            return 21;
        }
        try {
            IServiceManager iServiceManager = ServiceManager.getServiceManager(context);
            if (iServiceManager == null) {
                throw new IllegalArgumentException("Service not connected");
            }
            ISerialPort iSerialPort = ISerialPort.Stub.asInterface(iServiceManager.getSerialPort());
            if (iSerialPort == null) {
                throw new IllegalArgumentException("Service not connected");
            }
            if (buffer.isDirect()||buffer.hasArray()) {
                byte[] tempBuf = new byte[len];
                buffer.get(tempBuf);
                int result = iSerialPort.write(tempBuf, len);
                // Negative results always throw. -1000 gets its own message, and any other
                // negative value becomes "write error".
                if (result < 0) {
                    if (result == -1000) {
                        throw new IllegalArgumentException("SerialPort is error");
                    }
                    throw new IllegalArgumentException("write error");
                }
                return result;
            } else {
                throw new IllegalArgumentException("buffer is not direct and has no array");
            }
        } catch (RemoteException e) {
            throw new IllegalArgumentException(e.getMessage());
        }
    }

    /**
     * Passes the array and len straight to the service with no device-model check. How len is
     * checked against buffer.length is left to the service.
     */
    public int write(byte[] buffer, int len) throws Exception {
        try {
            IServiceManager iServiceManager = ServiceManager.getServiceManager(context);
            if (iServiceManager == null) {
                throw new IllegalArgumentException("Service not connected");
            }
            ISerialPort iSerialPort = ISerialPort.Stub.asInterface(iServiceManager.getSerialPort());
            if (iSerialPort == null) {
                throw new IllegalArgumentException("Service not connected");
            }
            int result = iSerialPort.write(buffer, len);
            if (result < 0) {
                if (result == -1000) {
                    throw new IllegalArgumentException("SerialPort is error");
                }
                throw new IllegalArgumentException("write error");
            }
            return result;
        } catch (RemoteException e) {
            throw new IllegalArgumentException(e.getMessage());
        }
    }
}
