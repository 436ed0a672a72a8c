package br.com.brirelor.tectoy;

/**
 * Cores do LED de status do K2 e K2 Mini.
 */
public enum CorLed {
    VERMELHO, AZUL, VERDE
}
