package device.control;

/**
 * Adds open, close, status and flush operations to the Port contract.
 */
public abstract class AbstractPort implements Port {

    public abstract void open();

    public abstract void close();

    public abstract int getStatus();

    public abstract void flush();

    @Override
    public final String toString() {
        throw null;
    }

}
