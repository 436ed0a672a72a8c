/*
 * Three horizontal alignments a printer text can take.
 */
package br.com.alvonia.gedi.enums;

public enum GEDI_PRNTR_e_Alignment {
    LEFT, CENTER, RIGHT
}
