package app.barcode;

import java.util.Map;

/**
 * Reads a two-dimensional symbol from an image.
 */
public interface MatrixReader {
    DecodeResult decode(BitmapSource image, Map<DecodeHint, ?> hints) throws ReadException, FormatException, NotFoundException;

    void reset();
}
