package usb;

public final class ConfigCommand extends UsbCommand {
    public ConfigCommand(UsbConnection conn) {
        super(conn);
        // Runs the same sequence as ResetCommand, but with config byte 10 (0xA).
        applyConfig((byte) 10);
    }
}
