package com.bellevan.library.smartpos.util;

import android.content.Context;

/** Stand-in for the bellevan SDK's preferences helper: keeps the SDK's log flag. */
public class SpUtil {
    public static void setLogFlagInt(Context context, int flag) {
        context.getSharedPreferences("bellevan_sdk", Context.MODE_PRIVATE).edit().putInt("logFlag", flag).apply();
    }
}
