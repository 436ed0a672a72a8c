package br.com.alvonia.gedi.enums;

/** Protocolo do cartao. */
public enum GEDI_SMART_e_Type {
    T0, T1
}
