package br.com.brirelor.tectoy;

/**
 * Recebe a distância, em centímetros, medida pela câmera de profundidade.
 */
public interface TecToyCameraProfundidadeCallback {
    void retornarDistancia(int distancia);
}
