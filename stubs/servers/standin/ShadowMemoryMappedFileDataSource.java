package standin;

import java.io.FileDescriptor;
import java.io.FileInputStream;
import java.io.IOException;
import java.nio.ByteBuffer;
import java.nio.channels.FileChannel;

import org.robolectric.annotation.ClassName;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.annotation.RealObject;
import org.robolectric.util.ReflectionHelpers;

/**
 * Stand-in for the memory mapping under Android's APK signature check (android.util.apk): the
 * platform's code builds a java.nio.DirectByteBuffer over the mapped file, which a JVM forbids, so
 * reading a package's signature fails under Robolectric. This shadow, named in a test's
 * {@code @Config(shadows = ...)}, reads the same bytes of the file instead, and the platform's
 * check runs on them as on a device.
 */
@Implements(className = "android.util.apk.MemoryMappedFileDataSource", isInAndroidSdk = false)
public class ShadowMemoryMappedFileDataSource {

    @RealObject
    private Object fonte;

    @Implementation
    protected void feedIntoDataDigester(@ClassName("android.util.apk.DataDigester") Object digester, long offset, int size)
            throws IOException {
        FileDescriptor arquivo = ReflectionHelpers.getField(fonte, "mFd");
        long inicio = ReflectionHelpers.<Long>getField(fonte, "mFilePosition") + offset;
        ByteBuffer bytes = ByteBuffer.allocate(size);
        // not closed: the descriptor stays the platform's
        FileChannel canal = new FileInputStream(arquivo).getChannel();
        while (bytes.hasRemaining() && canal.read(bytes, inicio + bytes.position()) >= 0) {
        }
        bytes.flip();
        ReflectionHelpers.callInstanceMethod(digester, "consume", ReflectionHelpers.ClassParameter.from(ByteBuffer.class, bytes));
    }
}
