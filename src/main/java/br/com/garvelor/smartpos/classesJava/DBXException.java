package br.com.garvelor.smartpos.classesJava;

/**
 * Carries a failure of a DataSnap call: the server's {"error":...} message, or the cause that kept
 * the reply from being read.
 */
public class DBXException extends Exception {

    public DBXException(String message) {
        super(message);
    }

    public DBXException(Throwable cause) {
        super(cause.getMessage(), cause);
    }
}
