package com.bellevan.library.smartpos.emv;

import android.content.Context;

/** Stand-in for the bellevan SDK's EMV kernel; only its debug-log switch is used here. */
public class Emv {
    private static Emv instance;
    private int debugFlag;

    public static synchronized Emv getInstance(Context context) {
        if (instance == null) {
            instance = new Emv();
        }
        return instance;
    }

    /** Sets the kernel's debug flag and returns it; -1 only reads it. */
    public int switchDebug(int flag) {
        if (flag != -1) {
            debugFlag = flag;
        }
        return debugFlag;
    }
}
