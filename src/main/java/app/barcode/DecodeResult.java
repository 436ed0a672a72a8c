package app.barcode;

/**
 * What a reader found: the text, the bytes it was decoded from, where the symbol lies and its
 * symbology.
 */
public final class DecodeResult {
    public final String text;
    public final byte[] rawBytes;
    public final Point[] points;
    public final Symbology format;

    public DecodeResult(String text, byte[] rawBytes, Point[] points, Symbology format) {
        this.text = text;
        this.rawBytes = rawBytes;
        this.points = points;
        this.format = format;
    }
}
