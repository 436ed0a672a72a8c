/*
 * Int constants naming parameter directions, numbered 0 through 4, with no behavior.
 */
package br.com.garvelor.smartpos.classesJava;

public final class DSRESTParamDirection {
    public static final int Unknown = 0;
    public static final int Input = 1;
    public static final int Output = 2;
    public static final int InputOutput = 3;
    public static final int ReturnValue = 4;
}
