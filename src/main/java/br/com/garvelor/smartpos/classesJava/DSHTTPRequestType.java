/*
 * Enumerates four HTTP request methods, in ordinal declaration order.
 */
package br.com.garvelor.smartpos.classesJava;

public enum DSHTTPRequestType {
    GET, POST, PUT, DELETE;
}
