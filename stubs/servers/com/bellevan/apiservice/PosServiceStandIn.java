/*
 * Serves the POS service manager, serial port and printer in-process. install resets the shared
 * instance with a new port and printer and registers it with Robolectric, so binding the service's
 * intent yields this binder. getSerialPort and getPrinter then hand out those two objects.
 */
package com.bellevan.apiservice;

import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.ComponentName;
import android.content.Intent;
import android.os.Bundle;
import android.os.DeadObjectException;
import android.os.IBinder;
import android.os.RemoteException;

import com.bellevan.apiservice.aidl.IServiceManager;
import com.bellevan.apiservice.aidl.data.BytesValue;
import com.bellevan.apiservice.aidl.printer.IPrinter;
import com.bellevan.apiservice.aidl.serialport.ISerialPort;

import java.io.ByteArrayOutputStream;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

/**
 * Stand-in for the bellevan POS service (package com.bellevan.apiservice) of the GPOS800: the service
 * manager that the SDK registers with, the serial port, with a loopback plug on it, and the thermal
 * printer, which keeps what it prints. install registers it for the service's intent, as the device
 * would have it installed, with a fresh port and printer.
 */
public class PosServiceStandIn extends IServiceManager.Stub {
    private static final PosServiceStandIn INSTANCE = new PosServiceStandIn();

    public IBinder registered;
    public Printer printer;
    public Serial serialPort;

    public static PosServiceStandIn install(Application app) {
        INSTANCE.registered = null;
        INSTANCE.printer = new Printer();
        INSTANCE.serialPort = new Serial();
        shadowOf(app).setComponentNameAndServiceForBindServiceForIntent(
                new Intent("com.pos.aidl.remote.service").setPackage("com.bellevan.apiservice"),
                new ComponentName("com.bellevan.apiservice", "com.bellevan.apiservice.PosService"), INSTANCE);
        return INSTANCE;
    }

    @Override
    public void register(IBinder client, IBinder token) {
        registered = token;
    }

    @Override
    public IBinder getSerialPort() {
        return serialPort;
    }

    @Override
    public IBinder getPrinter() {
        return printer;
    }

    /** Serial port whose output is wired back to its input. */
    public static class Serial extends ISerialPort.Stub {
        private static final List<Integer> RATES = Arrays.asList(-1, 1200, 2400, 4800, 9600, 19200, 38400, 57600, 115200);
        private final ByteArrayOutputStream line = new ByteArrayOutputStream();
        private int bps;
        private boolean open;

        @Override
        public int init(int bps, int parity, int dataBits) {
            if (!RATES.contains(bps)) {
                return 1;
            }
            this.bps = bps;
            return 0;
        }

        @Override
        public int open() {
            if (bps == 0) {
                return 1;
            }
            open = true;
            return 0;
        }

        @Override
        public int openEx(String path, int bps, int parity, int dataBits) {
            if (!path.startsWith("/dev/")) {
                return 2;
            }
            return init(bps, parity, dataBits) != 0 ? 1 : open();
        }

        @Override
        public int close() {
            if (!open) {
                return 1;
            }
            open = false;
            return 0;
        }

        @Override
        public int read(BytesValue dataOut, int timeoutMs) {
            if (!open) {
                return -1000;
            }
            dataOut.setData(line.toByteArray());
            line.reset();
            return dataOut.getData().length;
        }

        @Override
        public int write(byte[] data, int len) {
            if (!open) {
                return -1000;
            }
            line.write(data, 0, len);
            return len;
        }
    }

    /** Thermal printer: "[align size style] text" a line, align L, C or R, style B or I. */
    public static class Printer extends IPrinter.Stub {
        public static final int NOT_OPEN = 1, BAD_PARAMETER = 2, NO_PAPER = 3;

        public boolean paper = true;
        /** Set when the service's process has died: print then fails as a dead binder does. */
        public boolean dead;
        public int gray;
        public final List<String> printed = new ArrayList<>();
        private final List<String> cache = new ArrayList<>();
        private boolean open, caching;
        private int align = 1, size = 24, format;

        @Override
        public int open() {
            open = true;
            return 0;
        }

        @Override
        public int startCaching() {
            if (!open) {
                return NOT_OPEN;
            }
            caching = true;
            cache.clear();
            return 0;
        }

        @Override
        public int setGray(int level) {
            gray = level;
            return 0;
        }

        @Override
        public int setFont(Bundle font) {
            size = font.getInt("size", size);
            format = font.getInt("format", format);
            return 0;
        }

        @Override
        public int setAlignStyle(int style) {
            if (style < 1 || style > 3) {
                return BAD_PARAMETER;
            }
            align = style;
            return 0;
        }

        @Override
        public int printStr(String text) {
            if (!open) {
                return NOT_OPEN;
            }
            String styled = "[" + " LCR".charAt(align) + size + (format == 1 ? "B" : format == 2 ? "I" : "") + "] " + text;
            if (caching) {
                cache.add(styled);
                return 0;
            }
            return print(List.of(styled));
        }

        @Override
        public int print() throws RemoteException {
            // In Android a call on a binder whose process has died throws DeadObjectException, so
            // print mimics that; only print checks dead.
            if (dead) {
                throw new DeadObjectException();
            }
            if (!open) {
                return NOT_OPEN;
            }
            int ret = print(cache);
            cache.clear();
            return ret;
        }

        private int print(List<String> lines) {
            if (!paper) {
                return NO_PAPER;
            }
            printed.addAll(lines);
            return 0;
        }
    }
}
