package br.com.brirelor.tectoy;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.app.PendingIntent;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.nfc.INfcTag;
import android.nfc.NdefMessage;
import android.nfc.NdefRecord;
import android.nfc.NfcAdapter;
import android.nfc.Tag;
import android.nfc.tech.Ndef;
import android.nfc.tech.TagTechnology;
import android.os.Bundle;
import android.os.Looper;

import com.sunmi.DeviceServices;
import com.sunmi.peripheral.printer.PrinterDevice;
import com.sunmi.statuslampmanager.StatusLampDevice;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowNfcAdapter;

import java.io.File;
import java.io.FileOutputStream;
import java.lang.reflect.Proxy;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import scanner.ScannerDevice;

/**
 * Each TecToy operation through the facade, as the app builds it, against the stand-in Sunmi devices.
 */
@RunWith(RobolectricTestRunner.class)
@Config(application = Application.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class TecToyTest {
    private final Application app = RuntimeEnvironment.getApplication();

    private TecToy tecToy(Dispositivo dispositivo) {
        TecToy tecToy = new TecToy(dispositivo, app);
        shadowOf(Looper.getMainLooper()).idle();
        return tecToy;
    }

    private static void assertErro(int codigo, Runnable operacao) {
        try {
            operacao.run();
            fail("esperava TecToyException " + codigo);
        } catch (TecToyException e) {
            assertEquals(e.getMessage(), codigo, e.getCodigo());
        }
    }

    private File png(Bitmap bitmap) throws Exception {
        File arquivo = File.createTempFile("imagem", ".png", app.getCacheDir());
        try (FileOutputStream saida = new FileOutputStream(arquivo)) {
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, saida);
        }
        return arquivo;
    }

    /** Width x 2 image, black up to preta columns, white after. */
    private static Bitmap imagem(int largura, int preta) {
        Bitmap bitmap = Bitmap.createBitmap(largura, 2, Bitmap.Config.ARGB_8888);
        bitmap.eraseColor(Color.WHITE);
        for (int y = 0; y < 2; y++) for (int x = 0; x < preta; x++) bitmap.setPixel(x, y, Color.BLACK);
        return bitmap;
    }

    @Test
    public void semServicosSunmiATecToyAindaEConstruida() {
        tecToy(Dispositivo.V2_PRO);
    }

    @Test
    public void imprimirTextoEBytesChegamAImpressora() {
        PrinterDevice impressora = DeviceServices.installPrinter(app);
        TecToy tecToy = tecToy(Dispositivo.V2_PRO);
        tecToy.imprimir("\u001B\u0045\u0001Comprovante ção\n");
        tecToy.imprimir(new byte[]{0x1B, 0x61, 0x01});
        assertEquals("\u001B\u0045\u0001Comprovante ção\n\u001B\u0061\u0001", impressora.getText());
    }

    @Test
    public void imprimirImagemEnviaRasterGSv0AlargadoACadaOitoPontosECorta() throws Exception {
        PrinterDevice impressora = DeviceServices.installPrinter(app);
        assertTrue(tecToy(Dispositivo.V2_PRO).imprimirImagem(png(imagem(16, 16)).getPath()));
        byte[] raster = impressora.getBlocks().get(0);
        // 16 pontos viram 24: 3 bytes por linha, 2 linhas, todos pretos
        assertArrayEquals(new byte[]{0x1D, 0x76, 0x30, 32, 3, 0, 2, 0, -1, -1, -1, -1, -1, -1}, raster);
        assertEquals(1, impressora.getCuts());
        assertErro(-511, () -> tecToy(Dispositivo.V2_PRO).imprimirImagem(new File(app.getCacheDir(), "nao-existe.png").getPath()));
    }

    @Test
    public void imprimirBMPEnviaLarguraAlturaELinhasEmBits() throws Exception {
        PrinterDevice impressora = DeviceServices.installPrinter(app);
        tecToy(Dispositivo.V2_PRO).imprimirBMP(png(imagem(10, 9)).getPath());
        // o prefixo do comando está apagado no código: chegam largura (2 bytes), altura e as linhas
        assertArrayEquals(new byte[]{2, 0, 2, 0, -1, -128, -1, -128}, impressora.getBlocks().get(0));
        assertErro(-511, () -> tecToy(Dispositivo.V2_PRO).imprimirBMP(new File(app.getCacheDir(), "nao-existe.png").getPath()));
    }

    @Test
    public void imprimirQrCodeComLarguraDeModuloDe2A16() {
        PrinterDevice impressora = DeviceServices.installPrinter(app);
        TecToy tecToy = tecToy(Dispositivo.V2_PRO);
        tecToy.imprimirQrCode("00020101", "h", 16);
        assertEquals(Arrays.asList("16/1:00020101"), impressora.getQrCodes());
        assertErro(-511, () -> tecToy.imprimirQrCode("x", "M", 1));
        assertErro(-511, () -> tecToy.imprimirQrCode("x", "M", 17));
        assertErro(-511, () -> tecToy(Dispositivo.K2).imprimirQrCode("x", "M", 4));
    }

    @Test
    public void statusImpressoraTraduzOEstadoDoServico() {
        PrinterDevice impressora = DeviceServices.installPrinter(app);
        TecToy tecToy = tecToy(Dispositivo.V2_PRO);
        int[] estados = {1, 2, 3, 4, 6, 7, 8, 9, 505, 5};
        List<StatusImpressora> lidos = new ArrayList<>();
        for (int estado : estados) {
            impressora.setState(estado);
            lidos.add(tecToy.statusImpressora());
        }
        assertEquals(Arrays.asList(StatusImpressora.values()), lidos);
    }

    @Test
    public void etiquetaEnviaOsComandosAImpressoraMenosNoK2() {
        PrinterDevice impressora = DeviceServices.installPrinter(app);
        TecToy tecToy = tecToy(Dispositivo.V2_PRO);
        tecToy.posicionarEtiqueta();
        tecToy.finalEtiqueta();
        // os bytes dos dois comandos estão apagados no código: chegam dois blocos vazios
        assertEquals(2, impressora.getBlocks().size());
        assertErro(-500, () -> tecToy(Dispositivo.K2_MINI).posicionarEtiqueta());
        assertErro(-500, () -> tecToy(Dispositivo.K2_MINI).finalEtiqueta());
    }

    @Test
    public void gavetaEGuilhotinaSoNosModelosQueAsTem() {
        PrinterDevice impressora = DeviceServices.installPrinter(app);
        TecToy t2 = tecToy(Dispositivo.T2S);
        assertFalse(t2.gavetaAberta());
        t2.abrirGaveta();
        assertTrue(t2.gavetaAberta());
        t2.acionarGuilhotina();
        assertEquals(1, impressora.getCuts());

        TecToy v2Pro = tecToy(Dispositivo.V2_PRO);
        assertErro(-500, v2Pro::abrirGaveta);
        assertErro(-500, v2Pro::gavetaAberta);
        assertErro(-500, v2Pro::acionarGuilhotina);
        assertErro(-560, () -> tecToy(Dispositivo.L2s).acionarGuilhotina());
    }

    @Test
    public void displayDoT2MiniMostraTextoBitmapQrCodeELimpa() {
        PrinterDevice impressora = DeviceServices.installPrinter(app);
        TecToy tecToy = tecToy(Dispositivo.T2_MINI);
        tecToy.escreveDisplay("Total");
        assertEquals(Arrays.asList("Total"), impressora.getLcdText());
        tecToy.escreveDisplay("Gasolina", "R$ 50,00");
        assertEquals(Arrays.asList("Gasolina", "R$ 50,00"), impressora.getLcdText());
        Bitmap logo = Bitmap.createBitmap(128, 40, Bitmap.Config.ARGB_8888);
        tecToy.bmpDisplay(logo);
        assertSame(logo, impressora.getLcdBitmap());
        tecToy.qrCodeDisplay("00020101021226");
        assertEquals(55, impressora.getLcdBitmap().getWidth());
        tecToy.limparDisplay();
        assertTrue(impressora.getLcdText().isEmpty());
        assertNull(impressora.getLcdBitmap());

        assertErro(-521, () -> tecToy.bmpDisplay(imagem(129, 1)));
        assertErro(-521, () -> tecToy.bmpDisplay(Bitmap.createBitmap(1, 41, Bitmap.Config.ARGB_8888)));
        assertErro(-520, () -> tecToy.qrCodeDisplay(""));
        char[] longo = new char[106];
        Arrays.fill(longo, '9');
        assertErro(-521, () -> tecToy.qrCodeDisplay(new String(longo)));
        assertErro(-500, () -> tecToy(Dispositivo.V2_PRO).escreveDisplay("x"));
    }

    @Test
    public void ledDeStatusDoK2MiniLigaPiscaEDesliga() {
        StatusLampDevice lampadas = DeviceServices.installStatusLamp(app);
        TecToy tecToy = tecToy(Dispositivo.K2_MINI);
        tecToy.ligarLedStatus(CorLed.VERDE);
        tecToy.loopLigarStatus(CorLed.VERMELHO, 500);
        tecToy.desligarLedStatus();
        // os nomes dos LEDs estão apagados no código
        assertEquals(Arrays.asList("turnOffAll", "setLamp 0 ", "setLamp 0 ", "setLamp 1 ", "setLamp 1 ", "setLamp 1 ", "setLamp 1 ",
                "turnOffAll", "setLampLoop 0 500 500 ", "setLampLoop 1 500 500 ", "setLampLoop 1 500 500 ", "setLampLoop 1 500 500 ",
                "setLampLoop 0 500 500 ", "setLampLoop 0 500 500 ", "turnOffAll"), lampadas.getCommands());
        assertErro(-511, () -> tecToy(Dispositivo.V2_PRO).ligarLedStatus(CorLed.AZUL));
    }

    @Test
    public void scannerEntregaUmCodigoPorLeituraEPara() {
        ScannerDevice leitor = DeviceServices.installScanner(app);
        List<String> codigos = new ArrayList<>();
        // antes de o serviço do scanner se ligar
        assertErro(-531, () -> new TecToy(Dispositivo.V2_PRO, app).iniciarScanner(codigo -> { }));
        TecToy tecToy = tecToy(Dispositivo.V2_PRO);
        // a tecla de leitura antes de iniciarScanner: o código é ignorado
        app.sendBroadcast(new Intent(ScannerDevice.ACTION_DATA_CODE_RECEIVED).putExtra("data", "7890000000000"));
        shadowOf(Looper.getMainLooper()).idle();
        tecToy.iniciarScanner(codigos::add);
        assertTrue(leitor.isScanning());
        leitor.read("7891000100103");
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(Arrays.asList("7891000100103"), codigos);
        assertFalse(leitor.isScanning());

        tecToy.iniciarScanner(codigos::add);
        tecToy.pararScanner();
        assertFalse(leitor.isScanning());
        assertErro(-530, () -> tecToy(Dispositivo.T2S).iniciarScanner(codigos::add));
        assertErro(-530, () -> tecToy(Dispositivo.T2S).pararScanner());
    }

    private static Intent intentNfc(String action, Tag tag, NdefMessage mensagem) {
        Intent intent = new Intent(action).putExtra(NfcAdapter.EXTRA_TAG, tag);
        if (mensagem != null) intent.putExtra(NfcAdapter.EXTRA_NDEF_MESSAGES, new NdefMessage[]{mensagem});
        return intent;
    }

    @Test
    public void nfcLeTextoDoIntentEscreveNaTagEAtivaODespachoDaActivity() throws Exception {
        ShadowNfcAdapter.setNfcHardwareExists(true);
        shadowOf(app.getPackageManager()).setSystemFeature(PackageManager.FEATURE_NFC, true);
        TecToy tecToy = tecToy(Dispositivo.V2_PRO);
        List<String> lidos = new ArrayList<>();
        NdefMessage texto = new NdefMessage(NdefRecord.createTextRecord("pt", "Frentista 12"));
        tecToy.iniciarNFC(intentNfc(NfcAdapter.ACTION_NDEF_DISCOVERED, null, texto), lidos::add);
        tecToy.onNewIntentNFC(intentNfc(NfcAdapter.ACTION_NDEF_DISCOVERED, null, new NdefMessage(NdefRecord.createTextRecord("pt", "Bico 3"))));
        assertEquals(Arrays.asList("Frentista 12", "Bico 3"), lidos);

        NdefMessage[] gravada = new NdefMessage[1];
        Tag tag = tag(gravada);
        tecToy.onNewIntentNFC(intentNfc(NfcAdapter.ACTION_TAG_DISCOVERED, tag, null));
        tecToy.escreverNFC("Cartao 77");
        byte[] payload = gravada[0].getRecords()[0].getPayload();
        assertEquals("\u0000Cartao 77", new String(payload, "US-ASCII"));

        Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
        PendingIntent pendente = PendingIntent.getActivity(activity, 0, new Intent(activity, Activity.class), PendingIntent.FLAG_MUTABLE);
        ShadowNfcAdapter adaptador = shadowOf(NfcAdapter.getDefaultAdapter(app));
        tecToy.onResumeNFC(activity, pendente);
        assertSame(activity, adaptador.getEnabledActivity());
        tecToy.onPauseNFC(activity);
        assertSame(activity, adaptador.getDisabledActivity());
    }

    @Test
    public void nfcRecusaAparelhoSemNfcEEscritaSemTag() {
        ShadowNfcAdapter.setNfcHardwareExists(false);
        assertErro(-540, () -> tecToy(Dispositivo.V2_PRO).iniciarNFC(new Intent(), s -> { }));
        assertErro(-542, () -> tecToy(Dispositivo.V2_PRO).escreverNFC("x"));
        assertErro(-500, () -> tecToy(Dispositivo.K2).escreverNFC("x"));
    }

    /** An NDEF tag in the field, whose service keeps the message written into gravada[0]. */
    private static Tag tag(NdefMessage[] gravada) {
        INfcTag servico = (INfcTag) Proxy.newProxyInstance(INfcTag.class.getClassLoader(), new Class<?>[]{INfcTag.class},
                (proxy, metodo, args) -> {
                    switch (metodo.getName()) {
                        case "ndefWrite":
                            gravada[0] = (NdefMessage) args[1];
                            return 0;
                        case "isTagUpToDate":
                        case "isNdef":
                        case "isPresent":
                            return true;
                        default:
                            return metodo.getReturnType() == int.class ? 0 : null;
                    }
                });
        Bundle extras = new Bundle();
        extras.putInt(Ndef.EXTRA_NDEF_MAXLENGTH, 716);
        extras.putInt(Ndef.EXTRA_NDEF_CARDSTATE, Ndef.NDEF_MODE_READ_WRITE);
        extras.putInt(Ndef.EXTRA_NDEF_TYPE, Ndef.TYPE_2);
        Tag tag = new Tag(new byte[]{1, 2, 3, 4}, new int[]{TagTechnology.NDEF}, new Bundle[]{extras}, 1, 0, servico);
        tag.setConnectedTechnology(TagTechnology.NDEF);
        return tag;
    }
}
