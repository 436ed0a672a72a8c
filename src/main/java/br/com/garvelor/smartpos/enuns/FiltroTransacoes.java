/*
 * Numbered filters for transaction listings, each carrying a one-character code from "1" to "3".
 */
package br.com.garvelor.smartpos.enuns;

public enum  FiltroTransacoes {

    ULT3DIAS("1"),
    ONTEM("2"),
    HOJE("3");


    private String descricao;


    /**
     * Stores the code given by each constant; getDescricao returns it unchanged.
     */
    FiltroTransacoes(String descricao) {
        this.descricao = descricao;
    }

    public String getDescricao() {
        return descricao;
    }
}
