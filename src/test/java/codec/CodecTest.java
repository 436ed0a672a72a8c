/*
 * Checks that a Codec subclass survives Java serialization with its field values and can still
 * convert afterwards.
 */
package codec;

import static org.junit.Assert.assertEquals;

import org.junit.Test;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;

import result.ConversionResult;

public class CodecTest {

    /**
     * Counts convert calls in a non-transient field, so the count shows whether state crossed the
     * stream.
     */
    private static class CountingCodec extends Codec<String> {
        int conversions;

        @Override
        public ConversionResult convert(Object obj) {
            conversions++;
            return new ConversionResult();
        }
    }

    /** A codec goes through serialization with its fields and still converts. */
    @Test
    public void codecIsSerializable() throws Exception {
        CountingCodec codec = new CountingCodec();
        codec.convert("x");
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        try (ObjectOutputStream out = new ObjectOutputStream(bytes)) {
            out.writeObject(codec);
        }
        CountingCodec copy = (CountingCodec) new ObjectInputStream(
                new ByteArrayInputStream(bytes.toByteArray())).readObject();
        // One conversion ran before writing, so the copy read back must hold 1, not the default 0.
        assertEquals(1, copy.conversions);
        assertEquals(ConversionResult.class, copy.convert("y").getClass());
    }
}
