package standin;

import java.io.ByteArrayOutputStream;
import java.nio.charset.StandardCharsets;
import java.util.ArrayDeque;
import java.util.Deque;

/**
 * Stand-in for the SAT fiscal device (USB VID 0x1753, PID 0x0A01): one interface with a bulk OUT
 * and a bulk IN endpoint. It takes the frames 0x02, data, CHK, 0x03 that the host writes, answers
 * each with NAK (0x15) when its checksum fails, else with ACK (0x06) and then a frame of its own
 * holding "00000|" and the request, so that the answer shows what the SAT was asked.
 */
public class SatDeviceStandIn extends UsbStandIn {

    /** false: the SAT acknowledges each frame and then stays silent. */
    public volatile boolean answers = true;

    private final ByteArrayOutputStream frame = new ByteArrayOutputStream();
    private final Deque<byte[]> toHost = new ArrayDeque<>();

    public SatDeviceStandIn() {
        super("/dev/bus/usb/001/017", 0x1753, 0x0A01, bulkInterface(0, false, true));
    }

    /** CHK of the frame: the sum of the data bytes, with 0x03 sent as 0x04. */
    public static byte checksum(byte[] data, int from, int to) {
        byte sum = 0;
        for (int i = from; i < to; i++) {
            sum += data[i];
        }
        return sum == 0x03 ? 0x04 : sum;
    }

    @Override
    protected synchronized int bulkTransfer(boolean in, byte[] buffer, int offset, int length) {
        if (in) {
            byte[] chunk = toHost.poll();
            if (chunk == null) {
                return -1;
            }
            System.arraycopy(chunk, 0, buffer, offset, chunk.length);
            return chunk.length;
        }
        for (int i = offset; i < offset + length; i++) {
            if (frame.size() > 0 || buffer[i] == 0x02) {
                frame.write(buffer[i]);
            }
            if (buffer[i] == 0x03 && frame.size() > 0) {
                onFrame(frame.toByteArray());
                frame.reset();
            }
        }
        return length;
    }

    private void onFrame(byte[] received) {
        int chk = received.length - 2;
        if (chk < 1 || checksum(received, 1, chk) != received[chk]) {
            toHost.add(new byte[]{0x15});
            return;
        }
        toHost.add(new byte[]{0x06});
        if (answers) {
            String request = new String(received, 1, chk - 1, StandardCharsets.UTF_8);
            byte[] data = ("00000|" + request).getBytes(StandardCharsets.UTF_8);
            byte[] answer = new byte[data.length + 3];
            answer[0] = 0x02;
            System.arraycopy(data, 0, answer, 1, data.length);
            answer[data.length + 1] = checksum(data, 0, data.length);
            answer[data.length + 2] = 0x03;
            toHost.add(answer);
        }
    }
}
