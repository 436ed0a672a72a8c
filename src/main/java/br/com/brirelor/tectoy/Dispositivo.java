package br.com.brirelor.tectoy;

/**
 * Modelos de equipamento que a TecToy atende; cada operação aceita ou recusa o modelo informado.
 */
public enum Dispositivo {
    DESCONHECIDO, V2, V2_PRO, L2s, L2Ks, K2, K2_MINI, D2S, D2_MINI, T2S, T2_MINI
}
