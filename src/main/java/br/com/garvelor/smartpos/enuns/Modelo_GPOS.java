/*
 * Point-of-sale terminal models, each paired with a readable label. NAO_DEFINIDO is the "not
 * defined" choice.
 */
package br.com.garvelor.smartpos.enuns;

public enum Modelo_GPOS {
    NAO_DEFINIDO("Não definido"),
    ALVONIA_GPOS_700("Alvonia GPos700"),
    ALVONIA_GPOS_800("Alvonia GPos800"),
    TECTOY("Tectoy/Sunmy");

    private String descricao;

    Modelo_GPOS(String descricao) {
        this.descricao = descricao;
    }

    @Override
    public String toString() {
        return this.descricao;
    }
}
