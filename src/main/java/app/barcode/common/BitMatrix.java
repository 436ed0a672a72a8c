package app.barcode.common;

import java.util.BitSet;

/**
 * A two-dimensional matrix of bits; a set bit is black.
 */
public final class BitMatrix {
    public final int width;
    public final int height;
    private final BitSet bits;

    public BitMatrix(int width, int height) {
        this.width = width;
        this.height = height;
        this.bits = new BitSet(width * height);
    }

    public boolean get(int x, int y) {
        return bits.get(y * width + x);
    }

    public void set(int x, int y) {
        bits.set(y * width + x);
    }

    /** The first black bit, scanning rows top to bottom, as {x, y}; null when none is set. */
    public int[] topLeft() {
        return position(bits.nextSetBit(0));
    }

    /** The last black bit, scanning rows top to bottom, as {x, y}; null when none is set. */
    public int[] bottomRight() {
        return position(bits.previousSetBit(width * height - 1));
    }

    private int[] position(int index) {
        return index < 0 ? null : new int[]{index % width, index / width};
    }
}
