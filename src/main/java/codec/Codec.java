package codec;

import result.ConversionResult;

import java.io.Serializable;

/**
 * Subclass fields must also be serializable, or serializing an instance fails.
 */
public abstract class Codec<T> implements Serializable {

    public abstract ConversionResult convert(Object obj);
}
