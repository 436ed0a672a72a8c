/*
 * Tests SerialPort against the POS service that PosServiceStandIn installs: getInstance yields a
 * port only after the service bind completes, data written comes back on read in both the
 * byte-array and ByteBuffer forms, and service and argument errors surface as exception messages.
 */
package com.bellevan.library.smartpos.serialport;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.os.Looper;

import com.bellevan.apiservice.PosServiceStandIn;
import com.bellevan.library.smartpos.servicemanager.ServiceManager;

import java.nio.ByteBuffer;
import java.util.Arrays;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;

/** The stand-in port has a loopback plug: what is written comes back on read. */
@RunWith(RobolectricTestRunner.class)
@Config(application = Application.class)
public class SerialPortTest {
    private SerialPort port;

    @Before
    public void setUp() {
        Application app = RuntimeEnvironment.getApplication();
        PosServiceStandIn.install(app);
        // Unbinding first means the next getInstance finds no bound service, which the assertNull
        // checks; idling the main looper then lets the bind finish.
        ServiceManager.unbindPosServer();
        assertNull(SerialPort.getInstance(app));
        shadowOf(Looper.getMainLooper()).idle();
        port = SerialPort.getInstance(app);
    }

    /**
     * Returns the message of whatever the call throws and fails the test when it throws nothing;
     * the trailing return is unreachable after fail.
     */
    private static String error(Call call) {
        try {
            call.run();
        } catch (Exception e) {
            return e.getMessage();
        }
        fail("no error");
        return null;
    }

    private interface Call {
        void run() throws Exception;
    }

    @Test
    public void writtenBytesComeBackThroughTheOpenPort() throws Exception {
        port.open(0, 9600);
        assertEquals(4, port.write("AT\r\n".getBytes(), 4));
        byte[] in = new byte[64];
        assertEquals(4, port.read(in, 100));
        assertArrayEquals("AT\r\n".getBytes(), Arrays.copyOf(in, 4));

        assertEquals(2, port.write(ByteBuffer.wrap("OK".getBytes()), 2));
        ByteBuffer buffer = ByteBuffer.allocate(8);
        // read advances the buffer's position by the bytes it takes, so position() marks the end
        // of the two echoed bytes.
        assertEquals(2, port.read(buffer, 100));
        assertEquals("OK", new String(buffer.array(), 0, buffer.position()));
        port.close();
    }

    @Test
    public void errorsOfTheServiceAndOfTheArgumentsAreReported() throws Exception {
        // The three open variants fail at different points: port 2 with the port message, the
        // baud-only open(1234) at init, and a name without the /dev/ prefix at openEx.
        assertEquals("port error ", error(() -> port.open(2, 9600)));
        assertEquals("init error 1", error(() -> port.open(1234)));
        assertEquals("openEx error 2", error(() -> port.open("ttyS1", 9600)));
        port.open("/dev/ttyS1", 115200);
        port.close();
        assertEquals("SerialPort is error", error(() -> port.read(new byte[8], 100)));
        assertEquals("error 1", error(() -> port.close()));
    }
}
