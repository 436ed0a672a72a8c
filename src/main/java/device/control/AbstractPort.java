package device.control;

import android.hardware.usb.UsbDeviceConnection;

import java.io.IOException;

/**
 * Adds open, close, status, flush, write and read operations to the Port contract.
 */
public abstract class AbstractPort implements Port {

    public abstract void open(UsbDeviceConnection connection) throws IOException;

    public abstract void close() throws IOException;

    public abstract int getStatus();

    public abstract void flush() throws IOException;

    /** Writes the bytes and returns how many went out. */
    public abstract int write(byte[] data) throws IOException;

    /** Moves the bytes received so far into dest and returns their count. */
    public abstract int read(byte[] dest);

    @Override
    public final String toString() {
        throw null;
    }

}
