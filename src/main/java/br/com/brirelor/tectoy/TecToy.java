package br.com.brirelor.tectoy;

import android.app.Activity;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Matrix;

import br.com.brirelor.tectoy.service.TecToyService;
import br.com.brirelor.tectoy.service.TecToyServices;

/**
 * Thin facade: every call is forwarded to a TecToyServices instance chosen by the device passed to
 * the constructor.
 */
public class TecToy {
    private final TecToyServices service;

    /**
     * Stretches only the width, up to the next multiple of 8 strictly above it, and keeps the
     * height. Width 100 gives 100/8=12, (12+1)*8=104, scale 1.04. Width 96 also becomes 104, since
     * an exact multiple still gains 8 pixels.
     */
    private Bitmap scaleImage(Bitmap bitmap) {
        final int imageWidth = bitmap.getWidth();
        final int imageHeight = bitmap.getHeight();

        final int divisor = 8;
        final int verifica = imageWidth / divisor;

        int valorLargura = (verifica + 1) * divisor;
        float larguraImagem = (float) valorLargura / (float) imageWidth;
        Matrix matrix = new Matrix();
        // A vertical factor of 1 leaves the row count unchanged.
        matrix.postScale(larguraImagem, 1);

        return Bitmap.createBitmap(bitmap, 0, 0, imageWidth, imageHeight, matrix, true);
    }

    public TecToy(Dispositivo dispositivo, Context context) {
        // The service is built once here, and every later call goes to it.
        this.service = new TecToyService(context, dispositivo);
    }

    /**
     * Abre a gaveta
     */
    public void abrirGaveta() {
        this.service.abrirGaveta();
    }

    public void acionarGuilhotina() {
        this.service.acionarGuilhotina();
    }

    public void bmpDisplay(Bitmap dados) {
        this.service.bmpDisplay(dados);
    }

    public void cadProdutoBalanca(String codigo, String nome, String preco, String tara, String modo, String validade, String barCode) {
        this.service.cadProdutoBalanca(codigo, nome, preco, tara, modo, validade, barCode);
    }

    public void cadastrarImagemBiometria(Bitmap imagem, String nome, String matricula) {
        this.service.cadastrarImagemBiometria(imagem, nome, matricula);
    }

    /**
     * Traz a hora configurada na balança.
     *
     * @return String representando a hora.
     */
    public String dataHoraBalanca() {
        return this.service.dataHoraBalanca();
    }

    /**
     * Desliga o LedStatus, que deverá ter sido ligado por: ligarLedStatus(corLed
     * color)
     */
    public void desligarLedStatus() {
        this.service.desligarLedStatus();
    }

    public void enviarImagemBiometria(Bitmap imagem, TecToyReconhecimentoFacialCallback callback) {
        this.service.enviarImagemBiometria(imagem, callback);
    }

    public void escreveDisplay(String msg) {
        this.service.escreveDisplay(msg);
    }

    public void escreveDisplay(String msg1, String msg2) {
        this.service.escreveDisplay(msg1, msg2);
    }

    /**
     * Escreve na TAG (NFC/RFID) indicada
     *
     * @param valor texto a ser escrito;
     */
    public void escreverNFC(String valor) {
        this.service.escreverNFC(valor);
    }

    public void finalEtiqueta() {
        this.service.finalEtiqueta();
    }

    public boolean gavetaAberta() {
        return this.service.gavetaAberta();
    }

    // -------------------------- IMPRESSÃO --------------------------

    public void imprimir(String msg) {
        // TecToyServices.imprimir returns a boolean, and these two overloads do not pass it on.
        // imprimirImagem does.
        this.service.imprimir(msg);
    }

    public void imprimir(byte[] dados) {
        this.service.imprimir(dados);
    }

    public void imprimirBMP(String arquivojpg) {
        this.service.imprimirBMP(arquivojpg);
    }

