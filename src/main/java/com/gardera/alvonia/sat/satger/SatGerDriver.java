/*
 * Presents one USB SAT device as a single port of the device.control driver API, moving bytes over
 * the bulk IN and OUT endpoints of interface 0. open must come first, because it claims the
 * interface, picks the endpoints and sets mConnection, which write, readStatus and pollAck then
 * use directly. readStatus and pollAck add incoming bytes to mReceived, and read takes them out.
 * mUnpolled counts the bytes added since the last pollAck. prepare, flush and release clear both.
 */
package com.gardera.alvonia.sat.satger;

import android.hardware.usb.UsbConstants;
import android.hardware.usb.UsbDevice;
import android.hardware.usb.UsbDeviceConnection;
import android.hardware.usb.UsbEndpoint;
import android.hardware.usb.UsbInterface;

import device.control.AbstractPort;
import device.control.Driver;
import device.control.Port;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

/**
 * USB driver of the SAT: one port over the bulk endpoints of the device's first interface.
 * SatGerConnectionManager finds it through getSupportedDevices() and its (UsbDevice) constructor.
 */
public class SatGerDriver implements Driver {

    /**
     * The first byte of a reply that readStatus accepts as the acknowledgment of a frame.
     */
    private static final int ACK = 0x06;
    /**
     * Milliseconds that each bulkTransfer in write, readStatus and pollAck waits; flush uses 10 ms
     * instead.
     */
    private static final int TIMEOUT = 100;

    private final UsbDevice mDevice;
    /**
     * The only port, so every caller of getPorts shares its connection and buffers.
     */
    private final SatGerPort mPort = new SatGerPort();

    public SatGerDriver(UsbDevice device) {
        mDevice = device;
    }

    /**
     * Vendor id -> product ids of the SAT models this driver runs.
     */
    public static Map<Integer, int[]> getSupportedDevices() {
        Map<Integer, int[]> supported = new LinkedHashMap<>();
        supported.put(0x1753, new int[]{0x0A01, 0x0A03});
        return supported;
    }

    @Override
    public List<Port> getPorts() {
        return Collections.singletonList(mPort);
    }

    @Override
    public UsbDevice getDevice() {
        return mDevice;
    }

    /**
     * Bytes that arrive are kept until the parser reads them; readStatus takes the ACK that answers
     * each frame, pollAck collects what follows.
     */
    private class SatGerPort extends AbstractPort {

        private UsbDeviceConnection mConnection;
        private UsbInterface mInterface;
        private UsbEndpoint mReadEndpoint;
        private UsbEndpoint mWriteEndpoint;
        /**
         * Holds bytes that have been received but not yet handed to read; only read, prepare,
         * flush and release shrink it.
         */
        private final ByteArrayOutputStream mReceived = new ByteArrayOutputStream();
        /**
         * Scratch space for every bulk read, so one transfer brings at most 16384 bytes.
         */
        private final byte[] mBuffer = new byte[16 * 1024];
        /**
         * Counts the bytes added to mReceived since the last pollAck; readStatus adds its
         * leftovers here too.
         */
        private int mUnpolled;

        @Override
        public void open(UsbDeviceConnection connection) throws IOException {
            // A second open without close fails here, before the interface is claimed again.
            if (mConnection != null) {
                throw new IOException("Already open");
            }
            mInterface = mDevice.getInterface(0);
            // Passing true makes Android detach any kernel driver that holds the interface.
            if (!connection.claimInterface(mInterface, true)) {
                throw new IOException("Could not claim the SAT interface");
            }
            for (int i = 0; i < mInterface.getEndpointCount(); i++) {
                UsbEndpoint endpoint = mInterface.getEndpoint(i);
                // Only bulk endpoints count; if there are several in one direction, the last one
                // found is used.
                if (endpoint.getType() == UsbConstants.USB_ENDPOINT_XFER_BULK) {
                    if (endpoint.getDirection() == UsbConstants.USB_DIR_IN) {
                        mReadEndpoint = endpoint;
                    } else {
                        mWriteEndpoint = endpoint;
                    }
                }
            }
            if (mReadEndpoint == null || mWriteEndpoint == null) {
                // The claim is released so that a failed open leaves nothing held; mConnection
                // stays null, so open can be tried again.
                connection.releaseInterface(mInterface);
                throw new IOException("SAT bulk endpoints not found");
            }
            // Set last, so the port counts as open only once both endpoints are known.
            mConnection = connection;
        }

        @Override
        public void close() throws IOException {
            if (mConnection == null) {
                throw new IOException("Already closed");
            }
            mConnection.releaseInterface(mInterface);
            mConnection.close();
            mConnection = null;
        }

        @Override
        public int getStatus() {
            return mConnection != null ? 1 : 0;
        }

        @Override
        public synchronized void flush() throws IOException {
            if (mConnection == null) {
                throw new IOException("Port not open");
            }
            // Reads with a 10 ms timeout until a transfer returns nothing, dropping input waiting
            // on the device, then prepare clears the local buffer as well.
            while (mConnection.bulkTransfer(mReadEndpoint, mBuffer, mBuffer.length, 10) > 0) {
                // stale input from before the connection is dropped
            }
            prepare();
        }

        @Override
        public int write(byte[] data) throws IOException {
            int written = mConnection.bulkTransfer(mWriteEndpoint, data, data.length, TIMEOUT);
            if (written < 0) {
                throw new IOException("Write to SAT failed");
            }
            return written;
        }

        @Override
        public synchronized int read(byte[] dest) {
            // Hands out up to dest.length bytes from the front and keeps the rest; with 10 bytes
            // held and a 4-byte dest, 4 are returned and 6 wait for the next read.
            byte[] received = mReceived.toByteArray();
            int count = Math.min(received.length, dest.length);
            System.arraycopy(received, 0, dest, 0, count);
            mReceived.reset();
            mReceived.write(received, count, received.length - count);
            return count;
        }

        @Override
        public synchronized void prepare() {
            mReceived.reset();
            mUnpolled = 0;
        }

        @Override
        public void release() {
            prepare();
        }

        /**
         * 1 when the SAT acknowledged the frame; bytes after the ACK wait for the next poll.
         */
        @Override
        public synchronized int readStatus() {
            int count = mConnection.bulkTransfer(mReadEndpoint, mBuffer, mBuffer.length, TIMEOUT);
            // A failed or empty transfer, or a reply that doesn't start with ACK, gives 0, and the
            // bytes read are dropped.
            if (count <= 0 || mBuffer[0] != ACK) {
                return 0;
            }
            // Skips the ACK byte; with count 5, the 4 bytes after it are kept and counted as
            // unpolled.
            mReceived.write(mBuffer, 1, count - 1);
            mUnpolled += count - 1;
            return 1;
        }

        /**
         * Collects what arrived and returns how many bytes came since the previous poll.
         */
        @Override
        public synchronized int pollAck() {
            // A transfer that returns nothing adds no bytes, but the earlier count is still
            // returned and cleared.
            int count = mConnection.bulkTransfer(mReadEndpoint, mBuffer, mBuffer.length, TIMEOUT);
            if (count > 0) {
                mReceived.write(mBuffer, 0, count);
                mUnpolled += count;
            }
            // Returns readStatus's leftovers plus this transfer; 3 after an ACK and 7 here give
            // 10, and the next poll starts again from 0.
            int polled = mUnpolled;
            mUnpolled = 0;
            return polled;
        }

        @Override
        public Driver getDriver() {
            return SatGerDriver.this;
        }
    }
}
