/*
 * Probing goes by the name given to attach, whereas the library matches vendor and product IDs.
 * Each probe returns a driver with a new Port.
 */
package com.hoho.android.usbserial.driver;

import android.hardware.usb.UsbDevice;
import android.hardware.usb.UsbDeviceConnection;

import java.io.IOException;
import java.io.InterruptedIOException;
import java.util.Collections;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

/**
 * Stand-in for usb-serial-for-android (not served here): recognises the USB devices behind which
 * a serial device is attached (attach), and gives each a driver with one port that carries the
 * bytes to and from it, at the speed set on the line.
 */
public class UsbSerialProber {
    private static final UsbSerialProber DEFAULT = new UsbSerialProber();
    private static final Map<String, SerialDevice> ATTACHED = new ConcurrentHashMap<>();

    public static UsbSerialProber getDefaultProber() {
        return DEFAULT;
    }

    /** Plugs a serial device in behind the USB device of this name (null unplugs it). */
    public static void attach(String usbDeviceName, SerialDevice device) {
        if (device == null) ATTACHED.remove(usbDeviceName);
        else ATTACHED.put(usbDeviceName, device);
    }

    public UsbSerialDriver probeDevice(final UsbDevice usbDevice) {
        final SerialDevice device = ATTACHED.get(usbDevice.getDeviceName());
        if (device == null) return null;
        final UsbSerialPort port = new Port(device);
        return new UsbSerialDriver() {
            @Override
            public UsbDevice getDevice() {
                return usbDevice;
            }

            @Override
            public List<UsbSerialPort> getPorts() {
                return Collections.singletonList(port);
            }
        };
    }

    private static class Port implements UsbSerialPort {
        private final SerialDevice device;
        private volatile boolean open;
        private volatile int baudRate = 9600;
        private volatile int bitsPerChar = 10;

        Port(SerialDevice device) {
            this.device = device;
        }

        private void checkOpen() throws IOException {
            if (!open) throw new IOException("Port not open");
        }

        @Override
        public void open(UsbDeviceConnection connection) throws IOException {
            if (connection == null) throw new IOException("Connection closed");
            if (open) throw new IOException("Already open");
            open = true;
        }

        @Override
        public void close() throws IOException {
            checkOpen();
            open = false;
        }

        @Override
        public boolean isOpen() {
            return open;
        }

        @Override
        public void setParameters(int baudRate, int dataBits, int stopBits, int parity) throws IOException {
            checkOpen();
            if (baudRate <= 0 || dataBits < 5 || dataBits > 8) throw new IllegalArgumentException("Invalid parameters");
            this.baudRate = baudRate;
            this.bitsPerChar = 1 + dataBits + stopBits + (parity == PARITY_NONE ? 0 : 1);
        }

        @Override
        public void purgeHwBuffers(boolean purgeWriteBuffers, boolean purgeReadBuffers) throws IOException {
            checkOpen();
            if (purgeReadBuffers) device.purge();
        }

        @Override
        public void write(byte[] src, int timeoutMillis) throws IOException {
            checkOpen();
            // The timeout is ignored, and the bytes reach the device at once.
            device.received(src.clone());
        }

        @Override
        public int read(byte[] dest, int timeoutMillis) throws IOException {
            checkOpen();
            try {
                // The library does not sleep here. This stub waits for the chunk's line time: 10
                // bytes at 9600 baud and 10 bits per character take 10*10*1000/9600 = 10 ms. Bytes
                // past dest.length are dropped.
                byte[] data = device.take(timeoutMillis);
                if (data == null) return 0;
                // the bytes take their time on the line before the host has them
                Thread.sleep((long) data.length * bitsPerChar * 1000 / baudRate);
                int n = Math.min(data.length, dest.length);
                System.arraycopy(data, 0, dest, 0, n);
                return n;
            } catch (InterruptedException e) {
                throw new InterruptedIOException();
            }
        }
    }
}
