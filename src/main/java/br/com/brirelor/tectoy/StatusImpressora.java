package br.com.brirelor.tectoy;

/**
 * Situação da impressora embarcada, devolvida por TecToy.statusImpressora().
 */
public enum StatusImpressora {
    OK, PREPARANDO_IMPRESSORA, ERRO_COMUNICACAO, SEM_PAPEL, TAMPA_ABERTA, ERRO_GUILHOTINA,
    GUILHOTINA_RESTAURADA, BLACK_MARK_NAO_ENCONTRADO, IMPRESSORA_NAO_ENCONTRADA, ERRO_DESCONHECIDO
}
