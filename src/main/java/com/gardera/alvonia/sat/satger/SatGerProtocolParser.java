/*
 * Frames text commands for a serial device and collects its framed replies. sendData clears the
 * shared reply buffer and the answered flag, then writes 0x02, the command bytes, a one-byte
 * additive checksum and 0x03 to the port from getSatPort(). A DeviceRunner, queued by
 * startIoManager on a single-thread executor, calls back into mListener: onNewData copies bytes
 * from 0x02 through 0x03 into that buffer, and acNotify, when called, wakes receiveSATAnswer.
 * receiveSATAnswer then strips the markers, checks the checksum and returns the payload as a
 * String. The mListener object is the lock and wait/notify monitor that keeps these steps in
 * order.
 */
package com.gardera.alvonia.sat.satger;

import android.app.Activity;
import android.content.Context;
import android.util.Log;

import device.control.DeviceRunner;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.util.Arrays;
import java.util.Objects;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

public class SatGerProtocolParser {

    /**
     * Upper bound on what one onNewData call takes from the port, since a single read fills at
     * most this 16 KiB buffer.
     */
    private static final int PKG_SIZE = 16 * 1024;

    private Context context;
    private static final boolean DEBUG = false;
    private String TAG = "SatDriverParser";
    private Logger logger;

    private SatGerConnectionManager mConnectionManager;
    private String currentCmd;  // Used for re-transmission of the last command
    /**
     * Reply bytes gathered by onNewData across reads, from a 0x02 up to its 0x03. Only sendData
     * clears it, at the start of each exchange.
     */
    private ByteArrayOutputStream bos = new ByteArrayOutputStream();
    private boolean answered;  // Set by acNotify, cleared by each sendData

    public SatGerProtocolParser(Context context, SatGerConnectionManager mConnectionManager) {
        this.context = context;
        this.mConnectionManager = mConnectionManager;
        currentCmd = "";
    }

    /**
     * One worker thread, so a runner submitted by startIoManager only starts running after the
     * previous runner's run has returned.
     */
    private final ExecutorService mExecutor = Executors.newSingleThreadExecutor();
    protected DeviceRunner mSerialIoManager;

