/*
 * Empty marker interface; it declares no methods and only tags implementing types.
 */
package br.com.garvelor.smartpos.classesJava;

public interface TableType {}
