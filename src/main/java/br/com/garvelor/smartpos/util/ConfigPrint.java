package br.com.garvelor.smartpos.util;

/**
 * Print settings of the Alvonia printer. PrincipalActivity only declares a field of this type; no
 * code reads or sets any of its values.
 */
public class ConfigPrint {
}
