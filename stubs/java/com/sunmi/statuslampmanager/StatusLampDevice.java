package com.sunmi.statuslampmanager;

import java.util.ArrayList;
import java.util.List;

/**
 * Stand-in for the status lamps of a Sunmi K2 and their service (a device, not available here):
 * keeps, in order, each command it is sent.
 */
public class StatusLampDevice extends IStateLamp.Stub {
    public static final String PACKAGE = "com.sunmi.statuslampmanager";
    public static final String ACTION = "com.sunmi.statuslamp.service";

    private final List<String> commands = new ArrayList<>();

    /** "turnOffAll", "setLamp onOff led" or "setLampLoop onOff onMs offMs led", in order. */
    public synchronized List<String> getCommands() {
        return new ArrayList<>(commands);
    }

    @Override
    public synchronized void turnOffAll() {
        commands.add("turnOffAll");
    }

    @Override
    public synchronized void setLamp(int onOff, String ledName) {
        commands.add("setLamp " + onOff + " " + ledName);
    }

    @Override
    public synchronized void setLampLoop(int onOff, int onMs, int offMs, String ledName) {
        commands.add("setLampLoop " + onOff + " " + onMs + " " + offMs + " " + ledName);
    }
}
