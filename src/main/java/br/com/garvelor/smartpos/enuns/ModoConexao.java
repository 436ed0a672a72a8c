/*
 * Two connection modes, tagged "C" and "I".
 */
package br.com.garvelor.smartpos.enuns;

public enum ModoConexao {
    CONECTADO("C"),
    INDEPENDENTE("I");
    private String descricao;

    /**
     * Keeps the one-letter code of each constant.
     */
    ModoConexao(String descricao) {
        this.descricao = descricao;
    }
}
