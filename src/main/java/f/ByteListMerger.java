package f;

import java.io.ByteArrayOutputStream;
import java.util.List;

/**
 * Joins, in order, the byte blocks of a list into one array.
 */
public final class ByteListMerger {
    private ByteListMerger() {
    }

    public static byte[] merge(List<byte[]> blocks) {
        ByteArrayOutputStream merged = new ByteArrayOutputStream();
        for (byte[] block : blocks) {
            merged.write(block, 0, block.length);
        }
        return merged.toByteArray();
    }
}
