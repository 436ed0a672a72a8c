/*
 * Plain redemption periods with no attached values; NONE means no period.
 */
package br.com.garvelor.smartpos.enuns;

public enum PeriodoResgate {
    NONE,
    ULT_7_DIAS,
    ONTEM,
    HOJE
}
