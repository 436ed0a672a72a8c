package ds100.usb;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertThrows;
import static org.junit.Assert.assertTrue;

import android.app.Application;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;

import java.nio.charset.StandardCharsets;

import standin.Ds100DeviceStandIn;
import standin.UsbStandIn;

@RunWith(RobolectricTestRunner.class)
@Config(application = Application.class, shadows = UsbStandIn.ShadowConnection.class)
public class UsbCommunicatorTest {

    private final Ds100DeviceStandIn ds100 = new Ds100DeviceStandIn();

    private UsbCommunicator open() {
        ds100.attach(true);
        return new UsbCommunicator(RuntimeEnvironment.getApplication());
    }

    @Test
    public void commandAndAnswerTravelOverBulkTransfers() throws Exception {
        UsbCommunicator communicator = open();
        String command = "LER_CARTAO;TIMEOUT=30;MENSAGEM=APROXIME_OU_INSIRA_O_CARTAO;VALOR=150,00";
        assertEquals(1, communicator.writeData(command));
        assertEquals(command, ds100.received.toString("UTF-8"));

        // the answer comes in 64-byte pieces, until the one that ends with ETX
        StringBuffer answer = new StringBuffer();
        assertEquals(1, communicator.readData(answer, 500));
        assertEquals("\u0002OK " + command + "\u0003", answer.toString());

        communicator.closeConnection();
        assertEquals("Porta USB ja fechada",
                assertThrows(Exception.class, communicator::closeConnection).getMessage());
    }

    @Test
    public void longCommandGoesIn15000BytePackets() throws Exception {
        String command = new String(new char[32000]).replace('\0', 'A');
        open().writeData(command);
        assertEquals(3, ds100.writes);
        assertEquals(command, ds100.received.toString("UTF-8"));
    }

    @Test
    public void readingWithoutAnswerFails() {
        Exception e = assertThrows(Exception.class, () -> open().readData(new StringBuffer(), 100));
        assertEquals("Erro ao realizar leitura na porta USB", e.getMessage());
    }

    @Test
    public void openingWithoutTheDeviceFails() {
        Exception e = assertThrows(Exception.class, () -> new UsbCommunicator(RuntimeEnvironment.getApplication()));
        assertEquals("Nao existem dispositivos conectados", e.getMessage());
    }

    @Test
    public void openingBeforeThePermissionIsGrantedAsksForIt() {
        ds100.attach(false);
        Exception e = assertThrows(Exception.class, () -> new UsbCommunicator(RuntimeEnvironment.getApplication()));
        assertEquals("Permissao de acesso ao dispositivo USB solicitada", e.getMessage());
    }

    @Test
    public void frameIsCompleteAtEtx() {
        TraceLogger logger = new TraceLogger();
        assertTrue(logger.isValidFrame("\u0002OK\u0003\0\0".getBytes(StandardCharsets.UTF_8)));
        assertFalse(logger.isValidFrame("\u0002OK\0\0".getBytes(StandardCharsets.UTF_8)));
        assertFalse(logger.isValidFrame(new byte[4]));
    }
}
