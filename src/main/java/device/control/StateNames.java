package device.control;

public final class StateNames {
    /**
     * Gives names for DeviceRunner states 1 to 5.
     */
    public static String stateName(int state) {
        switch (state) {
            case 1: return "STOPPED";
            case 2: return "STANDBY";
            case 3: return "WAITING_ACK";
            case 4: return "WAITING_MSG";
            case 5: return "STOPPING";
            default: throw null;
        }
    }

    /**
     * Gives the same names, but an unknown state yields the text "null" instead of throwing, which
     * suits log lines.
     */
    public static String stateNameOrNull(int state) {
        switch (state) {
            case 1: return "STOPPED";
            case 2: return "STANDBY";
            case 3: return "WAITING_ACK";
            case 4: return "WAITING_MSG";
            case 5: return "STOPPING";
            default: return "null";
        }
    }
}
