/*
 * Drives each SatGerLib command against the USB SAT device that SatDeviceStandIn attaches, with
 * USB connections shadowed by UsbStandIn.ShadowConnection and SatGerLib left uninstrumented. Every
 * test builds the library through start() or connected(), which also run the delayed device scan
 * and wait for the serial I/O manager. The expected answers are the request fields joined by '|'
 * behind "00000|", as the attached device returns them. Other tests cover a device whose
 * permission arrives later, no device, a device that never answers, and session numbers chosen by
 * their byte sum.
 */
package com.gardera.alvonia.sat.satger;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertThrows;

import android.app.Application;
import android.content.Intent;
import android.hardware.usb.UsbManager;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.junit.runners.model.FrameworkMethod;
import org.junit.runners.model.InitializationError;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.internal.bytecode.InstrumentationConfiguration;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.util.ReflectionHelpers;

import java.nio.charset.StandardCharsets;
import java.util.concurrent.TimeUnit;

import standin.SatDeviceStandIn;
import standin.UsbStandIn;

@RunWith(SatGerLibTest.NativeLibRunner.class)
@Config(application = Application.class, shadows = UsbStandIn.ShadowConnection.class)
public class SatGerLibTest {

    /** Leaves SatGerLib as it is, so that its native request builders come from libSatGerLib. */
    public static class NativeLibRunner extends RobolectricTestRunner {
        public NativeLibRunner(Class<?> testClass) throws InitializationError {
            super(testClass);
        }

        @Override
        protected InstrumentationConfiguration createClassLoaderConfig(FrameworkMethod method) {
            // Robolectric replaces the native methods of the classes it instruments, so excluding
            // SatGerLib keeps its native declarations bound to the real library.
            return new InstrumentationConfiguration.Builder(super.createClassLoaderConfig(method))
                    .doNotInstrumentClass(SatGerLib.class.getName()).build();
        }
    }

    private final SatDeviceStandIn sat = new SatDeviceStandIn();
    private SatGerLib lib;

    private SatGerLib start() {
        lib = new SatGerLib(RuntimeEnvironment.getApplication(), null);
        waitForStandby();
        return lib;
    }

    private SatGerLib connected() {
        sat.attach(true);
        return start();
    }

    /** Runs the delayed scan; the runner that connect() started takes commands once in STANDBY. */
    private void waitForStandby() {
        // Advancing the main looper clock by 10 ms runs the tasks posted with delays up to that.
        ShadowLooper.idleMainLooper(10, TimeUnit.MILLISECONDS);
        // Returns at once when no serial I/O manager exists, as when no device is attached;
        // otherwise it yields until that manager's state reads 2.
        while (parser().getSerialIoManager() != null && parser().getSerialIoManager().getState() != 2) {
            Thread.yield();
        }
    }

    private SatGerProtocolParser parser() {
        // mParser is private, so it is read by reflection on each call.
        return ReflectionHelpers.getField(lib, "mParser");
    }

    @After
    public void stopRunner() {
        if (parser().getSerialIoManager() != null) {
            // Only a manager that exists is touched; a test with no device leaves
            // getSerialIoManager null.
            parser().getSerialIoManager().state = 5;
        }
    }

    @Test
    public void associarAssinatura() throws Exception {
        assertEquals("00000|AssociarAssinatura|1|123456789|11222333000181|assinatura",
                connected().AssociarAssinatura(1, "123456789", "11222333000181", "assinatura"));
    }

    @Test
    public void ativarSAT() throws Exception {
        assertEquals("00000|AtivarSAT|2|1|123456789|11222333000181|35",
                connected().AtivarSAT(2, 1, "123456789", "11222333000181", 35));
    }

    @Test
    public void bloquearSAT() throws Exception {
        assertEquals("00000|BloquearSAT|3|123456789", connected().BloquearSAT(3, "123456789"));
    }

    @Test
    public void cancelarUltimaVenda() throws Exception {
        assertEquals("00000|CancelarUltimaVenda|4|123456789|11222333000181|<CFeCanc/>",
                connected().CancelarUltimaVenda(4, "123456789", "11222333000181", "<CFeCanc/>"));
    }

    @Test
    public void configurarInterfaceDeRede() throws Exception {
        assertEquals("00000|ConfigurarInterfaceDeRede|5|123456789|<config/>",
                connected().ConfigurarInterfaceDeRede(5, "123456789", "<config/>"));
    }

    @Test
    public void consultarNumeroSessao() throws Exception {
        assertEquals("00000|ConsultarNumeroSessao|6|123456789|5",
                connected().ConsultarNumeroSessao(6, "123456789", 5));
    }

    @Test
    public void consultarSAT() throws Exception {
        assertEquals("00000|ConsultarSAT|7", connected().ConsultarSAT(7));
    }

