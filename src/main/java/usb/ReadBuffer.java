package usb;

import java.nio.Buffer;
import java.nio.ByteBuffer;

public final class ReadBuffer {
    public final ByteBuffer buffer;
    public int mark;
    public int position;
    /**
     * This starts false, so a new buffer is unmarked.
     */
    public boolean marked;

    public ReadBuffer(int len) {
        buffer = ByteBuffer.allocate(len);
        resetPosition();
    }

    /**
     * The mark is cleared only when pos equals the marked position. Any other position leaves it
     * set.
     */
    public final synchronized void unmarkAt(int pos) {
        if (marked && pos == mark) {
            marked = false;
        }
    }

    public final synchronized boolean isMarked() {
        return marked;
    }

    /**
     * Empties the buffer and resets the position, but leaves the mark unchanged.
     */
    public final synchronized void clearBuffer() {
        ((Buffer) buffer).clear();
        position = 0;
    }

    public final void resetPosition() {
        position = 0;
    }
}
