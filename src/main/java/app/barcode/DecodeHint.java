package app.barcode;

/**
 * Keys of the hints a reader accepts.
 */
public enum DecodeHint {
    /** The image holds only the symbol, upright and unskewed. */
    PURE_BARCODE
}
