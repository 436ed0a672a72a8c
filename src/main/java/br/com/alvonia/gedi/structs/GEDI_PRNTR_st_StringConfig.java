package br.com.alvonia.gedi.structs;

import android.graphics.Paint;

/**
 * Representa as configuracoes de impressao de um texto: alinhamento, tamanho e estilo no Paint,
 * deslocamento em pixels a partir do inicio do papel e espaco entre linhas.
 */
public class GEDI_PRNTR_st_StringConfig {
    public Paint paint;
    public int offset;
    public int lineSpace;

    public GEDI_PRNTR_st_StringConfig(Paint paint) {
        this.paint = paint;
    }
}
