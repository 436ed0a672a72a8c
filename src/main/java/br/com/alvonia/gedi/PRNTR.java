/*
 * Printer operations run through the NativeKms session that each PRNTR receives at construction.
 * Each method makes one kms call. A RemoteException from that call becomes a GediException with
 * COMM_ERROR. A non-zero return from printing or output becomes PRNTR_ERROR, with the code in the
 * message.
 */
package br.com.alvonia.gedi;

import android.graphics.Paint;
import android.graphics.Typeface;
import android.os.RemoteException;

import br.com.alvonia.gedi.enums.GEDI_PRNTR_e_Status;
import br.com.alvonia.gedi.enums.GEDI_e_Ret;
import br.com.alvonia.gedi.exceptions.GediException;
import br.com.alvonia.gedi.interfaces.IPRNTR;
import br.com.alvonia.gedi.structs.GEDI_PRNTR_st_StringConfig;
import gedi.IWpos;
import gedi.NativeKms;

/**
 * Impressora do terminal sobre o servico wpos.
 */
class PRNTR implements IPRNTR {
    private final NativeKms kms;

    PRNTR(NativeKms kms) {
        this.kms = kms;
    }

    @Override
    public GEDI_PRNTR_e_Status Status() throws GediException {
        int ret;
        try {
            ret = kms.printerStatus();
        } catch (RemoteException e) {
            throw new GediException(GEDI_e_Ret.COMM_ERROR, "[Status] Error", e);
        }
        // Status codes map as 0 to OK and 1 to OUT_OF_PAPER. Any other value, negatives included,
        // maps to ERROR.
        if (ret == 0) {
            return GEDI_PRNTR_e_Status.OK;
        }
        return ret == 1 ? GEDI_PRNTR_e_Status.OUT_OF_PAPER : GEDI_PRNTR_e_Status.ERROR;
    }

    @Override
    public void DrawStringExt(GEDI_PRNTR_st_StringConfig config, String text) throws GediException {
        Paint paint = config.paint;
        // Without a typeface the style starts as NORMAL. Underlining is a Paint flag rather than a
        // typeface style, so it is OR'ed in as a separate bit.
        int style = paint.getTypeface() == null ? Typeface.NORMAL : paint.getTypeface().getStyle();
        if (paint.isUnderlineText()) {
            style |= IWpos.STYLE_UNDERLINE;
        }
        int ret;
        try {
            // Alignment is passed as the Paint.Align ordinal (LEFT 0, CENTER 1, RIGHT 2). The text
            // size is rounded half up, so 22.5f becomes 23.
            ret = kms.printString(text, paint.getTextAlign().ordinal(), Math.round(paint.getTextSize()), style,
                    config.offset, config.lineSpace);
        } catch (RemoteException e) {
            throw new GediException(GEDI_e_Ret.COMM_ERROR, "[DrawStringExt] Error", e);
        }
        if (ret != 0) {
            throw new GediException(GEDI_e_Ret.PRNTR_ERROR, "[DrawStringExt] wpos ret=" + ret);
        }
    }

    @Override
    public void Output() throws GediException {
        int ret;
        try {
            ret = kms.printerOutput();
        } catch (RemoteException e) {
            throw new GediException(GEDI_e_Ret.COMM_ERROR, "[Output] Error", e);
        }
        if (ret != 0) {
            throw new GediException(GEDI_e_Ret.PRNTR_ERROR, "[Output] wpos ret=" + ret);
        }
    }
}
