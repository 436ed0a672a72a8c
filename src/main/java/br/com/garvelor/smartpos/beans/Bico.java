/*
 * Holds a nozzle's data: code, product code, fuel name, price, fill count and tank. Every field
 * starts at 0 or null until its setter runs. Tank has a setter but no getter, so nothing in this
 * class reads it back.
 */
package br.com.garvelor.smartpos.beans;

/**
 * A nozzle of the station, as the station server lists it.
 */
public class Bico {
    private int codigo;
    private int codProd;
    private String combustivel;
    private double preco;
    private int qtdAbast;
    private int tanque;

    public int getCodigo() {
        return codigo;
    }

    public void setCodigo(int codigo) {
        this.codigo = codigo;
    }

    public int getCodProd() {
        return codProd;
    }

    public void setCodProd(int codProd) {
        this.codProd = codProd;
    }

    public String getCombustivel() {
        return combustivel;
    }

    public void setCombustivel(String combustivel) {
        this.combustivel = combustivel;
    }

    public double getPreco() {
        return preco;
    }

    public void setPreco(double preco) {
        this.preco = preco;
    }

    public int getQtdAbast() {
        return qtdAbast;
    }

    public void setQtdAbast(int qtdAbast) {
        this.qtdAbast = qtdAbast;
    }

    public void setTanque(int tanque) {
        this.tanque = tanque;
    }
}
