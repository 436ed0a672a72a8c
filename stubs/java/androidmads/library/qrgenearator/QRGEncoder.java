// Stand-in for the QRGenerator library's QRGEncoder (the library is not served by the registries
// here): it hands the QR drawing on to zxing core.
package androidmads.library.qrgenearator;

import android.graphics.Bitmap;
import android.graphics.Color;
import android.os.Bundle;

import com.google.zxing.BarcodeFormat;
import com.google.zxing.EncodeHintType;
import com.google.zxing.WriterException;
import com.google.zxing.common.BitMatrix;
import com.google.zxing.qrcode.QRCodeWriter;

import java.util.Collections;

/** Draws the given text as a square QR code image of the given size in pixels. */
public class QRGEncoder {
    private final String dados;
    private final int dimensao;

    public QRGEncoder(String data, Bundle bundle, String type, int dimension) {
        this.dados = data;
        this.dimensao = dimension;
    }

    /** The QR code, black on white; null when the data does not fit in a QR code. */
    public Bitmap getBitmap() {
        BitMatrix matriz;
        try {
            matriz = new QRCodeWriter().encode(dados, BarcodeFormat.QR_CODE, dimensao, dimensao,
                    Collections.singletonMap(EncodeHintType.CHARACTER_SET, "UTF-8"));
        } catch (WriterException e) {
            return null;
        }
        int largura = matriz.getWidth(), altura = matriz.getHeight();
        int[] pixels = new int[largura * altura];
        for (int y = 0; y < altura; y++)
            for (int x = 0; x < largura; x++)
                pixels[y * largura + x] = matriz.get(x, y) ? Color.BLACK : Color.WHITE;
        return Bitmap.createBitmap(pixels, largura, altura, Bitmap.Config.ARGB_8888);
    }
}
