package br.com.garvelor.smartpos.classesJava;

/**
 * Stores the connection passed to its constructor and exposes it to subclasses; null is kept as
 * given.
 */
public class DSAdminRestClient {
    private DSRESTConnection Connection = null;

    public DSAdminRestClient(DSRESTConnection connection) {
        this.Connection = connection;
    }

    protected DSRESTConnection getConnection() {
        return this.Connection;
    }
}
