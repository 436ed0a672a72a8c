package com.hoho.android.usbserial.driver;

import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;

/**
 * Stand-in for the far end of a USB serial cable (a device, not available here): what the host
 * writes reaches received(); what the device sends waits for the host to read it.
 */
public abstract class SerialDevice {
    private final LinkedBlockingQueue<byte[]> toHost = new LinkedBlockingQueue<>();

    /** Bytes written by the host. */
    protected abstract void received(byte[] data);

    /** Sends bytes to the host. */
    protected void send(byte[] data) {
        toHost.add(data);
    }

    byte[] take(int timeoutMillis) throws InterruptedException {
        return toHost.poll(timeoutMillis, TimeUnit.MILLISECONDS);
    }

    void purge() {
        toHost.clear();
    }
}
