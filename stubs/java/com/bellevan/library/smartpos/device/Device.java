package com.bellevan.library.smartpos.device;

import android.content.Context;

/** Stand-in for the bellevan SDK's device handle (beeper, LEDs), which the app only fetches. */
public class Device {
    private static Device instance;

    public static synchronized Device getInstance(Context context) {
        if (instance == null) {
            instance = new Device();
        }
        return instance;
    }
}
