/*
 * Card slots with fixed numbers: USER is 0, SAM_1 to SAM_4 are 1 to 4.
 */
package br.com.alvonia.gedi.enums;

public enum GEDI_SMART_e_Slot {
    USER(0), SAM_1(1), SAM_2(2), SAM_3(3), SAM_4(4);

    private final int value;

    GEDI_SMART_e_Slot(int value) {
        this.value = value;
    }

    public int getValue() {
        return value;
    }
}
