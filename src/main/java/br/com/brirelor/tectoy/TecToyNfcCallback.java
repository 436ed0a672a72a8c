package br.com.brirelor.tectoy;

/**
 * Recebe o texto lido de uma tag NFC.
 */
public interface TecToyNfcCallback {
    void retornarValor(String valor);
}
