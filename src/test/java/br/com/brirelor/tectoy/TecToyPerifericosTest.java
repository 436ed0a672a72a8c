/*
 * Drives TecToy operations against simulated peripherals: a UranoScale behind a faked USB serial
 * device, a TcpScale server, a DepthCamera, a FaceRecognitionServer found through the
 * tectoy.reconhecimento.url property, and an installed card reader service. Each test builds a
 * TecToy for a Dispositivo model and idles the main looper before using it. Failures are checked
 * through the numeric code that TecToyException carries. The depth camera and face operations are
 * expected to reject V2_PRO with -511.
 */
package br.com.brirelor.tectoy;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.ServiceConnection;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.hardware.usb.UsbConfiguration;
import android.hardware.usb.UsbDevice;
import android.hardware.usb.UsbManager;
import android.hardware.usb.IUsbSerialReader;
import android.os.Looper;

import com.hoho.android.usbserial.driver.UsbSerialProber;
import com.sunmi.DeviceServices;
import com.sunmi.idcardservice.CardReaderDevice;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.ArrayBlockingQueue;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.TimeUnit;

import depthcam.DepthCamera;
import facerecognition.FaceRecognitionServer;
import scale.TcpScale;
import urano.UranoScale;

/**
 * TecToy operations on the scales, the K2's depth camera, card reader and face recognition.
 */
