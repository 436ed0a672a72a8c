package ds100.usb;

import android.util.Log;

import java.util.Arrays;

/**
 * Trace of the DS100i link: each call goes to the Android log under the tag "DS100i", marked with
 * its level (2 = main, 3 = function). isValidFrame tells when a reply is complete.
 */
public class TraceLogger {

    private static final String TAG = "DS100i";
    // The DS100i ends each reply with ETX
    private static final byte ETX = 0x03;

    public void logStart(String method, int level, String[] params) {
        log(level, method + " inicio " + Arrays.toString(params));
    }

    public void log(int level, String msg) {
        Log.d(TAG, "[" + level + "] " + msg);
    }

    public void logEnd(String method) {
        log(2, method + " fim");
    }

    /**
     * True when the last byte received, before the zero padding of the buffer, is ETX.
     */
    public boolean isValidFrame(byte[] buffer) {
        int last = buffer.length - 1;
        while (last >= 0 && buffer[last] == 0) {
            last--;
        }
        return last >= 0 && buffer[last] == ETX;
    }
}
