package app.barcode;

/**
 * A symbol was found but its content can't be read or corrected.
 */
public final class FormatException extends ReadException {
    public FormatException(String message) {
        super(message);
    }
}
