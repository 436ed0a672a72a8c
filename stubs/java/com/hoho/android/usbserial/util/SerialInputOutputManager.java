package com.hoho.android.usbserial.util;

import com.hoho.android.usbserial.driver.UsbSerialPort;

import java.io.IOException;
import java.util.Arrays;

/**
 * Stand-in for usb-serial-for-android (not served here): run on a thread, reads the port until
 * stop() and hands each chunk to the listener.
 */
public class SerialInputOutputManager implements Runnable {
    public interface Listener {
        void onNewData(byte[] data);

        void onRunError(Exception e);
    }

    private final UsbSerialPort port;
    private final Listener listener;
    private volatile boolean running = true;

    public SerialInputOutputManager(UsbSerialPort port, Listener listener) {
        this.port = port;
        this.listener = listener;
    }

    public void stop() {
        running = false;
    }

    @Override
    public void run() {
        byte[] buffer = new byte[4096];
        while (running) {
            try {
                int n = port.read(buffer, 100);
                if (n > 0 && running) listener.onNewData(Arrays.copyOf(buffer, n));
            } catch (IOException e) {
                if (running) listener.onRunError(e);
                running = false;
            }
        }
    }
}
