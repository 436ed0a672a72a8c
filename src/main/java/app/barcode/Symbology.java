package app.barcode;

/**
 * The symbologies the readers return.
 */
public enum Symbology {
    PDF_417
}
