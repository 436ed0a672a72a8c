package urano;

import com.hoho.android.usbserial.driver.SerialDevice;

import java.io.ByteArrayOutputStream;
import java.nio.charset.StandardCharsets;
import java.util.Locale;

/**
 * Stand-in for an Urano weighing scale on a USB serial cable (a device, not available here): on
 * ENQ (0x05) it answers "PESO " with the weight on the plate in kg, "*" when the weight is stable,
 * and the terminator "P01".
 */
public class UranoScale extends SerialDevice {
    private static final byte ENQ = 0x05;
    private final ByteArrayOutputStream received = new ByteArrayOutputStream();
    private int grams;
    private boolean stable;

    /** Puts this much on the plate; stable once it has settled. */
    public synchronized void setWeight(int grams, boolean stable) {
        this.grams = grams;
        this.stable = stable;
    }

    /** Every byte the host has written. */
    public synchronized byte[] getReceived() {
        return received.toByteArray();
    }

    @Override
    protected synchronized void received(byte[] data) {
        received.write(data, 0, data.length);
        for (byte b : data) {
            if (b == ENQ) {
                String frame = String.format(Locale.ROOT, "PESO %07.3f%sP01", grams / 1000.0, stable ? "*" : " ");
                send(frame.getBytes(StandardCharsets.US_ASCII));
            }
        }
    }
}
