package app.barcode.common;

import app.barcode.NotFoundException;

/**
 * Samples an image on a grid of modules.
 */
public final class Grid {
    private Grid() {
    }

    /**
     * Reads a dimX by dimY matrix, one bit per module, at the module centres that the transform
     * maps into the image.
     */
    public static BitMatrix sampleGrid(BitMatrix image, int dimX, int dimY, PerspectiveTransform transform) throws NotFoundException {
        BitMatrix bits = new BitMatrix(dimX, dimY);
        float[] points = new float[2 * dimX];
        for (int y = 0; y < dimY; y++) {
            for (int x = 0; x < dimX; x++) {
                points[2 * x] = x + 0.5f;
                points[2 * x + 1] = y + 0.5f;
            }
            transform.transformPoints(points);
            for (int x = 0; x < dimX; x++) {
                int px = (int) points[2 * x];
                int py = (int) points[2 * x + 1];
                if (px < 0 || py < 0 || px >= image.width || py >= image.height) {
                    throw NotFoundException.INSTANCE;
                }
                if (image.get(px, py)) {
                    bits.set(x, y);
                }
            }
        }
        return bits;
    }
}
