/*
 * Write-only customer record: this class has setters but no getters, so it never reads its fields
 * back.
 */
package br.com.garvelor.smartpos.beans;

/**
 * A customer of the station server.
 */
public class Cliente {
    private int codigo;
    private String nome;
    private String cidade;
    private String uf;

    public void setCodigo(int codigo) {
        this.codigo = codigo;
    }

    public void setNome(String nome) {
        this.nome = nome;
    }

    public void setCidade(String cidade) {
        this.cidade = cidade;
    }

    public void setUf(String uf) {
        this.uf = uf;
    }
}
