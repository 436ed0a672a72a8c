package app.barcode.common;

/**
 * The content of a symbol: its text and the bytes the text was decoded from.
 */
public final class DecodedData {
    public final String text;
    public final byte[] rawBytes;

    public DecodedData(String text, byte[] rawBytes) {
        this.text = text;
        this.rawBytes = rawBytes;
    }
}
