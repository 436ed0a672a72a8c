/*
 * Finds and decodes a PDF417 symbol in a binarized image, returning its text, raw bytes and corner
 * points. Without the PURE_BARCODE hint, decode scans rows for the start and stop patterns with
 * PatternFinder. If that fails, it retries with the reversed patterns from the image centre. It
 * then estimates module width and grid size, and perspective-samples the region between the two
 * patterns into a BitMatrix. With the hint, it measures the module size from the first bar and
 * samples module centres directly, with no transform. Both paths hand the sampled matrix to the
 * one MatrixDecoder.
 */
package app.pdf417;

import app.barcode.BitmapSource;
import app.barcode.DecodeHint;
import app.barcode.DecodeResult;
import app.barcode.FormatException;
import app.barcode.MatrixReader;
import app.barcode.NotFoundException;
import app.barcode.Point;
import app.barcode.ReadException;
import app.barcode.Symbology;

import app.barcode.common.BitMatrix;
import app.barcode.common.DecodedData;
import app.barcode.common.Grid;
import app.barcode.common.PerspectiveTransform;

import app.barcode.math.MathUtils;

import app.pdf417.decoder.MatrixDecoder;

import app.pdf417.detector.PatternFinder;

import java.util.Map;

public final class Pdf417Reader implements MatrixReader {
    /**
     * Empty corner array returned by the PURE_BARCODE path, which does not locate corners.
     */
    public static final Point[] noPoints = new Point[0];
    /**
     * One decoder instance serves every decode call on this reader.
     */
    public final MatrixDecoder decoder = new MatrixDecoder();

