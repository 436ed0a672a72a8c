package usb;

public final class FlushCommand extends UsbCommand {
    public FlushCommand(UsbConnection conn) {
        super(conn);
        // Runs the shared applyConfig sequence with config byte 0xF.
        applyConfig((byte)0xF);
    }
}
