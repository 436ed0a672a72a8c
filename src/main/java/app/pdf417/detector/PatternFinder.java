package app.pdf417.detector;

import app.barcode.Point;
import app.barcode.common.BitMatrix;

import java.util.Arrays;

/**
 * Finds the start and stop patterns of a PDF417 symbol on a row of the image, as runs of bars and
 * spaces whose widths, in modules, match the pattern.
 */
public final class PatternFinder {
    /** The start pattern, bar first: 17 modules. */
    public static final int[] startPattern = {8, 1, 1, 1, 1, 1, 1, 3};
    /** The stop pattern, bar first: 18 modules. */
    public static final int[] stopPattern = {7, 1, 1, 3, 1, 1, 1, 2, 1};
    /** The start pattern turned 180 degrees, space first. */
    public static final int[] reversedStartPattern = {3, 1, 1, 1, 1, 1, 1, 8};
    /** The stop pattern turned 180 degrees, bar first. */
    public static final int[] reversedStopPattern = {1, 2, 1, 1, 1, 3, 1, 1, 7};

    // Largest accepted differences between run and pattern widths, in modules: on average and for
    // any single run.
    private static final float MAX_AVERAGE_VARIANCE = 0.42f;
    private static final float MAX_RUN_VARIANCE = 0.8f;
    // Inner corners further than this off the edge line, in pixels, are moved onto it.
    private static final float SKEW_THRESHOLD = 2.0f;

    private PatternFinder() {
    }

    /**
     * Looks on the row, from column to column + width - 1, for runs that alternate in colour from
     * white (whiteFirst) or black and match the pattern; counters holds the run widths.
     *
     * @return {first pixel of the pattern, first pixel after it}, or null if none is found
     */
    public static int[] findPattern(BitMatrix matrix, int column, int row, int width, boolean whiteFirst, int[] pattern, int[] counters) {
        int length = pattern.length;
        Arrays.fill(counters, 0, length, 0);
        boolean white = whiteFirst;
        int position = 0;
        int patternStart = column;
        int end = Math.min(column + width, matrix.width);
        for (int x = column; x < end; x++) {
            if (matrix.get(x, row) != white) {
                counters[position]++;
                continue;
            }
            // The colour changes: the current run is complete.
            if (position == length - 1) {
                if (matches(counters, pattern)) {
                    return new int[]{patternStart, x};
                }
                // Slides the window by a bar and a space, so its first run keeps its colour.
                patternStart += counters[0] + counters[1];
                System.arraycopy(counters, 2, counters, 0, length - 2);
                counters[length - 2] = 0;
                position--;
            } else {
                position++;
            }
            counters[position] = 1;
            white = !white;
        }
        return null;
    }

    private static boolean matches(int[] counters, int[] pattern) {
        int total = 0;
        int modules = 0;
        for (int i = 0; i < pattern.length; i++) {
            total += counters[i];
            modules += pattern[i];
        }
        if (total < modules) {
            // Under one pixel per module.
            return false;
        }
        float moduleWidth = (float) total / modules;
        float variance = 0.0f;
        for (int i = 0; i < pattern.length; i++) {
            float difference = Math.abs(counters[i] / moduleWidth - pattern[i]);
            if (difference > MAX_RUN_VARIANCE) {
                return false;
            }
            variance += difference;
        }
        return variance / pattern.length < MAX_AVERAGE_VARIANCE;
    }

    /**
     * Corrects the skew of the inner corners 4 to 7. A pattern is first met on the row where the
     * scan crosses all of it, so on a tilted symbol one corner of each pair lies off the edge: it
     * is moved onto the line through the two corners that lie on the edge. The slots keep their
     * meaning.
     */
    public static void correctCorners(Point[] vertices, boolean upsideDown) {
        // Turned 180 degrees, the rows are scanned the other way round.
        float sign = upsideDown ? -1.0f : 1.0f;
        float skew = sign * (vertices[4].y - vertices[6].y);
        if (skew > SKEW_THRESHOLD) {
            vertices[4] = onLine(vertices[0], vertices[6], vertices[4].x);
        } else if (-skew > SKEW_THRESHOLD) {
            vertices[6] = onLine(vertices[4], vertices[2], vertices[6].x);
        }
        skew = sign * (vertices[7].y - vertices[5].y);
        if (skew > SKEW_THRESHOLD) {
            vertices[5] = onLine(vertices[1], vertices[7], vertices[5].x);
        } else if (-skew > SKEW_THRESHOLD) {
            vertices[7] = onLine(vertices[5], vertices[3], vertices[7].x);
        }
    }

    /** The point at x on the line through a and b. */
    private static Point onLine(Point a, Point b, float x) {
        return new Point(x, a.y + (x - a.x) * (b.y - a.y) / (b.x - a.x));
    }
}