    @Test
    public void consultarStatusOperacional() {
        assertEquals("00000|ConsultarStatusOperacional|8|123456789",
                connected().ConsultarStatusOperacional(8, "123456789"));
    }

    @Test
    public void desbloquearSAT() throws Exception {
        assertEquals("00000|DesbloquearSAT|9|123456789", connected().DesbloquearSAT(9, "123456789"));
    }

    @Test
    public void enviarDadosVenda() {
        assertEquals("00000|EnviarDadosVenda|10|123456789|<CFe>Gasolina comum</CFe>",
                connected().EnviarDadosVenda(10, "123456789", "<CFe>Gasolina comum</CFe>"));
    }

    @Test
    public void extrairLogs() throws Exception {
        assertEquals("00000|ExtrairLogs|11|123456789", connected().ExtrairLogs(11, "123456789"));
    }

    @Test
    public void testeFimAFim() throws Exception {
        assertEquals("00000|TesteFimAFim|12|123456789|<CFe/>", connected().TesteFimAFim(12, "123456789", "<CFe/>"));
    }

    @Test
    public void trocarCodigoDeAtivacao() throws Exception {
        assertEquals("00000|TrocarCodigoDeAtivacao|13|123456789|1|987654321|987654321",
                connected().TrocarCodigoDeAtivacao(13, "123456789", 1, "987654321", "987654321"));
    }

    @Test
    public void versaoDllGerSAT() {
        // Needs no device: start() without attach is enough for the version string.
        assertEquals("GERSAT LIB Android Ver. 2.4", start().VersaoDllGerSAT());
    }

    @Test
    public void atualizarSATAnswersThenLetsTheSatGo() throws Exception {
        // The request name is AtualizarSoftwareSAT though the method is AtualizarSAT, and once it
        // is answered the next command on the same lib fails to connect.
        assertEquals("00000|AtualizarSoftwareSAT|14|sat.bin", connected().AtualizarSAT(14, "sat.bin"));
        assertThrows(SatGerConnectionManager.ConnectionFailedException.class, () -> lib.ConsultarSAT(15));
    }

    @Test
    public void satConnectsOnceThePermissionIsGranted() throws Exception {
        // attach(false) plugs the device in without USB permission, so the first command cannot
        // connect.
        sat.attach(false);
        start();
        assertThrows(SatGerConnectionManager.ConnectionFailedException.class, () -> lib.ConsultarSAT(16));

        // The granted-permission broadcast, carrying the same device, lets the library connect;
        // waitForStandby then waits for the new manager.
        RuntimeEnvironment.getApplication().sendBroadcast(new Intent("com.android.example.USB_PERMISSION")
                .putExtra(UsbManager.EXTRA_DEVICE, sat.device)
                .putExtra(UsbManager.EXTRA_PERMISSION_GRANTED, true));
        waitForStandby();
        assertEquals("00000|ConsultarSAT|16", lib.ConsultarSAT(16));
    }

    @Test
    public void withoutSatEveryCommandFails() {
        assertThrows(SatGerConnectionManager.ConnectionFailedException.class, () -> start().ConsultarSAT(17));
    }

    @Test
    public void silentSatGivesAnError() throws Exception {
        sat.answers = false;
        // A device that does not answer yields an error string as the return value, not an
        // exception.
        assertEquals("Erro: Byte de início de mensagem não foi encontrado!", connected().ConsultarSAT(18));
    }

    /** Session numbers whose request, then answer, sums to 0x03: that CHK goes as 0x04 both ways. */
    @Test(timeout = 20000)
    public void checksumThatWouldReadAsTheEndGoesAs0x04() throws Exception {
        // For ConsultarSAT| the bytes add to 1311, which is 31 modulo 256, so the digits must add
        // to 228 modulo 256; fewer than five digits reach 228 only as 9999, so asked is 9999.
        int asked = sessionSummingTo3("ConsultarSAT|");
        // The 00000| prefix adds 364, leaving 139 modulo 256, so the digits must add to 120 modulo
        // 256; the first reachable total is 376 with seven digits, which makes answered 1039999
        // and the loop counts that far before anything is sent.
        int answered = sessionSummingTo3("00000|ConsultarSAT|");
        assertEquals("00000|ConsultarSAT|" + asked, connected().ConsultarSAT(asked));
        assertEquals("00000|ConsultarSAT|" + answered, lib.ConsultarSAT(answered));
    }

    private static int sessionSummingTo3(String prefix) {
        // Searches upward from 1 with no bound, returning the first session whose prefixed text
        // has a byte sum whose low 8 bits equal 3.
        for (int session = 1; ; session++) {
            int sum = 0;
            for (byte b : (prefix + session).getBytes(StandardCharsets.UTF_8)) {
                sum += b;
            }
            if ((sum & 0xFF) == 3) {
                return session;
            }
        }
    }
}
