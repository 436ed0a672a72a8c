/*
 * Bridges a USB serial scale to the ICommunicationDevice read/write calls. open must run first: it
 * finds a USB device the default prober recognizes, opens its first port and starts a
 * SerialInputOutputManager loop on a worker thread. That thread passes incoming chunks to
 * onNewData, which queues them in incomingData. read drains that queue until the 'P','0','1'
 * terminator arrives. Errors from the loop, and from write, go to onRunError, which closes the
 * port through disconnect.
 */
package br.com.brirelor.tectoy.service;

import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.hardware.usb.UsbDevice;
import android.hardware.usb.UsbDeviceConnection;
import android.hardware.usb.UsbManager;
import android.util.Log;

import com.hoho.android.usbserial.driver.UsbSerialDriver;
import com.hoho.android.usbserial.driver.UsbSerialPort;
import com.hoho.android.usbserial.driver.UsbSerialProber;
import com.hoho.android.usbserial.util.SerialInputOutputManager;

import app.constants.EmptyConstants;

import java.io.IOException;
import java.util.ArrayList;
import java.util.LinkedList;
import java.util.List;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

class BalancaUranoComunicacao implements ICommunicationDevice, SerialInputOutputManager.Listener {

    /**
     * Timeout in milliseconds passed to each usbSerialPort.write call.
     */
    private static final int WRITE_WAIT_MILLIS = 1000;

    /**
     * Starts at Unknown, and open requests permission only while it is Unknown.
     */
    private BalancaUranoComunicacao.UsbPermission usbPermission = BalancaUranoComunicacao.UsbPermission.Unknown;

    private UsbSerialPort usbSerialPort;

    /**
     * Chunks queued by onNewData on the I/O thread and drained by read on the caller's thread;
     * every access locks the list itself.
     */
    private final List<byte[]> incomingData = new LinkedList<>();

    private SerialInputOutputManager usbIoManager;

    /**
     * Broadcast action of the PendingIntent that receives the user's answer to the USB permission
     * request.
     */
    private static final String INTENT_ACTION_GRANT_USB = "daruma.com.br.darumamobilesat.GRANT_USB";


    private static final int LVL_MAIN = 2;

    private static final int LVL_FUNC = 3;


    public enum UsbPermission {Unknown, Requested, Granted, Denied}

    public BalancaUranoComunicacao() {
    }


    /**
     * Stops the I/O loop before closing the port, so the loop is not left reading a closed port. A
     * close failure is swallowed, and both fields are nulled, so calling this again is harmless.
     */
    private void disconnect() {
        if (this.usbIoManager != null)
            this.usbIoManager.stop();
        this.usbIoManager = null;
        try {
            if (this.usbSerialPort != null && this.usbSerialPort.isOpen())
                this.usbSerialPort.close();
        } catch (IOException ignored) {
        }
        this.usbSerialPort = null;
    }


    public void close() {
        disconnect();
    }


    /**
     * Runs on the I/O thread; null chunks are dropped.
     */
    @Override
    public void onNewData(byte[] data) {
        synchronized (this.incomingData) {
            if (data != null) {
                this.incomingData.add(data);
            }
        }
    }

    /**
     * With a port, the error is printed and the port closed. Without one, the error becomes a
     * RuntimeException for the caller.
     */
    @Override
    public void onRunError(Exception e) {

        if (this.usbSerialPort != null) {
            e.printStackTrace();
            disconnect();
        } else {
            try {
                throw new Exception("Porta comunicação balança não detectada");
            } catch (Exception ex) {
                throw new RuntimeException(ex);
            }
        }
    }


