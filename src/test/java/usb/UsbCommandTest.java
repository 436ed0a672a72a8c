/*
 * Checks the USB commands against a simulated FTDI device whose requests are logged as strings and
 * whose EEPROM words can be read and set directly. A command is built on a connection from the
 * helper, and the test then compares the request log and the EEPROM words. Command constructors
 * read one word, and only when it reads blank do they go on to the probe write and the erase. The
 * probes' checkPresent calls are tested separately, along with ReadBuffer marking and UsbId
 * equality.
 */
package usb;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;

import android.app.Application;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

import java.util.Arrays;
import java.util.List;
import java.util.function.Function;

import standin.FtdiDeviceStandIn;
import standin.UsbStandIn;

@RunWith(RobolectricTestRunner.class)
@Config(application = Application.class, shadows = UsbStandIn.ShadowConnection.class)
public class UsbCommandTest {

    /**
     * JUnit makes a new test instance for each test, so each test starts with a fresh device, and
     * all connections within a test share it and its request log.
     */
    private final FtdiDeviceStandIn ftdi = new FtdiDeviceStandIn(64);

    /**
     * The fields are set directly rather than through opening, so a closed connection still holds
     * a device connection, and port index 1 is the default that a test may change.
     */
    private UsbConnection connection(boolean opened) {
        ftdi.attach(true);
        UsbConnection connection = new UsbConnection();
        connection.opened = opened;
        connection.deviceConnection = UsbStandIn.usbManager().openDevice(ftdi.device);
        connection.portIndex = 1;
        return connection;
    }

    /** Each command reads its word; a blank one leads to the probe write, then the erase. */
    @Test
    public void commandsProbeAndEraseABlankEeprom() {
        // Each command is paired by position with the EEPROM word it reads: Config reads 10, Init
        // and Reset read 12, and Flush reads 15.
        List<Function<UsbConnection, UsbCommand>> commands = Arrays.asList(
                ConfigCommand::new, InitCommand::new, ResetCommand::new, FlushCommand::new);
        int[] words = {10, 12, 12, 15};
        for (int i = 0; i < words.length; i++) {
            // The log is cleared on every pass, so get(0) is this command's first request and not
            // one left from the command before.
            ftdi.requests.clear();
            commands.get(i).apply(connection(true));
            assertEquals("90@" + words[i] + "/16", ftdi.requests.get(0));
            assertEquals("91@192/16", ftdi.requests.get(1));
            assertEquals("92@0/16", ftdi.requests.get(ftdi.requests.size() - 1));
            // The erase leaves word 0 at 0xFFFF, although the probe wrote 192 there before it.
            assertEquals(0xFFFF, ftdi.eeprom[0]);
        }
    }

    @Test
    public void programmedEepromIsLeftAlone() {
        // A word that is not blank stops the command after its read, so the log holds the read
        // alone and the word keeps its value.
        ftdi.eeprom[10] = 0x1234;
        new ConfigCommand(connection(true));
        assertEquals(Arrays.asList("90@10/16"), ftdi.requests);
        assertEquals(0x1234, ftdi.eeprom[10]);
    }

    @Test
    public void failedProbeWriteErasesNothing() {
        ftdi.writeProtected = true;
        new ConfigCommand(connection(true));
        assertFalse(ftdi.requests.toString().contains("92@"));
    }

    @Test
    public void readRegisterIsLittleEndianBelow0x400() {
        ftdi.eeprom[3] = 0x1234;
        UsbCommand command = new UsbCommand(connection(true));
        assertEquals(0x1234, command.readRegister((short) 3));
        // Address 0x400 gives -1 without a request, since the log still holds only the read of
        // word 3.
        assertEquals(-1, command.readRegister((short) 0x400));
        assertEquals(1, ftdi.requests.size());
    }

    /** The probes write at latency 0x77 and restore the latency they found, or 255 on a closed port. */
    @Test
    public void probesWriteAtLatency0x77() {
        List<Function<UsbConnection, UsbCommand>> probes = Arrays.asList(ProbeFirst::new, ProbeSecond::new);
        for (Function<UsbConnection, UsbCommand> probe : probes) {
            ftdi.requests.clear();
            ftdi.latency = 16;
            // The probe must send the 0a and 09 requests first, then the write of 192 (0xC0) and a
            // second 09, both tagged 119 (0x77); after that the latency is back at the 16 set
            // above.
            assertTrue(probe.apply(connection(true)).checkPresent((short) 0xC0));
            assertEquals(Arrays.asList("0a@1/16", "09@1/16", "91@192/119", "09@1/119"), ftdi.requests);
            assertEquals(16, ftdi.latency);
            assertEquals(0xC0, ftdi.eeprom[0]);

            probe.apply(connection(false)).checkPresent((short) 0xC0);
            assertEquals(255, ftdi.latency);
        }
    }

    /** A probe works on its own connection, though another probe was built after it. */
    @Test
    public void probeChecksItsOwnConnection() {
        List<Function<UsbConnection, UsbCommand>> probes = Arrays.asList(ProbeFirst::new, ProbeSecond::new);
        for (Function<UsbConnection, UsbCommand> probe : probes) {
            UsbCommand first = probe.apply(connection(true));
            UsbConnection other = connection(true);
            other.portIndex = 2;
            probe.apply(other);
            ftdi.requests.clear();
            // The entries still carry 1, the first connection's port index, and not the 2 of the
            // probe built later.
            first.checkPresent((short) 0xC0);
            assertEquals(Arrays.asList("0a@1/16", "09@1/16", "91@192/119", "09@1/119"), ftdi.requests);
        }
    }

    @Test
    public void readBufferAndUsbIdRules() {
        ReadBuffer buffer = new ReadBuffer(8);
        buffer.marked = true;
        buffer.mark = 5;
        // Unmarking at 4 leaves a mark at 5 in place, and so does clearing the buffer; only
        // unmarkAt(5) removes it.
        buffer.unmarkAt(4);
        buffer.clearBuffer();
        assertTrue(buffer.isMarked());
        buffer.unmarkAt(5);
        assertFalse(buffer.isMarked());

        UsbId id = new UsbId(0x0403, 0x6001);
        // Ids are equal only when the vendor and product ids both match, and toString prints each
        // as four hex digits.
        assertEquals(new UsbId(0x0403, 0x6001), id);
        assertNotEquals(new UsbId(0x0403, 0x6010), id);
        assertEquals("Vendor: 0403, Product: 6001", id.toString());
    }
}
