package app.barcode;

import android.graphics.Bitmap;

import app.barcode.common.BitMatrix;

/**
 * An image to read, taken from an Android bitmap and turned into black and white by one threshold
 * on the luminance, the one that best separates its dark and light pixels (Otsu's method).
 */
public final class BitmapSource {
    private final Bitmap bitmap;

    public BitmapSource(Bitmap bitmap) {
        this.bitmap = bitmap;
    }

    public BitMatrix getBlackMatrix() {
        int width = bitmap.getWidth();
        int height = bitmap.getHeight();
        int[] pixels = new int[width * height];
        bitmap.getPixels(pixels, 0, width, 0, 0, width, height);
        int[] histogram = new int[256];
        for (int i = 0; i < pixels.length; i++) {
            int pixel = pixels[i];
            // Luminance, weighted 1:2:1 over red, green and blue.
            pixels[i] = (((pixel >> 16) & 0xFF) + 2 * ((pixel >> 8) & 0xFF) + (pixel & 0xFF)) >> 2;
            histogram[pixels[i]]++;
        }
        // Pixels darker than the threshold are black. A single shade leaves it at 0: all white.
        long total = pixels.length;
        long sum = 0;
        for (int level = 0; level < 256; level++) {
            sum += (long) level * histogram[level];
        }
        long darkCount = 0;
        long darkSum = 0;
        double bestVariance = 0.0;
        int threshold = 0;
        for (int level = 0; level < 255; level++) {
            darkCount += histogram[level];
            darkSum += (long) level * histogram[level];
            long lightCount = total - darkCount;
            if (darkCount == 0 || lightCount == 0) {
                continue;
            }
            double difference = (double) darkSum / darkCount - (double) (sum - darkSum) / lightCount;
            double variance = (double) darkCount * lightCount * difference * difference;
            if (variance > bestVariance) {
                bestVariance = variance;
                threshold = level + 1;
            }
        }
        BitMatrix matrix = new BitMatrix(width, height);
        for (int y = 0; y < height; y++) {
            for (int x = 0; x < width; x++) {
                if (pixels[y * width + x] < threshold) {
                    matrix.set(x, y);
                }
            }
        }
        return matrix;
    }
}
