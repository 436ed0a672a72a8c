package device.control;

import android.hardware.usb.UsbDevice;

import java.util.Collections;
import java.util.List;

public final class NullDevice implements Driver {
    @Override
    public final List<Port> getPorts() {
        // The list always has exactly one element, and that element is null.
        return Collections.singletonList(null);
    }

    @Override
    public final UsbDevice getDevice() {
        return null;
    }
}
