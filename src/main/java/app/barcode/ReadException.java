package app.barcode;

/**
 * Base of the checked exceptions a reader throws when an image can't be read.
 */
public class ReadException extends Exception {
    public ReadException(String message) {
        super(message);
    }
}
