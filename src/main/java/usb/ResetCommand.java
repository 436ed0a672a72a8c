package usb;

public final class ResetCommand extends UsbCommand {
    public ResetCommand(UsbConnection conn) {
        super(conn);
        // Runs the shared applyConfig sequence with config byte 0xC.
        applyConfig((byte) 0xC);
    }
}
