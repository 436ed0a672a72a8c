/*
 * Whether a card sits in the slot or not.
 */
package br.com.alvonia.gedi.enums;

public enum GEDI_SMART_e_Status {
    ABSENT, PRESENT
}
