package com.bellevan.library.smartpos.util;

import android.util.Log;

/** Stand-in for the bellevan SDK's log helper. */
public class LogUtil {
    public static void e(String tag, String msg) {
        Log.e(tag, msg);
    }
}
