package br.com.garvelor.smartpos.util.alvonia;

import android.content.Context;
import android.graphics.Paint;
import android.graphics.Typeface;

import br.com.alvonia.gedi.exceptions.GediException;
import br.com.alvonia.gedi.interfaces.IPRNTR;
import br.com.alvonia.gedi.structs.GEDI_PRNTR_st_StringConfig;

/**
 * Impressao de texto no GPOS700.
 */
public class tPRNTR {

    /**
     * Imprime uma linha de texto: align "LEFT", "CENTER" ou "RIGHT"; offset em pixels a partir do
     * inicio do papel; lineSpace entre linhas; font e o nome da familia (uma desconhecida, como
     * "NORMAL", da a padrao); size em pixels.
     */
    public static void DrawString(Context context, IPRNTR printer, String align, int offset, int lineSpace, String font,
                                  boolean bold, boolean italic, boolean underline, int size, String text) throws GediException {
        Paint paint = new Paint();
        paint.setTextAlign(Paint.Align.valueOf(align));
        paint.setTextSize(size);
        paint.setTypeface(Typeface.create(font, (bold ? Typeface.BOLD : 0) | (italic ? Typeface.ITALIC : 0)));
        paint.setUnderlineText(underline);

        GEDI_PRNTR_st_StringConfig config = new GEDI_PRNTR_st_StringConfig(paint);
        config.offset = offset;
        config.lineSpace = lineSpace;
        printer.DrawStringExt(config, text);
        printer.Output();
    }
}
