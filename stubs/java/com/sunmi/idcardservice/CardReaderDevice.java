package com.sunmi.idcardservice;

import java.util.Arrays;

/**
 * Stand-in for the contactless card reader of a Sunmi K2 and its service (a device, not available
 * here): a Mifare Classic card can be placed on it and taken away; blocks are read after the
 * sector's key A is given.
 */
public class CardReaderDevice extends IDCardService.Stub {
    public static final String PACKAGE = "com.sunmi.idcardservice";
    public static final String ACTION = "com.sunmi.idcard";

    private byte[] uid;
    private byte[] keyA;
    private byte[][] blocks;
    private int authenticatedSector = -1;

    private final MifareService mifare = new MifareService.Stub() {
        @Override
        public int activate(byte[] type, byte[] uidOut) {
            synchronized (CardReaderDevice.this) {
                if (blocks == null) return -1;
                type[0] = 1;
                System.arraycopy(uid, 0, uidOut, 0, Math.min(uid.length, uidOut.length));
                return 0;
            }
        }

        @Override
        public int authenticate(int block, byte[] key) {
            synchronized (CardReaderDevice.this) {
                boolean ok = blocks != null && block < blocks.length && Arrays.equals(Arrays.copyOf(key, 6), keyA);
                authenticatedSector = ok ? block / 4 : -1;
                return ok ? 0 : -1;
            }
        }

        @Override
        public int readBlock(int block, byte[] data) {
            synchronized (CardReaderDevice.this) {
                if (blocks == null || block >= blocks.length || block / 4 != authenticatedSector) return -1;
                System.arraycopy(blocks[block], 0, data, 0, 16);
                return 0;
            }
        }

        @Override
        public void halt() {
            synchronized (CardReaderDevice.this) {
                authenticatedSector = -1;
            }
        }
    };

    @Override
    public MifareService getMifareService() {
        return mifare;
    }

    /** A card with this UID, key A (6 bytes) and 16-byte blocks comes into the field. */
    public synchronized void placeCard(byte[] uid, byte[] keyA, byte[][] blocks) {
        this.uid = uid;
        this.keyA = keyA;
        this.blocks = blocks;
    }

    public synchronized void removeCard() {
        blocks = null;
        authenticatedSector = -1;
    }
}
