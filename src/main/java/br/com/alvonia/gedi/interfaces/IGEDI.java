/*
 * Entry point that hands out the terminal's printer interface.
 */
package br.com.alvonia.gedi.interfaces;

public interface IGEDI {
    IPRNTR getPRNTR();
}
