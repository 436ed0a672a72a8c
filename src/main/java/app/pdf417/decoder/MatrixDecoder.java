package app.pdf417.decoder;

import app.barcode.FormatException;
import app.barcode.common.BitMatrix;
import app.barcode.common.DecodedData;

import com.google.zxing.ChecksumException;
import com.google.zxing.common.CharacterSetECI;
import com.google.zxing.pdf417.PDF417Common;
import com.google.zxing.pdf417.decoder.ec.ErrorCorrection;

import java.io.ByteArrayOutputStream;
import java.math.BigInteger;
import java.nio.charset.Charset;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * Decodes a sampled PDF417 symbol: one bit per module, each row holding the left row indicator,
 * the data columns and the right row indicator (17 modules each, start and stop patterns left
 * out), each symbol row spanning one or more module rows. The symbol-character table and the
 * Reed-Solomon correction over GF(929) are zxing's.
 */
public final class MatrixDecoder {
    private static final int MODULES = 17;
    private static final int TEXT = 900;
    private static final int BYTES = 901;
    private static final int NUMERIC = 902;
    private static final int BYTE_SHIFT = 913;
    private static final int BYTES_BY_6 = 924;
    private static final int ECI_USER = 925;
    private static final int ECI_GENERAL = 926;
    private static final int ECI_CHARSET = 927;
    private static final int MACRO = 928;

    private final ErrorCorrection errorCorrection = new ErrorCorrection();

    public DecodedData decodeMatrix(BitMatrix bits) throws FormatException {
        int columns = bits.width / MODULES - 2;
        if (columns < 1) {
            throw new FormatException("too narrow for a PDF417 symbol");
        }
        // Each module row votes for the codewords of the symbol row that its row indicators name,
        // and for the symbol's row count and error correction level.
        Map<Integer, Map<Integer, Integer>> votes = new HashMap<>();
        int[][] indicatorVotes = new int[3][30];
        int[] codewords = new int[columns + 2];
        int[] clusters = new int[columns + 2];
        for (int y = 0; y < bits.height; y++) {
            for (int column = 0; column < columns + 2; column++) {
                int symbol = 0;
                for (int x = column * MODULES; x < (column + 1) * MODULES; x++) {
                    symbol = symbol << 1 | (bits.get(x, y) ? 1 : 0);
                }
                codewords[column] = PDF417Common.getCodeword(symbol);
                clusters[column] = codewords[column] < 0 ? -1 : cluster(symbol);
            }
            int left = codewords[0];
            int right = codewords[columns + 1];
            int indicator = left >= 0 ? left : right;
            if (indicator < 0) {
                continue;
            }
            // Rows 0, 1, 2 use clusters 0, 3, 6, then again from row 3.
            int cluster = clusters[left >= 0 ? 0 : columns + 1];
            int row = indicator / 30 * 3 + cluster / 3;
            if (left >= 0) {
                indicatorVotes[cluster / 3][left % 30]++;
            }
            if (right >= 0 && clusters[columns + 1] == cluster) {
                indicatorVotes[(cluster / 3 + 2) % 3][right % 30]++;
            }
            for (int column = 1; column <= columns; column++) {
                if (codewords[column] >= 0 && clusters[column] == cluster) {
                    votes.computeIfAbsent(row * 32 + column, k -> new HashMap<>()).merge(codewords[column], 1, Integer::sum);
                }
            }
        }
        // Left indicators carry (rows - 1) / 3 in cluster 0 and 3 * level + (rows - 1) % 3 in
        // cluster 3; the right ones carry them in clusters 3 and 6. The column count, the third,
        // is known from the width.
        int rowGroups = mostVoted(indicatorVotes[0]);
        int levelAndRows = mostVoted(indicatorVotes[1]);
        if (rowGroups < 0 || levelAndRows < 0) {
            throw new FormatException("no row indicator read");
        }
        int rows = rowGroups * 3 + levelAndRows % 3 + 1;
        int ecCodewords = 2 << (levelAndRows / 3);
        int[] received = new int[rows * columns];
        List<Integer> erasures = new ArrayList<>();
        for (int row = 0; row < rows; row++) {
            for (int column = 1; column <= columns; column++) {
                int index = row * columns + column - 1;
                Map<Integer, Integer> cell = votes.get(row * 32 + column);
                if (cell == null) {
                    erasures.add(index);
                } else {
                    received[index] = cell.entrySet().stream().max(Map.Entry.comparingByValue()).get().getKey();
                }
            }
        }
        // zxing's correction takes unread codewords as errors at unknown places, so it mends at
        // most half as many as there are error correction codewords.
        if (ecCodewords >= received.length || erasures.size() > ecCodewords / 2) {
            throw new FormatException("too few codewords read");
        }
        try {
            errorCorrection.decode(received, ecCodewords, erasures.stream().mapToInt(Integer::intValue).toArray());
        } catch (ChecksumException e) {
            throw new FormatException("too many errors to correct");
        }
        // The first codeword counts the data codewords, itself and the padding included.
        int length = received[0];
        if (length < 1 || length > received.length - ecCodewords) {
            throw new FormatException("bad symbol length descriptor");
        }
        return new CodewordStream(received, length).decode();
    }

