/*
 * Opens BalancaUranoComunicacao on a UranoScale attached through
 * TecToyPerifericosTest.balancaNaUsb and sends one 0x05 byte. It then checks that read returns the
 * whole reply, up to and including the P01 terminator.
 */
package br.com.brirelor.tectoy.service;

import static org.junit.Assert.assertEquals;

import android.app.Application;
import android.hardware.usb.UsbDevice;

import com.hoho.android.usbserial.driver.UsbSerialProber;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;

import java.nio.charset.StandardCharsets;

import urano.UranoScale;

@RunWith(RobolectricTestRunner.class)
@Config(application = Application.class)
public class BalancaUranoComunicacaoTest {

    @Test
    public void leARespostaDaBalancaAteOTerminadorP01() {
        Application app = RuntimeEnvironment.getApplication();
        UranoScale balanca = new UranoScale();
        // A weight of 2500 comes back as 002.500, with three digits on each side of the point.
        balanca.setWeight(2500, false);
        UsbDevice usb = br.com.brirelor.tectoy.TecToyPerifericosTest.balancaNaUsb(app, balanca);
        BalancaUranoComunicacao comunicacao = new BalancaUranoComunicacao();
        try {
            comunicacao.open(app);
            comunicacao.write(new byte[]{0x05});
            assertEquals("PESO 002.500 P01", new String(comunicacao.read(1), StandardCharsets.US_ASCII));
        } finally {
            // Closing and detaching in finally release the port and leave the shared prober
            // without the scale for other tests.
            comunicacao.close();
            UsbSerialProber.attach(usb.getDeviceName(), null);
        }
    }
}