@RunWith(RobolectricTestRunner.class)
@Config(application = Application.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class TecToyPerifericosTest {
    /**
     * The Robolectric application, used both as the TecToy context and to reach shadowed system
     * services.
     */
    private final Application app = RuntimeEnvironment.getApplication();

    /**
     * The camera slot and the face server URL are process-wide, so both are reset after each test
     * to keep one test's setup out of the next.
     */
    @After
    public void desconectar() {
        DepthCamera.attach(null);
        System.clearProperty("tectoy.reconhecimento.url");
    }

    private TecToy tecToy(Dispositivo dispositivo) {
        TecToy tecToy = new TecToy(dispositivo, app);
        // Idling runs whatever the constructor queued on the main looper before the test calls the
        // instance.
        shadowOf(Looper.getMainLooper()).idle();
        return tecToy;
    }

    /**
     * Returns the TecToyException the operation throws so the caller can assert on its code.
     * Finishing without one fails the test with an AssertionError, and any other exception
     * propagates unchanged.
     */
    private static TecToyException erro(Runnable operacao) {
        try {
            operacao.run();
        } catch (TecToyException e) {
            return e;
        }
        throw new AssertionError("esperava TecToyException");
    }

    /**
     * Also used by BalancaUranoComunicacaoTest. It registers a USB device in the shadow UsbManager
     * with permission already granted (the true flag), then attaches the scale to that device name
     * in UsbSerialProber. Callers must detach it with null afterwards.
     */
    public static UsbDevice balancaNaUsb(Context context, UranoScale balanca) {
        UsbDevice usb = new UsbDevice.Builder("/dev/bus/usb/001/002", 0x1234, 0x0001, 2, 0, 0, "Urano", "Balanca", "1",
                new UsbConfiguration[0], "1", false, false, false, false, false).build(new IUsbSerialReader.Default());
        shadowOf((UsbManager) context.getSystemService(Context.USB_SERVICE)).addOrUpdateUsbDevice(usb, true);
        UsbSerialProber.attach(usb.getDeviceName(), balanca);
        return usb;
    }

    @Test
    public void lerPesoPedeOPesoABalancaUsb() {
        UranoScale balanca = new UranoScale();
        balanca.setWeight(1250, true);
        UsbDevice usb = balancaNaUsb(app, balanca);
        List<Object> leituras = new ArrayList<>();
        try {
            TecToyException e = erro(() -> tecToy(Dispositivo.V2_PRO).lerPeso(leituras::add));
            // os marcadores do quadro estão apagados no código: a resposta chega e não se separa o peso
            assertEquals(-564, e.getCodigo());
            // The message check ensures the -564 comes from handling the reply, not from a failed
            // port read.
            assertFalse(e.getMessage(), e.getMessage().contains("Erro ao ler porta"));
            // The scale received exactly one 0x05 byte, and no reading reached the callback.
            assertArrayEquals(new byte[]{0x05}, balanca.getReceived());
            assertTrue(leituras.isEmpty());
        } finally {
            // Detaching in finally keeps the scale off the shared prober even when an assertion
            // fails.
            UsbSerialProber.attach(usb.getDeviceName(), null);
        }
    }

    @Test
    public void balancaTcpRecebeOProduto() throws Exception {
        // Try-with-resources closes the TcpScale server even when an assertion fails.
        try (TcpScale balanca = new TcpScale()) {
            TecToy tecToy = tecToy(Dispositivo.V2_PRO);
            // Before iniciarBalanca, every scale operation fails with -561, and a blank host is
            // rejected with -560.
            assertEquals(-561, erro(() -> tecToy.cadProdutoBalanca("1", "Pao", "9.90", "0", "0", "2", "7890")).getCodigo());
            assertEquals(-561, erro(tecToy::dataHoraBalanca).getCodigo());
            assertEquals(-561, erro(tecToy::macBalanca).getCodigo());
            assertEquals(-560, erro(() -> tecToy.iniciarBalanca(" ", "1")).getCodigo());

            tecToy.iniciarBalanca("localhost", String.valueOf(balanca.getPort()));
            // Once connected, a sixth argument of 5 fails with -563, while the 2 used below is
            // accepted.
            assertEquals(-563, erro(() -> tecToy.cadProdutoBalanca("1", "Pao", "9.90", "0", "0", "5", "7890")).getCodigo());
            tecToy.cadProdutoBalanca("15", "Pao frances", "9.90", "30", "0", "2", "7890");
            // tara vai para validade, modo para tipoPLU, validade para tipo e barCode para obs
            String registro = "15\t30\t0\t2\t7890PAO FRANCES\t\t\t\t\t\t9.90Pao frances";
            // The name goes out twice: uppercased right after the barcode, then as given right
            // after the price, with six empty tab-separated fields in between.
            assertEquals(registro, balanca.received(registro.length(), 5000));
            // a balança cai: a leitura falha em vez de repetir para sempre
            balanca.drop();
            // Each call runs on another thread and gets 5 seconds, so a read that never ends makes
            // the test fail with a TimeoutException instead of hanging.
            assertEquals(-563, CompletableFuture.supplyAsync(() -> erro(tecToy::dataHoraBalanca)).get(5, TimeUnit.SECONDS).getCodigo());
            assertEquals(-563, CompletableFuture.supplyAsync(() -> erro(tecToy::macBalanca)).get(5, TimeUnit.SECONDS).getCodigo());
        }
    }

    @Test
    public void cameraDeProfundidadeDoK2InformaADistanciaEmCentimetros() {
        TecToy k2 = tecToy(Dispositivo.K2);
        // With no camera attached, even the K2 fails with -511.
        assertEquals(-511, erro(() -> k2.iniciarCameraProfundidade(cm -> { })).getCodigo());
        DepthCamera camera = new DepthCamera();
        DepthCamera.attach(camera);
        List<Integer> distancias = new ArrayList<>();
        k2.iniciarCameraProfundidade(distancias::add);
        // A measurement of 1234 reaches the callback as 123, a tenth of it with the fraction
        // dropped.
        camera.measure(1234);
        assertEquals(Arrays.asList(123), distancias);
        assertEquals(-511, erro(() -> tecToy(Dispositivo.V2_PRO).iniciarCameraProfundidade(distancias::add)).getCodigo());
    }

    /**
     * A uniform 8x6 image in one colour. The same colour serves as the same face, and a different
     * colour as a face that was never registered.
     */
    private static Bitmap rosto(int cor) {
        Bitmap bitmap = Bitmap.createBitmap(8, 6, Bitmap.Config.ARGB_8888);
        bitmap.eraseColor(cor);
        return bitmap;
    }

    @Test
    public void reconhecimentoFacialDoK2CadastraEReconheceAFace() throws Exception {
        try (FaceRecognitionServer servidor = new FaceRecognitionServer()) {
            // Points TecToy at the local server for both registration and recognition.
            System.setProperty("tectoy.reconhecimento.url", servidor.getUrl());
            TecToy k2 = tecToy(Dispositivo.K2);
            k2.cadastrarImagemBiometria(rosto(Color.BLUE), "Maria", "4471");
            // Registration reports nothing through a callback, so the test polls the server's
            // people count for up to 100 x 50 ms, 5 seconds in all.
            for (int i = 0; i < 100 && servidor.getPeopleCount() == 0; i++) Thread.sleep(50);

            // Capacity 2 is enough, because each answer is taken with poll before the next request
            // is sent.
            BlockingQueue<String> respostas = new ArrayBlockingQueue<>(2);
            TecToyReconhecimentoFacialCallback callback = new TecToyReconhecimentoFacialCallback() {
                @Override
                public void retoroSucesso(String valor1, String valor2) {
                    respostas.add(valor1 + "/" + valor2);
                }

                @Override
                public void retoroErro(String mensagem) {
                    respostas.add(mensagem);
                }
            };
            k2.enviarImagemBiometria(rosto(Color.BLUE), callback);
            assertEquals("Maria/4471", respostas.poll(5, TimeUnit.SECONDS));
            k2.enviarImagemBiometria(rosto(Color.RED), callback);
            assertEquals("Face não cadastrada", respostas.poll(5, TimeUnit.SECONDS));
            // o servidor responde 404 (endereço errado): o erro chega ao callback
            System.setProperty("tectoy.reconhecimento.url", servidor.getUrl() + "api/");
            k2.enviarImagemBiometria(rosto(Color.BLUE), callback);
            assertEquals("Erro ao processar foto, tente novamente", respostas.poll(5, TimeUnit.SECONDS));
            k2.cadastrarImagemBiometria(rosto(Color.BLUE), "Maria", "4471");
            assertEquals("Face não cadastrada", respostas.poll(5, TimeUnit.SECONDS));
            // Both face operations reject V2_PRO with -511.
            assertEquals(-511, erro(() -> tecToy(Dispositivo.V2_PRO).enviarImagemBiometria(rosto(Color.BLUE), callback)).getCodigo());
            assertEquals(-511, erro(() -> tecToy(Dispositivo.V2_PRO).cadastrarImagemBiometria(rosto(Color.BLUE), "a", "b")).getCodigo());
        }
    }

    @Test
    public void nfcDoK2LeOCartaoMifare() throws Exception {
        CardReaderDevice leitor = DeviceServices.installCardReader(app);
        // 64 blocks of 16 bytes. Block 4 holds the ASCII text followed by a 0xFE byte, and the
        // value read must stop before that byte.
        byte[][] blocos = new byte[64][16];
        byte[] texto = "TECTOY-0001".getBytes("US-ASCII");
        System.arraycopy(texto, 0, blocos[4], 0, texto.length);
        blocos[4][texto.length] = (byte) 0xFE;
        // Six bytes with all bits set, passed as the card's key.
        byte[] chave = {-1, -1, -1, -1, -1, -1};
        leitor.placeCard(new byte[]{1, 2, 3, 4}, chave, blocos);
        BlockingQueue<String> lidos = new ArrayBlockingQueue<>(2);
        tecToy(Dispositivo.K2).iniciarNFC(new Intent(), lidos::add);
        // Idling lets the work iniciarNFC queued on the main looper run. The value is then awaited
        // with a 5-second poll rather than checked at once.
        shadowOf(Looper.getMainLooper()).idle();
        try {
            assertEquals("TECTOY-0001", lidos.poll(5, TimeUnit.SECONDS));
        } finally {
            // Removing the card in finally leaves the reader empty for later tests.
            leitor.removeCard();
        }
    }

    @Test
    public void nfcDoK2ParaDeLerQuandoOServicoCai() throws Exception {
        DeviceServices.installCardReader(app);
        List<Throwable> falhas = new CopyOnWriteArrayList<>();
        Thread.UncaughtExceptionHandler anterior = Thread.getDefaultUncaughtExceptionHandler();
        // Collects uncaught exceptions from any thread, so a crash on a background reader after
        // the disconnect is seen. The previous handler is restored in finally.
        Thread.setDefaultUncaughtExceptionHandler((thread, e) -> falhas.add(e));
        try {
            tecToy(Dispositivo.K2).iniciarNFC(new Intent(), valor -> { });
            shadowOf(Looper.getMainLooper()).idle();
            List<ServiceConnection> conexoes = shadowOf(app).getBoundServiceConnections();
            // Disconnects the most recently bound connection, as if the card reader service had
            // gone away.
            conexoes.get(conexoes.size() - 1).onServiceDisconnected(new ComponentName(CardReaderDevice.PACKAGE, CardReaderDevice.ACTION));
            // Two seconds give any reading loop time to hit the lost service. The list must stay
            // empty, with no thread dying with an exception.
            Thread.sleep(2000);
            assertEquals(new ArrayList<Throwable>(), falhas);
        } finally {
            Thread.setDefaultUncaughtExceptionHandler(anterior);
        }
    }
}
