package standin;

import java.io.ByteArrayOutputStream;
import java.nio.charset.StandardCharsets;
import java.util.Arrays;

/**
 * Stand-in for the DS100i SDK device (USB VID 0x23B8, PID 4): interface 0 for control, interface 1
 * with a bulk IN (endpoint 0) and a bulk OUT (endpoint 1) of 64-byte packets. It keeps what each
 * write brings, less the zero padding, and answers it with STX, "OK ", that text and ETX, handed
 * out in pieces as long as each read asks.
 */
public class Ds100DeviceStandIn extends UsbStandIn {

    public final ByteArrayOutputStream received = new ByteArrayOutputStream();
    public int writes;
    private byte[] answer = new byte[0];

    public Ds100DeviceStandIn() {
        super("/dev/bus/usb/001/009", 0x23B8, 4, bulkInterface(0), bulkInterface(1, true, false));
    }

    @Override
    protected synchronized int bulkTransfer(boolean in, byte[] buffer, int offset, int length) {
        if (in) {
            int count = Math.min(length, answer.length);
            if (count == 0) {
                return -1;
            }
            System.arraycopy(answer, 0, buffer, offset, count);
            answer = Arrays.copyOfRange(answer, count, answer.length);
            return count;
        }
        int end = offset + length;
        while (end > offset && buffer[end - 1] == 0) {
            end--;
        }
        received.write(buffer, offset, end - offset);
        writes++;
        String text = new String(buffer, offset, end - offset, StandardCharsets.UTF_8);
        answer = ("\u0002OK " + text + "\u0003").getBytes(StandardCharsets.UTF_8);
        return length;
    }
}
