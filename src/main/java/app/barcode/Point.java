package app.barcode;

import app.barcode.math.MathUtils;

/**
 * A point of an image, in pixels.
 */
public final class Point {
    public final float x;
    public final float y;

    public Point(float x, float y) {
        this.x = x;
        this.y = y;
    }

    public static float distance(Point a, Point b) {
        return MathUtils.distance(a.x, a.y, b.x, b.y);
    }
}
