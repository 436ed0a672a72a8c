/*
 * Catalogue item with an id, a description, a sales unit and a unit price, all starting at 0 or
 * null.
 */
package br.com.garvelor.smartpos.beans;

/**
 * A diverse product (not fuel) sold at the station.
 */
public class Produto {
    private int id;
    private String descricao;
    private String unidV;
    private double preco;

    public int getId() {
        return id;
    }

    public void setId(int id) {
        this.id = id;
    }

    public String getDescricao() {
        return descricao;
    }

    public void setDescricao(String descricao) {
        this.descricao = descricao;
    }

    public String getUnidV() {
        return unidV;
    }

    public void setUnidV(String unidV) {
        this.unidV = unidV;
    }

    public double getPreco() {
        return preco;
    }

    public void setPreco(double preco) {
        this.preco = preco;
    }
}
