package com.sunmi.peripheral.printer;

import android.graphics.Bitmap;
import android.os.Binder;

import java.io.ByteArrayOutputStream;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

/**
 * Stand-in for the built-in printer of a Sunmi device and its service (a device, not available
 * here). Keeps what it is sent, so that a receipt can be read back: every raw block, the QR codes,
 * the cuts, the drawer and the customer display.
 */
public class PrinterDevice extends Binder implements SunmiPrinterService {
    public static final String PACKAGE = "com.sunmi.peripheral.printer";
    public static final String ACTION = "com.sunmi.peripheral.printer.InnerPrinterService";

    private final List<byte[]> blocks = new ArrayList<>();
    private final List<String> qrCodes = new ArrayList<>();
    private int cuts;
    private boolean drawerOpen;
    private int state = 1;
    private List<String> lcdText = new ArrayList<>();
    private Bitmap lcdBitmap;

    /** Every raw block received, in order. */
    public synchronized List<byte[]> getBlocks() {
        return new ArrayList<>(blocks);
    }

    /** The raw bytes received so far as ISO-8859-1 text, escape sequences included. */
    public synchronized String getText() {
        ByteArrayOutputStream all = new ByteArrayOutputStream();
        for (byte[] block : blocks) all.write(block, 0, block.length);
        return new String(all.toByteArray(), StandardCharsets.ISO_8859_1);
    }

    /** Each QR code printed, as "moduleSize/errorLevel:data". */
    public synchronized List<String> getQrCodes() {
        return new ArrayList<>(qrCodes);
    }

    public synchronized int getCuts() {
        return cuts;
    }

    public synchronized List<String> getLcdText() {
        return lcdText;
    }

    public synchronized Bitmap getLcdBitmap() {
        return lcdBitmap;
    }

    /** What the printer reports next, as updatePrinterState codes (paper out, cover open...). */
    public synchronized void setState(int state) {
        this.state = state;
    }

    /** Someone pushes the drawer shut. */
    public synchronized void closeDrawer() {
        drawerOpen = false;
    }

    @Override
    public synchronized void printerInit(Object callback) {
        // resets the print mode; this printer keeps none, and the paper already printed stays
    }

    @Override
    public synchronized void sendRAWData(byte[] data, Object callback) {
        blocks.add(Arrays.copyOf(data, data.length));
    }

    @Override
    public synchronized void cutPaper(Object callback) {
        cuts++;
    }

    @Override
    public synchronized void printQRCode(String data, int moduleSize, int errorLevel, Object callback) {
        qrCodes.add(moduleSize + "/" + errorLevel + ":" + data);
    }

    @Override
    public synchronized void openDrawer(Object callback) {
        drawerOpen = true;
    }

    @Override
    public synchronized boolean getDrawerStatus() {
        return drawerOpen;
    }

    @Override
    public synchronized int updatePrinterState() {
        return state;
    }

    @Override
    public synchronized void sendLCDString(String text, Object callback) {
        lcdText = Arrays.asList(text);
        lcdBitmap = null;
    }

    @Override
    public synchronized void sendLCDDoubleString(String top, String bottom, Object callback) {
        lcdText = Arrays.asList(top, bottom);
        lcdBitmap = null;
    }

    @Override
    public synchronized void sendLCDBitmap(Bitmap bitmap, Object callback) {
        lcdText = new ArrayList<>();
        lcdBitmap = bitmap;
    }

    @Override
    public synchronized void sendLCDCommand(int command) {
        if (command == 4) {
            lcdText = new ArrayList<>();
            lcdBitmap = null;
        }
    }
}
