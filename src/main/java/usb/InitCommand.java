package usb;

public final class InitCommand extends UsbCommand {
    public InitCommand(UsbConnection conn) {
        super(conn);
        // Runs the same sequence as ResetCommand, with config byte 0xC.
        applyConfig((byte) 0xC);
    }
}