    /**
     * Imprime imagem com valor-default para alinhamento
     *
     * @param caminhoImagem filename da imagem a ser processada
     */
    public boolean imprimirImagem(String caminhoImagem) {
        BitmapFactory.Options options = new BitmapFactory.Options();
        options.inTargetDensity = 160;
        options.inDensity = 160;

        // decodeFile is called without the options built above, so they have no effect on the
        // decoded bitmap.
        Bitmap map = BitmapFactory.decodeFile(caminhoImagem);
        if (map == null) throw new TecToyException(-511, "Erro ao realizar impressao");

        // The printer receives the bitmap widened to a multiple of 8 pixels.
        map = this.scaleImage(map);

        return this.service.imprimirImagem(map);
    }

    /**
     * imprime QrCode
     *
     * @param dados       dados para o QrCode
     * @param errorLevel  nível de correção de erros
     * @param larguraQrCd largura para impressão
     */
    public void imprimirQrCode(String dados, String errorLevel, int larguraQrCd) {
        this.service.imprimirQrCode(dados, errorLevel, larguraQrCd);
    }

    /**
     * Inicializa periférico balança para a aplicação
     *
     * @param host  endereço da balança na rede
     * @param porta porta TCP da balança
     */
    public void iniciarBalanca(String host, String porta) {
        this.service.iniciarBalanca(host, porta);
    }

    public void iniciarCameraProfundidade(TecToyCameraProfundidadeCallback callback) {
        this.service.iniciarCameraProfundidade(callback);
    }

    public void iniciarNFC(Intent mIntent, TecToyNfcCallback callback) {
        // The service takes the callback first and the intent second, the reverse of this method's
        // parameters.
        this.service.iniciarNFC(callback, mIntent);
    }

    /**
     * Inicia o Scan. O usuário deverá aguardar O callback trazer o código lido
     *
     * @param callback Usuário deverá implementar Callback indicando, para a lib o
     *                 método que tratará as informações
     */
    public void iniciarScanner(final TecToyScannerCallback callback) {
        this.service.iniciarScanner(callback);
    }

    public void lerPeso(TectoyBalancaCallback callback) {
        this.service.lerPeso(callback);
    }

    /**
     * Liga as Leds do coletor. Para desligar, deverá ser usado desligarLedStatus();
     *
     * @param color Cor do LED
     */
    public void ligarLedStatus(CorLed color) {
        this.service.ligarLedStatus(color);
    }

    public void limparDisplay() {
        this.service.limparDisplay();
    }

    /**
     * Pisca a LedStatus
     *
     * @param led Cor do LED
     * @param milisegs Tempo da piscada
     */
    public void loopLigarStatus(CorLed led, int milisegs) {
        this.service.loopLigarStatus(led, milisegs);
    }

    /**
     * Traz o macaddress do periférico
     *
     * @return macaddress da balança
     */
    public String macBalanca() {
        return this.service.macBalanca();
    }

    public void onNewIntentNFC(Intent mIntent) {
        this.service.newIntent(mIntent);
    }

    public void onPauseNFC(Activity context) {
        this.service.onPause(context);
    }

    public void onResumeNFC(Activity context, PendingIntent mPendingIntent) {
        this.service.onResume(context, mPendingIntent);
    }

    /**
     * Chama método de stop do scanner.
     */
    public void pararScanner() {
        this.service.pararScanner();
    }

    public void posicionarEtiqueta() {
        this.service.posicionarEtiqueta();
    }

    /**
     * Exibe QrCode na tela do coletor
     *
     * @param txtContent Conteúdo informação do QRCode;
     */
    public void qrCodeDisplay(String txtContent) {
        this.service.qrCodeDisplay(txtContent);
    }

    /**
     * Devolve StatusImpressora do equipamento
     *
     * @return Status da impressora
     */
    public StatusImpressora statusImpressora() {
        return this.service.statusImpressora();
    }
}
