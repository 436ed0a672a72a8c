/*
 * Defines the device operations that TecToy delegates to: printer, drawer, display, LEDs, scanner,
 * NFC, scale, biometrics and depth camera. TecToy builds the instance as a TecToyService from a
 * context and a Dispositivo. It forwards each call unchanged, except imprimirImagem, which gets a
 * bitmap TecToy has already decoded and rescaled.
 */
package br.com.brirelor.tectoy.service;

import android.app.Activity;
import android.app.PendingIntent;
import android.content.Intent;
import android.graphics.Bitmap;

import br.com.brirelor.tectoy.CorLed;
import br.com.brirelor.tectoy.StatusImpressora;
import br.com.brirelor.tectoy.TecToyCameraProfundidadeCallback;
import br.com.brirelor.tectoy.TecToyNfcCallback;
import br.com.brirelor.tectoy.TecToyReconhecimentoFacialCallback;
import br.com.brirelor.tectoy.TecToyScannerCallback;
import br.com.brirelor.tectoy.TectoyBalancaCallback;

public interface TecToyServices {

    void abrirGaveta();
    void acionarGuilhotina();
    void bmpDisplay(Bitmap dados);
    void cadProdutoBalanca(String codigo, String nome, String preco, String tara, String modo, String validade, String barCode);
    void cadastrarImagemBiometria(Bitmap imagem, String nome, String matricula);
    String dataHoraBalanca();
    void desligarLedStatus();
    void enviarImagemBiometria(Bitmap imagem, TecToyReconhecimentoFacialCallback callback);
    void escreveDisplay(String msg);
    void escreveDisplay(String msg1, String msg2);
    void escreverNFC(String valor);
    void finalEtiqueta();
    boolean gavetaAberta();
    /**
     * TecToy drops the boolean returned by both imprimir overloads and returns nothing to its own
     * caller.
     */
    boolean imprimir(String msg);
    boolean imprimir(byte[] dados);
    void imprimirBMP(String arquivojpg);
    boolean imprimirImagem(Bitmap bitmap);
    void imprimirQrCode(String dados, String errorLevel, int larguraQrCd);
    void iniciarBalanca(String host, String porta);
    void iniciarCameraProfundidade(TecToyCameraProfundidadeCallback callback);
    /**
     * Takes the callback before the intent; TecToy.iniciarNFC swaps its arguments to match.
     */
    void iniciarNFC(TecToyNfcCallback callback, Intent mIntent);
    void iniciarScanner(TecToyScannerCallback callback);
    void lerPeso(TectoyBalancaCallback callback);
    void ligarLedStatus(CorLed color);
    void limparDisplay();
    void loopLigarStatus(CorLed led, int milisegs);
    String macBalanca();
    /**
     * With onPause and onResume, called from TecToy's onNewIntentNFC, onPauseNFC and onResumeNFC.
     */
    void newIntent(Intent mIntent);
    void onPause(Activity context);
    void onResume(Activity context, PendingIntent mPendingIntent);
    void pararScanner();
    void posicionarEtiqueta();
    void qrCodeDisplay(String txtContent);
    StatusImpressora statusImpressora();
}