    protected final DeviceRunner.RunListener mListener = new DeviceRunner.RunListener() {

        // Kept across onNewData calls so that a frame split over several reads keeps accumulating
        // in bos. Both flags are reset once the 0x03 has been copied.
        boolean foundStart = false;
        boolean foundEnd = false;
        int endIndex;

        // Returns false while the frame is still open and true once its 0x03 is copied; bytes
        // after that 0x03 in the same read are not copied. Example: a read of 41 02 41 leaves bos
        // at 02 41 and returns false, then a read of 42 03 makes it 02 41 42 03 and returns true.
        @Override
        public boolean onNewData() {

            String received = new String();
            endIndex = 0;

            byte[] buffer = new byte[PKG_SIZE];
            int size = mConnectionManager.getSatPort().read(buffer);
            received = new String(buffer, 0, size);
            Logger.addRecordToLog(TAG + ": [DEBUG] Received: " + received);

            // Bytes before the 0x02 are skipped; the frame is complete at its 0x03
            for (int i = 0; i < size && !foundEnd; i++) {
                if (buffer[i] == 0x02) {
                    foundStart = true;
                }
                if (foundStart) {
                    bos.write(buffer[i]);
                    if (buffer[i] == 0x03) {
                        foundEnd = true;
                        endIndex = i;
                    }
                }
            }

            if (!foundEnd) {
                return false;
            }
            foundStart = false;
            foundEnd = false;
            return true;
        }

        // Resends the stored command through sendData's NACK_RETRY path, which also clears bos and
        // answered, so the reply to the resend is waited for anew. A failed resend is only logged.
        public void onNackReceived() {
            try {
                sendData("NACK_RETRY");
            } catch (IOException ioe) {
                Log.e(TAG, "Unable to resend CMD.");
                Logger.addRecordToLog(TAG + ": [ERROR] Unable to resend CMD.");
            }
        }

        @Override
        public void acNotify() {
            // Holding the mListener monitor is required for notify() and also makes the write to
            // answered visible to the thread waiting in receiveSATAnswer.
            synchronized (mListener) {
                answered = true;
                mListener.notify();
            }
        }

        // Only logs, on the UI thread; context must be an Activity here, or the cast throws
        // ClassCastException.
        @Override
        public void onRunError(Exception e) {

            ((Activity) context).runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    Log.d(TAG, "Runner stopped.");
                    Logger.addRecordToLog(TAG + ": [DEBUG] Runner stopped.");
                }
            });
        }

        // Takes the payload between the first 0x02 and the last 0x03. The byte just before that
        // 0x03 is the checksum and must equal the payload's byte-wrapped sum, with 0x03 counted as
        // 0x04. Failures return a String starting with "Erro:" instead of throwing, so errors and
        // payloads arrive through the same return value.
        public String parseReturnMessage(byte[] rawMessage, int size) {

            byte sum = 0;
            byte nack_ack_code;
            byte[] finalMessage;
            int initIndex;
            int endIndex;

            // Empty input: 0 >= size 0 enters the loop, initIndex becomes 1, and the start-marker
            // error is returned.
            initIndex = 0;
            endIndex = size - 1;

            // Find byte 0x02
            while (initIndex >= size || rawMessage[initIndex] != 0x02) {
                initIndex++;
                if (initIndex >= size) {
                    Log.e(TAG, "Byte de início de mensagem não foi encontrado!");
                    Logger.addRecordToLog(TAG + ": [ERROR] " + "Byte de início de mensagem não foi encontrado!");
                    return "Erro: Byte de início de mensagem não foi encontrado!";
                }
            }

            // Find byte 0x03
            while (rawMessage[endIndex] != 0x03) {
                endIndex--;
                if (endIndex <= initIndex) {
                    Log.e(TAG, "Byte de final de mensagem não foi encontrado!");
                    Logger.addRecordToLog(TAG + ": [ERROR] " + "Byte de final de mensagem não foi encontrado!");
                    return "Erro: Byte de final de mensagem não foi encontrado!";
                }
            }

            // CHK byte
            nack_ack_code = rawMessage[--endIndex];

            // Generate byte array to store resultant message
            finalMessage = new byte[endIndex - initIndex - 1];
            // Example: 02 41 42 83 03 (size 5) gives initIndex 0, endIndex 4, the checksum at
            // index 3, and a payload length of 3-0-1 = 2. Copying indices 1..2 gives "AB", and
            // 0x41+0x42 = 0x83 matches.
            initIndex++;

            for (int i = initIndex; i < endIndex; i++) {
                sum += rawMessage[i];
                finalMessage[i - initIndex] = rawMessage[i];
            }

            // Check sum byte 0x03 case
            if (sum == 0x03) {
                // Mirrors sendData, which sends a checksum of 0x03 as 0x04.
                sum++;
            }

            // If CHK is not valid, return an error
            if (sum != nack_ack_code) {
                Log.e(TAG, "Checksum não confere!");
                Logger.addRecordToLog(TAG + ": [ERROR] " + "Checksum não confere!");
                return "Erro: Checksum não confere";
            }

            return new String(finalMessage);
        }

        @Override
        public String getReturnMessage() {

            byte[] bytes = bos.toByteArray();
            return parseReturnMessage(bytes, bytes.length);

        }
    };

    protected SatGerConnectionManager.Listener mIOListener = new SatGerConnectionManager.Listener() {

        // If the port is null, nothing is started and mSerialIoManager keeps its previous runner.
        // Otherwise a new runner is built around the current port and mListener and queued on
        // mExecutor.
        @Override
        public void startIoManager() {
            if (mConnectionManager.getSatPort() != null) {
                DeviceRunner oldRunner = mSerialIoManager;
                if (oldRunner != null) {
                    // Ask the running manager to stop
                    synchronized (oldRunner) {
                        // The old runner is flagged under its own monitor. The new one is still
                        // created straight away, but it only runs after the old one's run returns,
                        // because mExecutor has one thread.
                        if (oldRunner.getState() != 1) {
                            Log.d("c", "Stop requested");
                            Logger.addRecordToLog("c" + ": [DEBUG] Stop requested");
                            oldRunner.state = 5;
                        }
                    }
                }
                Log.i(TAG, "Starting io manager");
                Logger.addRecordToLog(TAG + ": [INFO] Starting io manager");
                mSerialIoManager = new DeviceRunner(mConnectionManager.getSatPort(), mListener);
                mExecutor.execute(mSerialIoManager);
            } else {
                Log.i(TAG, "Failed to start io manager");
                Logger.addRecordToLog(TAG + ": [INFO] Failed to start io manager");
            }
        }

    };

    public DeviceRunner getSerialIoManager() {
        return mSerialIoManager;
    }

    /**
     * Blocks until acNotify has set answered after the latest sendData, then parses bos under the
     * same lock so sendData cannot reset it mid-parse. The loop re-checks after spurious wake-ups,
     * and an interrupt ends the wait with InterruptedException.
     */
    public String receiveSATAnswer() throws InterruptedException {

        String resultAnswer;
        synchronized (mListener) {
            while (!answered) {
                mListener.wait();
            }
            resultAnswer = mListener.getReturnMessage();
        }

        return resultAnswer;
    }

    /**
     * Precondition: mSerialIoManager must already be set, through startIoManager or
     * setSerialIoManager, because setWaitingAck is called on it. getBytes converts the characters
     * with the platform default charset.
     */
    public void sendData(String cmd) throws IOException {

        byte[] buffer;
        int initIndex = 0;

        // Caso retransmissão, enviar o último comando novamente.
        if (Objects.equals(cmd, "NACK_RETRY")) {
            buffer = currentCmd.getBytes();
        }
        else {
            // Any other string, an empty one included, becomes the command that a later NACK_RETRY
            // resends.
            currentCmd = cmd;
            buffer = cmd.getBytes();
        }

        // CHK is the sum of the data bytes; a sum of 0x03 would read as the end marker, so it goes
        // as 0x04
        byte chk = 0;
        for (byte b : buffer) {
            // Byte addition wraps modulo 256, so data bytes summing to 0x103 give 0x03, which is
            // then sent as 0x04.
            chk += b;
        }
        if (chk == 0x03) {
            chk++;
        }
        // A new exchange: the reply collected for the previous one is dropped
        synchronized (mListener) {
            // Cleared before anything is written, so a reply that arrives quickly is not wiped
            // after it has been collected.
            bos.reset();
            answered = false;
        }

        try {

            mConnectionManager.getSatPort().prepare();
            mSerialIoManager.setWaitingAck();

            // write returns the number of bytes sent, so the start marker counts only if exactly
            // one byte went out.
            if (mConnectionManager.getSatPort().write(new byte[]{0x02}) == 1) {

                initIndex = mConnectionManager.getSatPort().write(buffer);

                // Keep sending the remainder while only part of the data went out
                while ((initIndex < buffer.length) && (initIndex > 0)) {
                    // Example: 10 data bytes with a first write of 4 leave the last 6 to be copied
                    // and written, and a return of 6 ends the loop. A write returning 0 also ends
                    // it with initIndex 0, which fails the check below.
                    buffer = Arrays.copyOfRange(buffer, initIndex, buffer.length);
                    initIndex = mConnectionManager.getSatPort().write(buffer);
                }

                if (initIndex > 0 && mConnectionManager.getSatPort().write(new byte[]{chk}) == 1
                        && mConnectionManager.getSatPort().write(new byte[]{0x03}) == 1) {

                    Log.d(TAG, "Data sent");
                    Logger.addRecordToLog(TAG + ": [DEBUG] Data sent");
                    return;
                }
            }

            Log.d(TAG, "Data NOT sent");
            Logger.addRecordToLog(TAG + ": [DEBUG] Data NOT sent");
            // This and any IOException from the port writes are caught just below and replaced by
            // one IOException with a fixed message, so callers cannot tell which step failed.
            throw new IOException();

        } catch (IOException e) {
            e.printStackTrace();
            throw new IOException("Failed to send command to SAT!");
        }
    }

    /**
     * Lets a runner be set from outside instead of through startIoManager; sendData uses whichever
     * runner was set last.
     */
    public void setSerialIoManager(DeviceRunner mSerialIoManager) {
        this.mSerialIoManager = mSerialIoManager;
    }

}
