package standin;

import android.content.Context;
import android.hardware.usb.IUsbSerialReader;
import android.hardware.usb.UsbConfiguration;
import android.hardware.usb.UsbConstants;
import android.hardware.usb.UsbDevice;
import android.hardware.usb.UsbDeviceConnection;
import android.hardware.usb.UsbEndpoint;
import android.hardware.usb.UsbInterface;
import android.hardware.usb.UsbManager;

import org.robolectric.RuntimeEnvironment;
import org.robolectric.Shadows;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.annotation.RealObject;
import org.robolectric.util.ReflectionHelpers;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

/**
 * Base of the stand-ins for the USB devices on the other end of a UsbDeviceConnection (there is no
 * USB bus here): a test attaches one to Robolectric's UsbManager, and the connection shadow below,
 * named in the test's @Config(shadows = ...), hands the connection's transfers to it.
 */
public abstract class UsbStandIn {

    private static final Map<String, UsbStandIn> attached = new ConcurrentHashMap<>();

    public final UsbDevice device;

    protected UsbStandIn(String name, int vendorId, int productId, UsbInterface... interfaces) {
        UsbConfiguration configuration = new UsbConfiguration(1, "", 0, 0);
        configuration.setInterfaces(interfaces);
        device = new UsbDevice.Builder(name, vendorId, productId, 0, 0, 0, "", "", "1.0",
                new UsbConfiguration[]{configuration}, "", false, false, false, false, false)
                .build(new IUsbSerialReader.Stub() {
                    @Override
                    public String getSerial(String packageName) {
                        return "";
                    }
                });
    }

    /** An interface whose bulk endpoints of 64-byte packets go in the given directions (true: IN). */
    protected static UsbInterface bulkInterface(int id, boolean... in) {
        UsbInterface usbInterface = new UsbInterface(id, 0, "", 0xFF, 0, 0);
        UsbEndpoint[] endpoints = new UsbEndpoint[in.length];
        for (int i = 0; i < in.length; i++) {
            int direction = in[i] ? UsbConstants.USB_DIR_IN : UsbConstants.USB_DIR_OUT;
            endpoints[i] = new UsbEndpoint(direction | (i + 1), UsbConstants.USB_ENDPOINT_XFER_BULK, 64, 0);
        }
        usbInterface.setEndpoints(endpoints);
        return usbInterface;
    }

    /** Puts the device on the bus, with or without the app's permission to use it. */
    public UsbStandIn attach(boolean permission) {
        attached.put(device.getDeviceName(), this);
        Shadows.shadowOf(usbManager()).addOrUpdateUsbDevice(device, permission);
        return this;
    }

    public static UsbManager usbManager() {
        return (UsbManager) RuntimeEnvironment.getApplication().getSystemService(Context.USB_SERVICE);
    }

    /** A vendor or standard control request; returns the bytes moved, or -1 for a stall. */
    protected int controlTransfer(int requestType, int request, int value, int index, byte[] buffer, int length) {
        return -1;
    }

    /** A bulk transfer to the device (OUT) or from it (IN); returns the bytes moved, or -1. */
    protected int bulkTransfer(boolean in, byte[] buffer, int offset, int length) {
        return -1;
    }

    @Implements(UsbDeviceConnection.class)
    public static class ShadowConnection {

        @RealObject
        private UsbDeviceConnection connection;

        private UsbStandIn standIn() {
            UsbDevice device = ReflectionHelpers.getField(connection, "mDevice");
            return attached.get(device.getDeviceName());
        }

        @Implementation
        protected boolean claimInterface(UsbInterface usbInterface, boolean force) {
            return true;
        }

        @Implementation
        protected boolean releaseInterface(UsbInterface usbInterface) {
            return true;
        }

        @Implementation
        protected int controlTransfer(int requestType, int request, int value, int index, byte[] buffer,
                                      int length, int timeout) {
            return standIn().controlTransfer(requestType, request, value, index, buffer, length);
        }

        @Implementation
        protected int bulkTransfer(UsbEndpoint endpoint, byte[] buffer, int length, int timeout) {
            return bulkTransfer(endpoint, buffer, 0, length, timeout);
        }

        @Implementation
        protected int bulkTransfer(UsbEndpoint endpoint, byte[] buffer, int offset, int length, int timeout) {
            boolean in = endpoint.getDirection() == UsbConstants.USB_DIR_IN;
            return standIn().bulkTransfer(in, buffer, offset, length);
        }
    }
}
