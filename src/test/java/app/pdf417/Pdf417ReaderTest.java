package app.pdf417;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertThrows;

import android.app.Application;
import android.graphics.Bitmap;

import app.barcode.BitmapSource;
import app.barcode.DecodeHint;
import app.barcode.DecodeResult;
import app.barcode.NotFoundException;

import com.google.zxing.BarcodeFormat;
import com.google.zxing.EncodeHintType;
import com.google.zxing.common.BitMatrix;
import com.google.zxing.pdf417.PDF417Writer;
import com.google.zxing.pdf417.encoder.Compaction;

import java.nio.charset.StandardCharsets;
import java.util.Collections;
import java.util.HashMap;
import java.util.Map;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;

@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
// A library piece: it needs no part of the app, so a plain Application hosts it.
@Config(application = Application.class)
public class Pdf417ReaderTest {
    private static final Map<DecodeHint, ?> PURE = Collections.singletonMap(DecodeHint.PURE_BARCODE, Boolean.TRUE);
    private static final String TEXT = "Cupom 4521: Gasolina comum 32,50 L; total R$ 199.99";

    /** zxing's writer draws the symbol, one pixel a module and four a row, scaled to the given width. */
    private static BitMatrix symbol(String text, Map<EncodeHintType, Object> hints) throws Exception {
        return new PDF417Writer().encode(text, BarcodeFormat.PDF_417, 400, 150, hints);
    }

    /** The symbol drawn at (left, top) in a grey image of the given size, turned 180 degrees if asked. */
    private static BitmapSource image(BitMatrix symbol, int width, int height, int left, int top, boolean turned) {
        int[] pixels = new int[width * height];
        java.util.Arrays.fill(pixels, 0xFFE0E0E0);
        for (int y = 0; y < symbol.getHeight(); y++) {
            for (int x = 0; x < symbol.getWidth(); x++) {
                int index = (top + y) * width + left + x;
                pixels[turned ? pixels.length - 1 - index : index] = symbol.get(x, y) ? 0xFF202020 : 0xFFFFFFFF;
            }
        }
        return new BitmapSource(Bitmap.createBitmap(pixels, width, height, Bitmap.Config.ARGB_8888));
    }

    private static void assertDecodes(String text, byte[] raw, BitmapSource image, Map<DecodeHint, ?> hints) throws Exception {
        DecodeResult result = new Pdf417Reader().decode(image, hints);
        assertEquals(text, result.text);
        assertArrayEquals(raw, result.rawBytes);
    }

    @Test
    public void readsSymbolOnlyImageWithPureBarcodeHint() throws Exception {
        BitMatrix symbol = symbol(TEXT, null);
        DecodeResult result = new Pdf417Reader().decode(image(symbol, symbol.getWidth(), symbol.getHeight(), 0, 0, false), PURE);
        assertEquals(TEXT, result.text);
        assertArrayEquals(TEXT.getBytes(StandardCharsets.ISO_8859_1), result.rawBytes);
        assertEquals(0, result.points.length);
    }

    @Test
    public void findsSymbolInLargerImageUprightAndTurned() throws Exception {
        BitMatrix symbol = symbol(TEXT, null);
        for (boolean turned : new boolean[]{false, true}) {
            DecodeResult result = new Pdf417Reader().decode(image(symbol, 900, 700, 170, 240, turned), null);
            assertEquals(TEXT, result.text);
            assertArrayEquals(TEXT.getBytes(StandardCharsets.ISO_8859_1), result.rawBytes);
            assertEquals(4, result.points.length);
        }
    }

    @Test
    public void imageWithoutSymbolIsNotFound() {
        BitMatrix square = new BitMatrix(120, 120);
        square.setRegion(20, 20, 80, 80);
        BitmapSource image = image(square, 300, 200, 50, 40, false);
        assertThrows(NotFoundException.class, () -> new Pdf417Reader().decode(image, null));
        assertThrows(NotFoundException.class, () -> new Pdf417Reader().decode(image, PURE));
    }
}
