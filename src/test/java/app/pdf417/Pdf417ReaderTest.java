/*
 * Tests Pdf417Reader against symbols drawn by zxing's PDF417Writer and painted into Robolectric
 * bitmaps. Each case encodes known text, paints the BitMatrix onto a grey image and decodes it. It
 * then checks both the decoded string and the raw bytes in the expected charset. The cases cover
 * the pure-barcode path, finding a symbol in a larger image upright and turned, an image with no
 * symbol, each compaction mode with an ECI, and recovery from blanked codewords.
 */
package app.pdf417;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertThrows;

import android.app.Application;
import android.graphics.Bitmap;

import app.barcode.BitmapSource;
import app.barcode.DecodeHint;
import app.barcode.DecodeResult;
import app.barcode.FormatException;
import app.barcode.NotFoundException;

import com.google.zxing.BarcodeFormat;
import com.google.zxing.EncodeHintType;
import com.google.zxing.common.BitMatrix;
import com.google.zxing.pdf417.PDF417Writer;
import com.google.zxing.pdf417.encoder.Compaction;

import java.nio.charset.Charset;
import java.nio.charset.StandardCharsets;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.Map;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;

/**
 * Bitmaps use Android's native graphics instead of Robolectric's legacy shadows.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
// A library piece: it needs no part of the app, so a plain Application hosts it.
@Config(application = Application.class)
public class Pdf417ReaderTest {
    /**
     * Tells the reader that the image holds only the symbol.
     */
    private static final Map<DecodeHint, ?> PURE = Collections.singletonMap(DecodeHint.PURE_BARCODE, Boolean.TRUE);
    /**
     * Every character is in ISO-8859-1, the charset its raw bytes are checked against.
     */
    private static final String TEXT = "Cupom 4521: Gasolina comum 32,50 L; total R$ 199.99";

    /** zxing's writer draws it with a 30 pixel margin, 2 pixels a module and 8 a row, 5 data columns. */
    private static BitMatrix symbol(String text, Map<EncodeHintType, Object> hints) throws Exception {
        // Callers size their images from the result's getWidth and getHeight, not from the 400 by
        // 150 asked for here.
        return new PDF417Writer().encode(text, BarcodeFormat.PDF_417, 400, 150, hints);
    }

    /** The symbol drawn at (left, top) in a grey image of the given size, turned 180 degrees if asked. */
    private static BitmapSource image(BitMatrix symbol, int width, int height, int left, int top, boolean turned) {
        // An opaque grey background, distinct from both the white and the dark module colours.
        int[] pixels = new int[width * height];
        Arrays.fill(pixels, 0xFFE0E0E0);
        for (int y = 0; y < symbol.getHeight(); y++) {
            for (int x = 0; x < symbol.getWidth(); x++) {
                int index = (top + y) * width + left + x;
                // Turning by 180 degrees reverses the pixel array, so index i moves to length-1-i;
                // in a 900 by 700 image, (170, 240) lands on (729, 459).
                pixels[turned ? pixels.length - 1 - index : index] = symbol.get(x, y) ? 0xFF202020 : 0xFFFFFFFF;
            }
        }
        return new BitmapSource(Bitmap.createBitmap(pixels, width, height, Bitmap.Config.ARGB_8888));
    }

    private static DecodeResult readPure(BitMatrix symbol) throws Exception {
        // The image is exactly the symbol's size at (0, 0), so it holds the writer's margin and
        // nothing else.
        return new Pdf417Reader().decode(image(symbol, symbol.getWidth(), symbol.getHeight(), 0, 0, false), PURE);
    }

    private static void assertContent(String text, Charset charset, DecodeResult result) {
        assertEquals(text, result.text);
        // Checks the byte-level decoding as well as the string: the raw bytes must equal the text
        // in the given charset.
        assertArrayEquals(text.getBytes(charset), result.rawBytes);
    }

    @Test
    public void readsSymbolOnlyImageWithPureBarcodeHint() throws Exception {
        DecodeResult result = readPure(symbol(TEXT, null));
        assertContent(TEXT, StandardCharsets.ISO_8859_1, result);
        // Pure decoding reports no corner points, while a located symbol gives four.
        assertEquals(0, result.points.length);
    }

    @Test
    public void findsSymbolInLargerImageUprightAndTurned() throws Exception {
        BitMatrix symbol = symbol(TEXT, null);
        for (boolean turned : new boolean[]{false, true}) {
            // The symbol sits at (170, 240) in a 900 by 700 image; with null hints the reader has
            // to search for it.
            DecodeResult result = new Pdf417Reader().decode(image(symbol, 900, 700, 170, 240, turned), null);
            assertContent(TEXT, StandardCharsets.ISO_8859_1, result);
            assertEquals(4, result.points.length);
        }
    }

    @Test
    public void imageWithoutSymbolIsNotFound() {
        // An 80-pixel solid square with no PDF417 structure, which both the searching and the pure
        // path must report as not found.
        BitMatrix square = new BitMatrix(120, 120);
        square.setRegion(20, 20, 80, 80);
        BitmapSource image = image(square, 300, 200, 50, 40, false);
        assertThrows(NotFoundException.class, () -> new Pdf417Reader().decode(image, null));
        assertThrows(NotFoundException.class, () -> new Pdf417Reader().decode(image, PURE));
    }

    @Test
    public void decodesEachCompactionMode() throws Exception {
        // Text in all four submodes, then numeric compaction.
        String text = "abc DEF ghi 0123 &\r\t,:#-.$/+%*=^ ;<>@[\\]_`~!\n\"|*()?{}' xYz";
        assertContent(text, StandardCharsets.US_ASCII, readPure(symbol(text, null)));
        // The leading zeros must survive numeric compaction.
        String digits = "00123456789012345678901234567890123456789";
        assertContent(digits, StandardCharsets.US_ASCII, readPure(symbol(digits, null)));
        // Bytes: 40 take a last group of single codewords (901), 36 only groups of 6 (924).
        byte[] binary = new byte[40];
        for (int i = 0; i < binary.length; i++) {
            // Cast to byte, i*37+200 spreads the values over 0-255, including bytes above 127:
            // 200, 237, then 274 wraps to 18.
            binary[i] = (byte) (i * 37 + 200);
        }
        Map<EncodeHintType, Object> byteMode = Collections.singletonMap(EncodeHintType.PDF417_COMPACTION, Compaction.BYTE);
        for (int length : new int[]{40, 36}) {
            // ISO-8859-1 maps each byte to one char, so the string carries the bytes unchanged.
            String bytes = new String(binary, 0, length, StandardCharsets.ISO_8859_1);
            assertContent(bytes, StandardCharsets.ISO_8859_1, readPure(symbol(bytes, new HashMap<>(byteMode))));
        }
        // An ECI names the character set of the bytes.
        String accents = "Cupom ç ã é €";
        Map<EncodeHintType, Object> utf8 = Collections.singletonMap(EncodeHintType.CHARACTER_SET, "UTF-8");
        // The raw bytes are checked as UTF-8, so the reader must apply the ECI; € has no
        // ISO-8859-1 byte.
        assertContent(accents, StandardCharsets.UTF_8, readPure(symbol(accents, new HashMap<>(utf8))));
    }

    @Test
    public void correctsUnreadCodewordsUpToHalfTheErrorCorrection() throws Exception {
        // Level 2: 8 error correction codewords. Data column c of row r starts at x = 98 + 34 (c - 1),
        // y = 30 + 8 r.
        BitMatrix symbol = symbol(TEXT, null);
        BitMatrix twoLost = symbol.clone();
        // Blanks data column 2 of rows 3 and 4 (x 132-165, y 54-69), two lost codewords that
        // decoding must recover.
        blank(twoLost, 132, 54, 34, 16);
        assertContent(TEXT, StandardCharsets.ISO_8859_1, readPure(twoLost));
        BitMatrix fiveLost = twoLost.clone();
        // Adds columns 1 to 3 of row 5 (x 98-199, y 70-77), five lost in all, more than the 4 that
        // half of 8 allows, so decoding fails with FormatException.
        blank(fiveLost, 98, 70, 102, 8);
        assertThrows(FormatException.class, () -> readPure(fiveLost));
    }

    /**
     * Turns every module in the rectangle light; the coordinates include the writer's 30-pixel
     * margin.
     */
    private static void blank(BitMatrix symbol, int left, int top, int width, int height) {
        for (int y = top; y < top + height; y++) {
            for (int x = left; x < left + width; x++) {
                symbol.unset(x, y);
            }
        }
    }
}
