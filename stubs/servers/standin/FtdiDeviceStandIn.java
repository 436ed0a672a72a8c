package standin;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

/**
 * Stand-in for an FTDI-style USB serial chip (VID 0x0403, PID 0x6001) as its vendor control
 * requests see it: an EEPROM of 64, 128 or 256 words (93C46/56/66) whose addresses wrap at its
 * size, blank (0xFFFF) when new, read (0x90), written (0x91) and erased (0x92) through requests, and
 * a latency timer read (0x0A) and set (0x09). It logs each request as request@index/latency.
 */
public class FtdiDeviceStandIn extends UsbStandIn {

    public final int[] eeprom;
    public int latency = 16;
    /** true: writes and erases stall. */
    public boolean writeProtected;
    public final List<String> requests = new ArrayList<>();

    public FtdiDeviceStandIn(int words) {
        super("/dev/bus/usb/001/005", 0x0403, 0x6001, bulkInterface(0, true, false));
        eeprom = new int[words];
        Arrays.fill(eeprom, 0xFFFF);
    }

    @Override
    protected synchronized int controlTransfer(int requestType, int request, int value, int index,
                                               byte[] buffer, int length) {
        requests.add(String.format("%02x@%d/%d", request, index, latency));
        switch (request) {
            case 0x90:
                int word = eeprom[index % eeprom.length];
                buffer[0] = (byte) word;
                buffer[1] = (byte) (word >> 8);
                return 2;
            case 0x91:
                if (writeProtected) {
                    return -1;
                }
                eeprom[index % eeprom.length] = value;
                return 0;
            case 0x92:
                if (writeProtected) {
                    return -1;
                }
                Arrays.fill(eeprom, 0xFFFF);
                return 0;
            case 0x0A:
                buffer[0] = (byte) latency;
                return 1;
            case 0x09:
                latency = value;
                return 0;
            default:
                return -1;
        }
    }
}
