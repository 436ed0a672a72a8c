package usb;

public final class ProbeSecond extends UsbCommand {

    /**
     * This probe's connection, the same as the inherited one; checkPresent uses it.
     */
    public UsbConnection connection;

    public ProbeSecond(UsbConnection conn) {
        super(conn);
        connection = conn;
    }

    @Override
    public final boolean checkPresent(short s) {
        // The mask widens without sign, so (short) -1 becomes 65535.
        int value = s & 0xffff;
        UsbConnection conn = connection;
        byte[] latency = new byte[1];
        boolean opened;
        synchronized (conn) {
            opened = conn.opened;
        }
        // Remember the current latency timer, or -1 when the connection is not open
        byte saved;
        if (!opened) {
            saved = (byte) -1;
        } else if (conn.deviceConnection.controlTransfer(-64, 10, 0, conn.portIndex, latency, 1, 0) == 1) {
            saved = latency[0];
        } else {
            saved = (byte) 0;
        }
        // Latency is 0x77 only for the write below, then restored to the saved value.
        connection.setLatencyTimer((byte) 0x77);
        boolean written = connection.deviceConnection.controlTransfer(64, 0x91, value, 192, null, 0, 0) == 0;
        connection.setLatencyTimer(saved);
        return written;
    }
}
