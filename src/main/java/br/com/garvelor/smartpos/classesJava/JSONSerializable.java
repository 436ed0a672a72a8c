/*
 * Contract for types that turn themselves into a TJSONObject, possibly throwing DBXException.
 */
package br.com.garvelor.smartpos.classesJava;

public interface JSONSerializable {
    TJSONObject asJSONObject() throws DBXException;
}
