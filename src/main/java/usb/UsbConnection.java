package usb;

import android.hardware.usb.UsbDeviceConnection;

/**
 * An opened port of an FTDI-style USB device, as the commands use it.
 */
public class UsbConnection {
    public boolean opened;
    public UsbDeviceConnection deviceConnection;
    /** Index of the port on the device, the index of its vendor requests. */
    public int portIndex;

    /**
     * Sets the latency timer of the port (vendor OUT request 0x09), in milliseconds.
     */
    public void setLatencyTimer(byte latency) {
        deviceConnection.controlTransfer(64, 0x09, latency & 0xFF, portIndex, null, 0, 0);
    }
}
