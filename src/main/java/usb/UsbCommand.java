package usb;

public class UsbCommand {
    public final UsbConnection connection;

    public UsbCommand(UsbConnection conn) {
        connection = conn;
    }

    public boolean checkPresent(short s) {
        // Presence means the out-request 0x91 reports 0 bytes transferred. A negative result means
        // the transfer failed.
        return connection.deviceConnection.controlTransfer(64, 0x91, s & 0xffff, 192, null, 0, 0) == 0;
    }

    public final void applyConfig(byte b) {
        // Only a blank word (0xFFFF) goes on to the probe; a programmed one returns here
        if (readRegister(b) != 65535) {
            return;
        }
        boolean isPresent = checkPresent((short) 192);
        readRegister((short) 192);
        readRegister((short) 64);
        readRegister((short) 0);
        if (!isPresent) {
            return;
        }
        // The first register whose low byte is 0xC0 ends the checks, but every path still sends
        // request 0x92.
        if ((readRegister((short) 0) & 0xFF) == 0xC0) {
            connection.deviceConnection.controlTransfer(64, 0x92, 0, 0, null, 0, 0);
            return;
        }
        if ((readRegister((short) 64) & 0xFF) == 0xC0) {
            connection.deviceConnection.controlTransfer(64, 0x92, 0, 0, null, 0, 0);
            return;
        }
        if ((readRegister((short) 192) & 0xFF) == 0xC0) {
            connection.deviceConnection.controlTransfer(64, 0x92, 0, 0, null, 0, 0);
            return;
        }
        connection.deviceConnection.controlTransfer(64, 0x92, 0, 0, null, 0, 0);
    }

    public final int readRegister(short index) {
        byte[] data = new byte[2];
        // Indexes from 0x400 upward return -1 without a transfer. Negative shorts pass this check.
        if (index >= 0x400) {
            return -1;
        }
        connection.deviceConnection.controlTransfer(-64, 0x90, 0, index, data, 2, 0);
        // The value is little-endian, so bytes 0x34 then 0x12 give 0x1234.
        return (((data[0] & 0xFF) << 0) | ((data[1] & 0xFF) << 8));
    }
}
