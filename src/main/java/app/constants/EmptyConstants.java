/*
 * Shared zero-length Object and byte arrays, for use wherever an empty array is needed.
 */
package app.constants;

public final class EmptyConstants {
    public static final Object[] EMPTY_OBJECTS = new Object[0];
    public static final byte[] EMPTY_BYTES = new byte[0];
}
