package br.com.garvelor.smartpos.enuns;

/**
 * Message categories, each with a single-letter code from getDescricao.
 */
public enum TIPO_MENSAGEM {
    QUESTION("Q"),
    ERROR("E"),
    WARNING("W"),
    INFORMATION("I");

    private String descricao;

    /**
     * Each code is the first letter of the English constant name.
     */
    TIPO_MENSAGEM(String descricao){
        this.descricao = descricao;
    }
    public String getDescricao(){
        return this.descricao;
    }
}
