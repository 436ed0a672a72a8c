package br.com.alvonia.gedi.structs;

import br.com.alvonia.gedi.enums.GEDI_SMART_e_Type;

/**
 * Resultado do reset de um cartao: o protocolo e o ATR.
 */
public class GEDI_SMART_st_ResetInfo {
    public GEDI_SMART_e_Type peCardType;
    public byte[] abATR;
}