    @Override
    public final DecodeResult decode(BitmapSource image, Map<DecodeHint, ?> hints) throws ReadException, FormatException, NotFoundException {
        Point[] corners;
        DecodedData decodedData;
        // Any map entry for PURE_BARCODE selects direct sampling, whatever its value; a null map
        // means a full search.
        if (hints == null || !hints.containsKey(DecodeHint.PURE_BARCODE)) {
            BitMatrix blackMatrix = image.getBlackMatrix();
            int height = blackMatrix.height;
            int width = blackMatrix.width;
            // vertices[0..3] hold outer pattern edges (top start, bottom start, top stop, bottom
            // stop) and vertices[4..7] the matching inner edges. counters is scratch space for the
            // 8 widths of the start pattern and is reused by each search.
            Point[] vertices = new Point[8];
            int[] counters = new int[8];
            // Samples about 128 rows however tall the image is: a 600-pixel image gives a step of
            // 600 >> 7 = 4, and images under 256 rows are scanned at every row.
            int rowStep = Math.max(1, height >> 7);
            boolean found = false;
            // Each of the four scans keeps only its first matching row, and a scan runs only if
            // every earlier scan matched.
            for (int row = 0; row < height; row += rowStep) {
                int[] loc = PatternFinder.findPattern(blackMatrix, 0, row, width, false, PatternFinder.startPattern, counters);
                if (loc != null) {
                    vertices[0] = new Point(loc[0], row);
                    vertices[4] = new Point(loc[1], row);
                    found = true;
                    break;
                }
            }
            if (found) {
                found = false;
                // Scanning upward from the last row, the first match is the lowest row with a
                // start pattern, which gives the bottom corners.
                for (int row = height - 1; row > 0; row -= rowStep) {
                    int[] loc = PatternFinder.findPattern(blackMatrix, 0, row, width, false, PatternFinder.startPattern, counters);
                    if (loc != null) {
                        vertices[1] = new Point(loc[0], row);
                        vertices[5] = new Point(loc[1], row);
                        found = true;
                        break;
                    }
                }
            }
            // Separate scratch array for the 9 widths of the stop pattern.
            int[] stopCounters = new int[9];
            if (found) {
                found = false;
                for (int row = 0; row < height; row += rowStep) {
                    int[] loc = PatternFinder.findPattern(blackMatrix, 0, row, width, false, PatternFinder.stopPattern, stopCounters);
                    if (loc != null) {
                        // For the stop pattern, loc[1] goes to the outer slot and loc[0] to the
                        // inner one, mirroring the start-pattern assignment.
                        vertices[2] = new Point(loc[1], row);
                        vertices[6] = new Point(loc[0], row);
                        found = true;
                        break;
                    }
                }
            }
            if (found) {
                found = false;
                for (int row = height - 1; row > 0; row -= rowStep) {
                    int[] loc = PatternFinder.findPattern(blackMatrix, 0, row, width, false, PatternFinder.stopPattern, stopCounters);
                    if (loc != null) {
                        vertices[3] = new Point(loc[1], row);
                        vertices[7] = new Point(loc[0], row);
                        found = true;
                        break;
                    }
                }
            }
            // If any of the four scans failed, the partial corners are dropped and the reversed
            // search below runs.
            if (!found) {
                vertices = null;
            }
            if (vertices == null) {
                // 未找到时改用另一组图案，从图像中线开始查找
                int halfWidth = width >> 1;
                // A fresh array, so no corner from the failed forward search survives.
                vertices = new Point[8];
                int[] reversedStartCounters = new int[8];
                found = false;
                // Here the bottom-up scan fills vertices[0]/[4] and the top-down scan fills
                // [1]/[5], the reverse of the forward search, and each loc is stored with its ends
                // swapped. The reversed start pattern is sought from column halfWidth with the
                // boolean set to true.
                for (int row = height - 1; row > 0; row -= rowStep) {
                    int[] loc = PatternFinder.findPattern(blackMatrix, halfWidth, row, halfWidth, true, PatternFinder.reversedStartPattern, reversedStartCounters);
                    if (loc != null) {
                        vertices[0] = new Point(loc[1], row);
                        vertices[4] = new Point(loc[0], row);
                        found = true;
                        break;
                    }
                }
                if (found) {
                    found = false;
                    for (int row = 0; row < height; row += rowStep) {
                        int[] loc = PatternFinder.findPattern(blackMatrix, halfWidth, row, halfWidth, true, PatternFinder.reversedStartPattern, reversedStartCounters);
                        if (loc != null) {
                            vertices[1] = new Point(loc[1], row);
                            vertices[5] = new Point(loc[0], row);
                            found = true;
                            break;
                        }
                    }
                }
                int[] reversedStopCounters = new int[9];
                if (found) {
                    found = false;
                    for (int row = height - 1; row > 0; row -= rowStep) {
                        // The reversed stop pattern is sought with start column 0 and width
                        // halfWidth, and again its two scans run in swapped row order.
                        int[] loc = PatternFinder.findPattern(blackMatrix, 0, row, halfWidth, false, PatternFinder.reversedStopPattern, reversedStopCounters);
                        if (loc != null) {
                            vertices[2] = new Point(loc[0], row);
                            vertices[6] = new Point(loc[1], row);
                            found = true;
                            break;
                        }
                    }
                }
                if (found) {
                    found = false;
                    for (int row = 0; row < height; row += rowStep) {
                        int[] loc = PatternFinder.findPattern(blackMatrix, 0, row, halfWidth, false, PatternFinder.reversedStopPattern, reversedStopCounters);
                        if (loc != null) {
                            vertices[3] = new Point(loc[0], row);
                            vertices[7] = new Point(loc[1], row);
                            found = true;
                            break;
                        }
                    }
                }
                if (!found) {
                    vertices = null;
                }
                // The boolean passed to correctCorners is true only for corners from the reversed
                // search.
                if (vertices != null) {
                    PatternFinder.correctCorners(vertices, true);
                }
            } else {
                PatternFinder.correctCorners(vertices, false);
            }
            // Null here only when both the forward and the reversed searches failed.
            if (vertices == null) {
                throw NotFoundException.INSTANCE;
            }
            // 估算单个模块宽度
            float topWidth = Point.distance(vertices[0], vertices[4]);
            // The top and bottom start-pattern widths are summed and divided by 34, twice the
            // pattern's 17 modules. The stop-pattern widths are divided by 36, twice its 18
            // modules, and the two estimates are averaged. E.g. start widths 68 and 68 give 4, and
            // stop widths 72 and 72 give 4, so moduleWidth is 4.
            float startWidth = (Point.distance(vertices[1], vertices[5]) + topWidth) / 34.0f;
            float stopWidth = Point.distance(vertices[6], vertices[2]);
            float moduleWidth = ((Point.distance(vertices[7], vertices[3]) + stopWidth) / 36.0f + startWidth) / 2.0f;
            // Under one pixel per module is rejected as not found.
            if (moduleWidth < 1.0f) {
                throw NotFoundException.INSTANCE;
            }
            // The sampling quad is bounded by the inner edges, the end of the start pattern and
            // the beginning of the stop pattern, at the top and bottom rows.
            Point topLeft = vertices[4];
            Point topRight = vertices[6];
            Point bottomLeft = vertices[5];
            Point bottomRight = vertices[7];
            int topCodewords = MathUtils.round(MathUtils.distance(topLeft.x, topLeft.y, topRight.x, topRight.y) / moduleWidth);
            // The average of the top and bottom widths in modules is rounded to the nearest
            // multiple of 17, the width of one codeword. Top 70 and bottom 66 average 68, and (68
            // + 8) / 17 * 17 = 68; an average of 59 gives 51. Averages under 9 become 0 and are
            // rejected.
            int dimension = (((MathUtils.round(MathUtils.distance(bottomLeft.x, bottomLeft.y, bottomRight.x, bottomRight.y) / moduleWidth) + topCodewords) >> 1) + 8) / 17 * 17;
            if (dimension < 1) {
                throw NotFoundException.INSTANCE;
            }
            int leftRows = MathUtils.round(MathUtils.distance(topLeft.x, topLeft.y, bottomLeft.x, bottomLeft.y) / moduleWidth);
            // Height in modules is the average of the left and right sides, raised to at least
            // dimension; sides of 20 and 22 with dimension 68 give 68.
            int yDimension = (MathUtils.round(MathUtils.distance(topRight.x, topRight.y, bottomRight.x, bottomRight.y) / moduleWidth) + leftRows) >> 1;
            if (yDimension <= dimension) {
                yDimension = dimension;
            }
            // quadToQuad maps grid coordinates (0,0)-(dimension,yDimension) onto the four image
            // corners, and sampleGrid reads a dimension by yDimension matrix through that mapping.
            BitMatrix sampleGrid = Grid.sampleGrid(blackMatrix, dimension, yDimension,
                    PerspectiveTransform.quadToQuad(0.0f, 0.0f, dimension, 0.0f, dimension, yDimension, 0.0f, yDimension,
                            topLeft.x, topLeft.y, topRight.x, topRight.y, bottomRight.x, bottomRight.y, bottomLeft.x, bottomLeft.y));
            // Corners are reported as bottom-left, top-left, top-right, bottom-right of the
            // sampled region.
            corners = new Point[]{vertices[5], vertices[4], vertices[6], vertices[7]};
            decodedData = decoder.decodeMatrix(sampleGrid);
        } else {
            BitMatrix blackMatrix = image.getBlackMatrix();
            // A null from either bounds call is treated as not found.
            int[] topLeft = blackMatrix.topLeft();
            int[] bottomRight = blackMatrix.bottomRight();
            if (topLeft == null || bottomRight == null) {
                throw NotFoundException.INSTANCE;
            }
            int x = topLeft[0];
            int y = topLeft[1];
            int width = blackMatrix.width;
            // Walks right from the top-left pixel while it stays black, measuring the first bar;
            // reaching the right edge means the bar never ended.
            while (x < width && blackMatrix.get(x, y)) {
                x++;
            }
            if (x == width) {
                throw NotFoundException.INSTANCE;
            }
            int left = topLeft[0];
            // The first bar of the start pattern is 8 modules wide, so its length shifted right by
            // 3 is the module size. A 24-pixel bar gives 3, and a bar under 8 pixels gives 0 and
            // is rejected.
            int moduleSize = (x - left) >>> 3;
            if (moduleSize == 0) {
                throw NotFoundException.INSTANCE;
            }
            int top = topLeft[1];
            int bottom = bottomRight[1];
            int lastColumn = blackMatrix.width - 1;
            // Starting as black, left advances along the top row until the 8th colour change,
            // which with the 8-element start pattern lands on the first pixel past it. Running
            // into the last column instead is not found.
            boolean previous = true;
            int transitions = 0;
            while (left < lastColumn && transitions < 8) {
                left++;
                boolean black = blackMatrix.get(left, top);
                if (previous != black) {
                    transitions++;
                }
                previous = black;
            }
            if (left == lastColumn) {
                throw NotFoundException.INSTANCE;
            }
            int leftLimit = topLeft[0];
            // right first skips the white margin from the right edge, then walks left over 9
            // colour changes, the 9 elements of the stop pattern, stopping on the last pixel
            // before it. Meeting leftLimit is not found.
            int right = blackMatrix.width - 1;
            while (right > leftLimit && !blackMatrix.get(right, top)) {
                right--;
            }
            boolean previousRight = true;
            int rightTransitions = 0;
            while (right > leftLimit && rightTransitions < 9) {
                right--;
                boolean black = blackMatrix.get(right, top);
                if (previousRight != black) {
                    rightTransitions++;
                }
                previousRight = black;
            }
            if (right == leftLimit) {
                throw NotFoundException.INSTANCE;
            }
            // Integer division by the module size gives module counts: with moduleSize 3, left 30
            // and right 230, the width is 201 / 3 = 67.
            int matrixWidth = (right - left + 1) / moduleSize;
            int matrixHeight = (bottom - top + 1) / moduleSize;
            if (matrixWidth <= 0 || matrixHeight <= 0) {
                throw NotFoundException.INSTANCE;
            }
            // Each sample is taken half a module in from the module's top-left, near its centre.
            // With moduleSize 3 the nudge is 1, so column 0 is read at left + 1.
            int nudge = moduleSize >> 1;
            int startY = top + nudge;
            int startX = left + nudge;
            BitMatrix bitMatrix = new BitMatrix(matrixWidth, matrixHeight);
            for (int row = 0; row < matrixHeight; row++) {
                int sampleY = row * moduleSize + startY;
                for (int column = 0; column < matrixWidth; column++) {
                    if (blackMatrix.get(column * moduleSize + startX, sampleY)) {
                        bitMatrix.set(column, row);
                    }
                }
            }
            decodedData = decoder.decodeMatrix(bitMatrix);
            corners = noPoints;
        }
        return new DecodeResult(decodedData.text, decodedData.rawBytes, corners, Symbology.PDF_417);
    }

    /**
     * Nothing to clear: decode keeps its scan state in local variables.
     */
    @Override
    public final void reset() {
    }
}
