/*
 * Mutable data record for one line of a sale, with ids, quantity, unit value, total, a discount
 * and product description. Fields are plain state behind getter and setter pairs, and none is
 * computed from another.
 */
package br.com.garvelor.smartpos.beans;

public class VItem {
    private  int idVenda ;
    private  int nitem ;
    private  int codProd ;
    private  int idAbast ;
    /**
     * Setting qtde 10 and unitario 5.0 still leaves total at 0.0 until setTotal is called, because
     * the class does not multiply them.
     */
    private  double qtde ;
    private  double unitario ;
    private  double total ;
    private  int bico ;
    private String descProd ;
    /**
     * Stored independently of total; whether total already has it subtracted is up to the caller.
     */
    private double vlDesconto ;

    public int getIdVenda() {
        return idVenda;
    }

    public void setIdVenda(int idVenda) {
        this.idVenda = idVenda;
    }

    public int getNitem() {
        return nitem;
    }

    public void setNitem(int nitem) {
        this.nitem = nitem;
    }

    public int getCodProd() {
        return codProd;
    }

    public void setCodProd(int codProd) {
        this.codProd = codProd;
    }

    public int getIdAbast() {
        return idAbast;
    }

    public void setIdAbast(int idAbast) {
        this.idAbast = idAbast;
    }

    public double getQtde() {
        return qtde;
    }

    public void setQtde(double qtde) {
        this.qtde = qtde;
    }

    public double getUnitario() {
        return unitario;
    }

    public void setUnitario(double unitario) {
        this.unitario = unitario;
    }

    public double getTotal() {
        return total;
    }

    public void setTotal(double total) {
        this.total = total;
    }

    public int getBico() {
        return bico;
    }

    public void setBico(int bico) {
        this.bico = bico;
    }

    public String getDescProd() {
        return descProd;
    }

    public void setDescProd(String descProd) {
        this.descProd = descProd;
    }

    public double getVlDesconto() {
        return vlDesconto;
    }

    public void setVlDesconto(double vlDesconto) {
        this.vlDesconto = vlDesconto;
    }
}
