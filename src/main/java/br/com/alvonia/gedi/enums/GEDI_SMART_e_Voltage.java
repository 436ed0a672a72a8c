/*
 * Supply voltages a slot can apply to a card on reset.
 */
package br.com.alvonia.gedi.enums;

public enum GEDI_SMART_e_Voltage {
    VOLTAGE_1_8V, VOLTAGE_3V, VOLTAGE_5V
}