    /**
     * Every USB device the default prober recognizes is opened in turn, and the port opened before
     * is closed each time, so with several such devices the last one is kept.
     */
    public void open(Context activity) {
        Log.i("Read data WILL", "Entrada do OPEN");
        UsbManager usbManager = (UsbManager) activity.getSystemService(Context.USB_SERVICE);

        UsbSerialProber prober = UsbSerialProber.getDefaultProber();
        Log.i("Read data", "ANTES DO FOR");
        for (UsbDevice device : usbManager.getDeviceList().values()) {
            UsbSerialDriver driver = prober.probeDevice(device);

            if (driver != null) {
                Log.i("Read data", "Driver não é NULLO");
                disconnect();
                this.usbSerialPort = driver.getPorts().get(0); // Most devices have just one port (port 0)
                UsbDeviceConnection connection;
                Log.i("Read data", "OPEN DEVICE");

                connection = usbManager.openDevice(driver.getDevice());
                Log.i("Read data", "IF PERMISSÃO");

                // Permission is requested only on the first refusal, while usbPermission is
                // Unknown and the device has no permission. The SecurityException ends open,
                // because the answer comes later through the broadcast.
                if (connection == null
                        && this.usbPermission == BalancaUranoComunicacao.UsbPermission.Unknown &&
                        !usbManager.hasPermission(driver.getDevice())) {
                    PendingIntent usbPermissionIntent = PendingIntent.getBroadcast(activity, 0,
                            new Intent(INTENT_ACTION_GRANT_USB), 0);
                    usbManager.requestPermission(driver.getDevice(), usbPermissionIntent);

                    throw new SecurityException("Usuário não tem permissão para acessar dispositivo");
                }

                // A null connection with permission already granted fails here, and the catch
                // closes the port again.
                try {
                    Log.i("Read data", "TRRY .....");
                    usbSerialPort.open(connection);
                    // 9600 baud, 8 data bits, 2 stop bits, no parity; purgeHwBuffers then drops
                    // anything left in both directions.
                    usbSerialPort.setParameters(9600, 8, UsbSerialPort.STOPBITS_2, UsbSerialPort.PARITY_NONE);
                    usbSerialPort.purgeHwBuffers(true, true);

                    this.usbIoManager = new SerialInputOutputManager(usbSerialPort, this);
                    // Each successful open starts the I/O loop on a new single-thread executor,
                    // whose thread ends with the loop. That loop calls onNewData and onRunError.
                    ExecutorService executor = Executors.newSingleThreadExecutor();
                    executor.submit(this.usbIoManager);
                    executor.shutdown();
                } catch (Exception e) {
                    disconnect();
                    e.printStackTrace();
                }
            }
            Log.i("Read data", "Driver NULLO");
        }
    }


    @Override
    public void write(byte[] data) {
        try {
            this.usbSerialPort.write(data, WRITE_WAIT_MILLIS);
        } catch (Exception e) {
            this.onRunError(e);
        }
    }


    @Override
    public byte[] read(int interval) {
        try {
            long TIMEOUT = System.currentTimeMillis() + 10000;
            ArrayList<Byte> bytes = new ArrayList<>();
            boolean finished = false;
            bytes.clear();
            synchronized (this.incomingData) {
                this.incomingData.clear();
            }

            while (!finished && TIMEOUT > System.currentTimeMillis()) {
                if (this.incomingData.size() > 0) {
                    synchronized (this.incomingData) {
                        while (this.incomingData.size() > 0) {
                            byte[] recData = this.incomingData.remove(0);
                            for (byte b : recData) {
                                bytes.add(b);
                            }
                        }

                        // The response ends with the bytes 'P', '0', '1'
                        Byte _0x31 = bytes.get(bytes.size() - 1);

                        // For example, a buffer ending in 0x50 0x30 0x31 ends the loop; a buffer
                        // ending in only 0x30 0x31 keeps waiting for more data.
                        if (_0x31 == 0x31 && bytes.size() > 2) {
                            Byte _0x30 = bytes.get(bytes.size() - 2),
                                    _0x50 = bytes.get(bytes.size() - 3);
                            if (_0x30 == 0x30 && _0x50 == 0x50) {
                                finished = true;
                            }
                        }
                        incomingData.clear();
                    }
                } else {
                    Thread.sleep(150 / interval);
                }
            }
            // A timeout, an interruption or any other failure reaches the caller as a
            // RuntimeException.
            if (!finished) {
                throw new Exception("Erro ao ler porta balança");
            }

            // The collected Byte list is unboxed into a byte array; an empty list returns
            // EMPTY_BYTES instead of a new array.
            Byte[] the_response_arr = bytes.toArray(new Byte[bytes.size()]);
            if (the_response_arr != null) {
                byte[] the_response_bytes = (the_response_arr.length == 0) ?
                        EmptyConstants.EMPTY_BYTES : new byte[the_response_arr.length];
                for (int counter = 0; counter < the_response_arr.length; counter++) {
                    the_response_bytes[counter] = the_response_arr[counter];
                }
                return the_response_bytes;
            } else {
                return null;
            }
        } catch (InterruptedException e) {
            e.printStackTrace();
            try {
                throw new Exception("Erro ao ler porta balança");
            }catch (Exception ex){
                throw new RuntimeException(ex);
            }
        } catch (Exception e) {
            throw new RuntimeException(e);
        }
    }

}
