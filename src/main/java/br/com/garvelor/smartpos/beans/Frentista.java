/*
 * Attendant record in which only the name and the card can be read back; the code and the password
 * are write-only here.
 */
package br.com.garvelor.smartpos.beans;

/**
 * An attendant of the station.
 */
public class Frentista {
    private int codigo;
    private String nome;
    private String cartaoCompanytec;
    private String senha;

    public void setCodigo(int codigo) {
        this.codigo = codigo;
    }

    public String getNome() {
        return nome;
    }

    public void setNome(String nome) {
        this.nome = nome;
    }

    public String getCartaoCompanytec() {
        return cartaoCompanytec;
    }

    public void setCartaoCompanytec(String cartaoCompanytec) {
        this.cartaoCompanytec = cartaoCompanytec;
    }

    public void setSenha(String senha) {
        this.senha = senha;
    }
}
