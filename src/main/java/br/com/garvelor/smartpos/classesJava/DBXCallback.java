/*
 * Abstract callback: subclasses map a JSON value and index to another.
 */
package br.com.garvelor.smartpos.classesJava;

public abstract class DBXCallback {
    public abstract TJSONValue execute(TJSONValue value, int index);
}
