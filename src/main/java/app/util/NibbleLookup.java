package app.util;

import java.io.ByteArrayOutputStream;
import java.util.List;

/**
 * Helpers for building printer commands.
 */
public final class NibbleLookup {

    /** The binary text of each nibble, at the index of its value. */
    public static final String[] binaryNibbles = {
            "0000", "0001", "0010", "0011", "0100", "0101", "0110", "0111",
            "1000", "1001", "1010", "1011", "1100", "1101", "1110", "1111"};

    /** Joins the parts in order into one command; null parts are skipped. */
    public static byte[] toCommandBytes(List<byte[]> parts) {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        for (byte[] part : parts) {
            if (part != null) {
                out.write(part, 0, part.length);
            }
        }
        return out.toByteArray();
    }
}
