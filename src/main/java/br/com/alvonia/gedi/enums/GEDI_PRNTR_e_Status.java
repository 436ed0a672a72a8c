package br.com.alvonia.gedi.enums;

/** Estado da impressora; OK quando pronta para imprimir. */
public enum GEDI_PRNTR_e_Status {
    OK, OUT_OF_PAPER, ERROR
}
