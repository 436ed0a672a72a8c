package br.com.alvonia.gedi.enums;

/**
 * Codigos de retorno de erro da Gedi.
 */
public enum GEDI_e_Ret {
    /** Any code that has no constant of its own. */
    UNKNOWN(-1),
    BUFFER_NOT_ENOUGH(10006),
    POWER_NO_BATTERY(10600),
    PRNTR_ERROR(11100),
    SMART_ERROR(11300),
    SMART_NOT_PRESENT(11301),
    SMART_DETECT_ERROR(11303),
    SMART_NOT_ACTIVE(11314),
    COMM_ERROR(11400);

    private final int value;

    GEDI_e_Ret(int value) {
        this.value = value;
    }

    /** Takes any code: one without a constant gives UNKNOWN. */
    public static GEDI_e_Ret valueOf(int value) {
        for (GEDI_e_Ret ret : values()) {
            if (ret.value == value) {
                return ret;
            }
        }
        return UNKNOWN;
    }
}
