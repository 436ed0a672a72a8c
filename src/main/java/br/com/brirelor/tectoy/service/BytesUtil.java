package br.com.brirelor.tectoy.service;

import android.graphics.Bitmap;
import android.graphics.Color;

import java.util.Arrays;

class BytesUtil {

    static byte[] byteMerger(byte[] primeiro, byte[] segundo) {
        byte[] juntos = Arrays.copyOf(primeiro, primeiro.length + segundo.length);
        System.arraycopy(segundo, 0, juntos, primeiro.length, segundo.length);
        return juntos;
    }

    /**
     * Imagem em raster para o comando GS v 0: xL xH yL yH e as linhas, um bit por ponto, 1 para o
     * ponto escuro (o mesmo limite de imprimirBMP).
     */
    static byte[] getBytesFromBitMap(Bitmap bitmap) {
        int largura = bitmap.getWidth();
        int altura = bitmap.getHeight();
        int bytesLinha = (largura + 7) / 8;
        byte[] dados = new byte[4 + bytesLinha * altura];
        dados[0] = (byte) bytesLinha;
        dados[1] = (byte) (bytesLinha >> 8);
        dados[2] = (byte) altura;
        dados[3] = (byte) (altura >> 8);
        for (int y = 0; y < altura; y++) {
            for (int x = 0; x < largura; x++) {
                int cor = bitmap.getPixel(x, y);
                if (Color.red(cor) <= 160 || Color.green(cor) <= 160 || Color.blue(cor) <= 160) {
                    dados[4 + y * bytesLinha + x / 8] |= (byte) (0x80 >> (x % 8));
                }
            }
        }
        return dados;
    }
}
