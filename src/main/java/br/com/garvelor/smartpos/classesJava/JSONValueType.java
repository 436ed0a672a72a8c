/*
 * Enumerates the seven kinds of JSON value, with true and false separate.
 */
package br.com.garvelor.smartpos.classesJava;

public enum JSONValueType {
    JSONObject, JSONArray, JSONString, JSONNumber, JSONTrue, JSONFalse, JSONNull;
}
