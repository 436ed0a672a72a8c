package com.ctrl.gpio;

import java.util.HashMap;
import java.util.Map;

/**
 * Stand-in for com.ctrl.gpio.Ioctl, the board maker's JNI that drives GPIO lines and switches the
 * UART to the printer. There is no GPIO here: each line keeps the value last set, and
 * convertPrinter has nothing to switch.
 */
public class Ioctl {

    private static final Map<Integer, Integer> lines = new HashMap<>();

    public static synchronized void activate(int gpio, int value) {
        lines.put(gpio, value);
    }

    public static synchronized int get_status(int gpio) {
        Integer value = lines.get(gpio);
        return value == null ? 0 : value;
    }

    public static void convertPrinter() {
    }
}
