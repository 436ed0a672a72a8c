package br.com.brirelor.tectoy;

/**
 * Recebe o código lido pelo scanner.
 */
public interface TecToyScannerCallback {
    void retornarCodigo(String codigo);
}
