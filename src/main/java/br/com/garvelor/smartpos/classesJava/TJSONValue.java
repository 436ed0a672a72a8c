/*
 * Abstract JSON value base; redeclaring toString abstract forces each subclass to override it.
 */
package br.com.garvelor.smartpos.classesJava;

public abstract class TJSONValue {
    protected final String NullString = "null";

    public abstract Object getInternalObject();

    public abstract JSONValueType getJsonValueType();

    public abstract String toString();
}
