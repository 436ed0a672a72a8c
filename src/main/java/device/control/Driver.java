package device.control;

import android.hardware.usb.UsbDevice;

import java.util.List;

/**
 * Interface for accessing basic device functionality.
 */
public interface Driver {
    /**
     * @return list of ports.
     */
    List<Port> getPorts();

    /**
     * @return the USB device this driver runs. NullDevice has none and returns null.
     */
    UsbDevice getDevice();
}