    /** The cluster, 0, 3 or 6, of a symbol character (4 bars and 4 spaces, bar first), from its bar widths. */
    private static int cluster(int symbol) {
        int[] runs = new int[8];
        int run = 0;
        for (int bit = MODULES - 1; bit >= 0; bit--) {
            if ((symbol >> bit & 1) != (run & 1 ^ 1)) {
                run++;
            }
            runs[run]++;
        }
        return (runs[0] - runs[2] + runs[4] - runs[6] + 9) % 9;
    }

    private static int mostVoted(int[] counts) {
        int best = -1;
        for (int i = 0; i < counts.length; i++) {
            if (counts[i] > 0 && (best < 0 || counts[i] > counts[best])) {
                best = i;
            }
        }
        return best;
    }

    /**
     * Reads the data codewords through the compaction modes (text, byte, numeric), gathering the
     * bytes they encode; the text is those bytes in the character set that the ECIs name
     * (ISO-8859-1 until one does).
     */
    private static final class CodewordStream {
        // Text compaction: the 30 values of the alpha, lower, mixed and punctuation submodes.
        // A char 0x01nn latches to submode nn, 0x02nn shifts to it for one value.
        private static final String[] SUBMODES = {
                "ABCDEFGHIJKLMNOPQRSTUVWXYZ \u0101\u0102\u0203",
                "abcdefghijklmnopqrstuvwxyz \u0200\u0102\u0203",
                "0123456789&\r\t,:#-.$/+%*=^\u0103 \u0101\u0100\u0203",
                ";<>@[\\]_`~!\r\t,:\n-.$/\"|*()?{}'\u0100"};

        private final int[] codewords;
        private final int length;
        private int position = 1;
        private final ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        private final StringBuilder text = new StringBuilder();
        private Charset charset = StandardCharsets.ISO_8859_1;
        private int decodedBytes;
        private int submode;
        private int shift = -1;

        CodewordStream(int[] codewords, int length) {
            this.codewords = codewords;
            this.length = length;
        }

        DecodedData decode() throws FormatException {
            int mode = TEXT;
            while (position < length) {
                int code = codewords[position];
                if (code < TEXT) {
                    if (mode == TEXT) {
                        text();
                    } else if (mode == NUMERIC) {
                        numeric();
                    } else {
                        bytes(mode);
                    }
                    continue;
                }
                position++;
                switch (code) {
                    case TEXT:
                        submode = 0;
                        shift = -1;
                        mode = code;
                        break;
                    case BYTES:
                    case BYTES_BY_6:
                    case NUMERIC:
                        mode = code;
                        break;
                    case BYTE_SHIFT:
                        bytes.write(codewords[position++]);
                        break;
                    case ECI_CHARSET:
                        flushText();
                        charset = charset(codewords[position++]);
                        break;
                    case ECI_GENERAL:
                        position += 2;
                        break;
                    case ECI_USER:
                        position++;
                        break;
                    case MACRO:
                        // The macro control block closes the data.
                        position = length;
                        break;
                    default:
                        break;
                }
            }
            flushText();
            return new DecodedData(text.toString(), bytes.toByteArray());
        }

        /** Text compaction: each codeword holds two values, 30 * high + low. */
        private void text() {
            for (; position < length && codewords[position] < TEXT; position++) {
                textValue(codewords[position] / 30);
                textValue(codewords[position] % 30);
            }
        }

        private void textValue(int value) {
            char c = SUBMODES[shift >= 0 ? shift : submode].charAt(value);
            shift = -1;
            if (c < 0x100) {
                bytes.write(c);
            } else if (c < 0x200) {
                submode = c - 0x100;
            } else {
                shift = c - 0x200;
            }
        }

        /**
         * Byte compaction: 5 codewords in base 900 give 6 bytes; after 901 a last group of fewer
         * than 6 bytes takes a codeword each.
         */
        private void bytes(int mode) {
            int end = position;
            while (end < length && codewords[end] < TEXT) {
                end++;
            }
            while (position < end) {
                if (end - position > 5 || end - position == 5 && mode == BYTES_BY_6) {
                    long value = 0;
                    for (int i = 0; i < 5; i++) {
                        value = value * 900 + codewords[position++];
                    }
                    for (int shiftBits = 40; shiftBits >= 0; shiftBits -= 8) {
                        bytes.write((int) (value >> shiftBits));
                    }
                } else {
                    bytes.write(codewords[position++]);
                }
            }
        }

        /**
         * Numeric compaction: up to 15 codewords in base 900 give the decimal digits after a
         * leading 1.
         */
        private void numeric() throws FormatException {
            while (position < length && codewords[position] < TEXT) {
                BigInteger value = BigInteger.ZERO;
                for (int count = 0; count < 15 && position < length && codewords[position] < TEXT; count++) {
                    value = value.multiply(BigInteger.valueOf(900)).add(BigInteger.valueOf(codewords[position++]));
                }
                String digits = value.toString();
                if (digits.charAt(0) != '1') {
                    throw new FormatException("bad numeric compaction");
                }
                bytes.write(digits.getBytes(StandardCharsets.US_ASCII), 1, digits.length() - 1);
            }
        }

        private void flushText() {
            byte[] all = bytes.toByteArray();
            text.append(new String(all, decodedBytes, all.length - decodedBytes, charset));
            decodedBytes = all.length;
        }

        private static Charset charset(int eci) throws FormatException {
            try {
                return Charset.forName(CharacterSetECI.getCharacterSetECIByValue(eci).name());
            } catch (Exception e) {
                throw new FormatException("unsupported ECI " + eci);
            }
        }
    }
}
