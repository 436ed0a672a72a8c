/*
 * Abstract contact-card reader in which every operation names the slot it acts on and may throw
 * GediException. Both reset methods take the slot and a supply voltage and return a
 * GEDI_SMART_st_ResetInfo holding the card protocol and ATR. SendAPDU returns the card's reply as
 * bytes.
 */
package br.com.alvonia.gedi;

import br.com.alvonia.gedi.enums.GEDI_SMART_e_Slot;
import br.com.alvonia.gedi.enums.GEDI_SMART_e_Status;
import br.com.alvonia.gedi.enums.GEDI_SMART_e_Voltage;
import br.com.alvonia.gedi.exceptions.GediException;
import br.com.alvonia.gedi.structs.GEDI_SMART_st_ResetInfo;

/**
 * Leitor de cartao com contato (slot USER e SAMs).
 */
public abstract class SMART {
    public abstract void PowerOff(GEDI_SMART_e_Slot slot) throws GediException;

    public abstract GEDI_SMART_st_ResetInfo ResetEMV(GEDI_SMART_e_Slot slot, GEDI_SMART_e_Voltage voltage) throws GediException;

    public abstract byte[] SendAPDU(GEDI_SMART_e_Slot slot, byte[] apdu) throws GediException;

    public abstract GEDI_SMART_e_Status Status(GEDI_SMART_e_Slot slot) throws GediException;

    public abstract GEDI_SMART_st_ResetInfo WarmResetEMV(GEDI_SMART_e_Slot slot, GEDI_SMART_e_Voltage voltage) throws GediException;
}
