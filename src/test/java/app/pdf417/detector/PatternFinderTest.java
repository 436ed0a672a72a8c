package app.pdf417.detector;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertSame;

import app.barcode.Point;

import org.junit.Test;

public class PatternFinderTest {
    /**
     * A symbol whose edges rise 1 pixel in 10 to the right, with its patterns found on the rows
     * where a scan first crosses them whole: v4 lies below the top edge and v7 above the bottom
     * one. Turned 180 degrees, the same corners come out turned.
     */
    @Test
    public void correctCornersMovesInnerCornersOntoTheEdges() {
        for (int sign : new int[]{1, -1}) {
            float[][] found = {{0, 100}, {0, 196.6f}, {336, 70}, {336, 166.4f}, {34, 100}, {34, 196.6f}, {300, 70}, {300, 166.4f}};
            Point[] vertices = new Point[8];
            for (int i = 0; i < 8; i++) {
                vertices[i] = new Point(sign * found[i][0], sign * found[i][1]);
            }
            Point[] before = vertices.clone();
            PatternFinder.correctCorners(vertices, sign < 0);
            assertEquals(sign * 96.6f, vertices[4].y, 0.01f);
            assertEquals(sign * 170.0f, vertices[7].y, 0.01f);
            assertEquals(sign * 34.0f, vertices[4].x, 0.0f);
            assertEquals(sign * 300.0f, vertices[7].x, 0.0f);
            for (int i : new int[]{0, 1, 2, 3, 5, 6}) {
                assertSame(before[i], vertices[i]);
            }
        }
    }
}
