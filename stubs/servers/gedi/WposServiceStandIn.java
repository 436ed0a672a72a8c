package gedi;

import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.ComponentName;
import android.content.Intent;
import android.os.Binder;
import android.os.IBinder;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

/**
 * Stand-in for the GPOS700's "wpos" service (package com.wpos): its contact card reader, holding
 * the cards that a test puts in the USER and SAM slots, and its thermal printer, which keeps what
 * it prints. install registers it for the service's intent, as the device would have it installed.
 * Each card answers a SELECT with the warning 62 83 alone and hands its FCI over on GET RESPONSE.
 */
public class WposServiceStandIn extends Binder implements IWpos {
    private static final WposServiceStandIn INSTANCE = new WposServiceStandIn();

    /** ATR of the card in each slot; null when the slot is empty. */
    public byte[] userCard, sam1, sam2;
    public boolean paper;
    /** What has come out on paper, a line each: "[align size style] text" (style B, I, U). */
    public final List<String> printed = new ArrayList<>();
    private final List<String> buffer = new ArrayList<>();
    private byte[] pendingResponse;

    private WposServiceStandIn() {
        attachInterface(this, DESCRIPTOR);
    }

    public static WposServiceStandIn install(Application app) {
        INSTANCE.userCard = INSTANCE.sam1 = INSTANCE.sam2 = INSTANCE.pendingResponse = null;
        INSTANCE.paper = true;
        INSTANCE.printed.clear();
        INSTANCE.buffer.clear();
        shadowOf(app).setComponentNameAndServiceForBindServiceForIntent(
                new Intent("com.wpos.service").setPackage("com.wpos"),
                new ComponentName("com.wpos", "com.wpos.WposService"), INSTANCE);
        return INSTANCE;
    }

    @Override
    public IBinder asBinder() {
        return this;
    }

    /** Card of a card type (0x01, 0x41, 0x81) or slot code (0x0100, 0x9100, 0xa100). */
    private byte[] card(int code) {
        switch (code) {
            case 0x01: case 0x0100: return userCard;
            case 0x41: case 0x9100: return sam1;
            case 0x81: case 0xa100: return sam2;
            default: return null;
        }
    }

    @Override
    public int execute(int cardType, int operation) {
        return operation == 1 && card(cardType) == null ? -1 : 0;
    }

    @Override
    public int execute(int unused, int flags, int timeout, byte[] buf, int[] len, String tag) {
        if (flags == 1) {
            if (userCard == null) {
                return 0;
            }
            System.arraycopy(userCard, 0, buf, 0, userCard.length);
            len[0] = userCard.length;
            return 5;
        }
        byte[] sam = card(flags >> 8);
        buf[0] = (byte) (sam == null ? 0 : 5);
        len[0] = 1;
        if (sam != null) {
            System.arraycopy(sam, 0, buf, 1, sam.length);
            len[0] += sam.length;
        }
        return 0;
    }

    @Override
    public int transceive(int slotCode, byte[] apdu, int apduLen, byte[] resp, int[] respLen) {
        if (card(slotCode) == null) {
            return -1;
        }
        byte[] answer;
        int ins = apdu[1] & 0xff;
        if (ins == 0xA4) {
            int lc = apdu[4] & 0xff;
            pendingResponse = new byte[lc + 4];
            pendingResponse[0] = 0x6F;
            pendingResponse[1] = (byte) (lc + 2);
            pendingResponse[2] = (byte) 0x84;
            pendingResponse[3] = (byte) lc;
            System.arraycopy(apdu, 5, pendingResponse, 4, lc);
            answer = new byte[]{0x62, (byte) 0x83};
        } else if (ins == 0xC0 && pendingResponse != null) {
            answer = Arrays.copyOf(pendingResponse, pendingResponse.length + 2);
            answer[answer.length - 2] = (byte) 0x90;
            pendingResponse = null;
        } else {
            answer = new byte[]{0x6D, 0x00};
        }
        System.arraycopy(answer, 0, resp, 0, answer.length);
        respLen[0] = answer.length;
        return 0;
    }

    @Override
    public int iccDetect() {
        return userCard != null ? 1 : 0;
    }

    @Override
    public int printerStatus() {
        return paper ? 0 : 1;
    }

    @Override
    public int printString(String text, int align, int size, int style, int offset, int lineSpace) {
        buffer.add("[" + "LCR".charAt(align) + size + ((style & 1) != 0 ? "B" : "") + ((style & 2) != 0 ? "I" : "")
                + ((style & STYLE_UNDERLINE) != 0 ? "U" : "") + "] " + text);
        return 0;
    }

    @Override
    public int printerOutput() {
        if (!paper) {
            return 1;
        }
        printed.addAll(buffer);
        buffer.clear();
        return 0;
    }
}
