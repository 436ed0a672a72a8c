/*
 * Math helpers on floats: rounding to an int and the distance between two points.
 */
package app.barcode.math;

public final class MathUtils {
    private MathUtils() {
    }

    /** Rounds half away from zero. */
    public static int round(float value) {
        // The cast truncates toward zero, so the offset makes halves round outward: -2.5f becomes
        // -3.0f, then -3; 2.4f becomes 2.9f, then 2.
        return (int) (value + (value < 0.0f ? -0.5f : 0.5f));
    }

    public static float distance(float x1, float y1, float x2, float y2) {
        float dx = x1 - x2;
        float dy = y1 - y2;
        return (float) Math.sqrt(dx * dx + dy * dy);
    }
}
