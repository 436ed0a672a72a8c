package br.com.brirelor.tectoy;

/**
 * Resultado do reconhecimento facial: os dois valores cadastrados com a face, ou a mensagem de erro.
 */
public interface TecToyReconhecimentoFacialCallback {
    void retoroSucesso(String valor1, String valor2);

    void retoroErro(String mensagem);
}
