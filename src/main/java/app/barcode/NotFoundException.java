package app.barcode;

/**
 * No symbol was found in the image.
 */
public final class NotFoundException extends ReadException {
    public static final NotFoundException INSTANCE = new NotFoundException();

    private NotFoundException() {
        super("no symbol found");
    }
}
