/*
 * Subclass of DBXValue that declares no members, inheriting all behavior.
 */
package br.com.garvelor.smartpos.classesJava;

public class TDBXUInt8Value extends DBXValue {}
