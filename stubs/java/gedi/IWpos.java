package gedi;

import android.os.IInterface;
import android.os.RemoteException;

/**
 * Stand-in for the binder interface of the terminal's "wpos" service (package com.wpos), which
 * drives the GPOS700's contact card reader and thermal printer. Returns are the service's status
 * codes, 0 for success unless noted.
 */
public interface IWpos extends IInterface {
    String DESCRIPTOR = "com.wpos.IWpos";

    /** printString style: the Typeface style bits plus this one. */
    int STYLE_UNDERLINE = 4;

    /** Card type 0x01 USER, 0x41 SAM_1, 0x81 SAM_2; operation 1 powers on, 2 powers off. */
    int execute(int cardType, int operation) throws RemoteException;

    /**
     * Detects and reads the card: flags 1 for USER (returns 5 when a card answers, its ATR in buf),
     * or the SAM card type shifted left by 8 (returns 0 with buf[0] 5 and the ATR after it when the
     * SAM answers). len[0] gets the byte count.
     */
    int execute(int unused, int flags, int timeout, byte[] buf, int[] len, String tag) throws RemoteException;

    /** Slot code 0x0100 USER, 0x9100 SAM_1, 0xa100 SAM_2. */
    int transceive(int slotCode, byte[] apdu, int apduLen, byte[] resp, int[] respLen) throws RemoteException;

    /** 1 when a card is in the USER slot, 0 when not. */
    int iccDetect() throws RemoteException;

    /** 0 ready, 1 out of paper. */
    int printerStatus() throws RemoteException;

    /** Adds a text line to the print buffer; align is a Paint.Align ordinal. */
    int printString(String text, int align, int size, int style, int offset, int lineSpace) throws RemoteException;

    /** Prints the buffer. */
    int printerOutput() throws RemoteException;
}
