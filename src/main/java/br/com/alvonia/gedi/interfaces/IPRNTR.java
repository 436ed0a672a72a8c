package br.com.alvonia.gedi.interfaces;

import br.com.alvonia.gedi.enums.GEDI_PRNTR_e_Status;
import br.com.alvonia.gedi.exceptions.GediException;
import br.com.alvonia.gedi.structs.GEDI_PRNTR_st_StringConfig;

/**
 * Impressora termica do terminal. DrawStringExt monta o texto no buffer; Output o imprime.
 */
public interface IPRNTR {
    GEDI_PRNTR_e_Status Status() throws GediException;

    void DrawStringExt(GEDI_PRNTR_st_StringConfig config, String text) throws GediException;

    void Output() throws GediException;
}
