/*
 * Mutable data record for one transaction with quantity, price, total, separate amounts per
 * payment kind, two discount values, two flags and several ids, names and timestamps. Each field
 * is plain state behind a getter and setter pair, and the class derives no field from another, so
 * total keeps whatever value the caller sets, even when qtde or preco change. Unset fields keep
 * Java defaults: 0 for numbers, false for the flags and null for strings and dates. Only toString
 * reads several fields together.
 */
package br.com.garvelor.smartpos.beans;

import java.util.Date;

public class Abastecimento {
    /**
     * The three Date fields (data, horas, dhInsert) store the reference passed to their setters,
     * so a caller that later mutates that Date object changes what this record returns.
     */
    private Date data ;
    private  int controle ;
    private  double qtde ;
    private  double total ;
    private  int registro ;
    private  int terminal ;
    private  String nomeFrentista ;
    private  int bico ;
    private  Date horas ;
    private  int codProd;
    private  double preco ;
    /**
     * idVenda and id are independent ints; nothing here links one to the other or assigns either
     * automatically, so both stay 0 until set.
     */
    private  int idVenda ;
    private  int id ;
    private String descProd ;
    private String txid ;
    private int idFrentista ;
    private String identified ;
    private Date dhInsert ;
    /**
     * desconto and vlDesconto are stored separately and neither is derived from the other or from
     * total.
     */
    private double desconto ;
    private double vlDesconto ;
    /**
     * Defaults to false until setResgatado(true) is called, and the setter accepts either value,
     * so a true flag can be set back to false.
     */
    private boolean resgatado ;
    private String docResgate ;
    /**
     * The four payment amounts are stored independently; this class neither sums them nor compares
     * them with total, so their consistency rests on the code that fills them.
     */
    private double vlDinheiro ;
    private double vlPix ;
    private double vlCredito ;
    private double vlDebito ;
    private boolean pontuado ;

    public Date getData() {
        return data;
    }

    public void setData(Date data) {
        this.data = data;
    }

    public int getControle() {
        return controle;
    }

    public void setControle(int controle) {
        this.controle = controle;
    }

    public double getQtde() {
        return qtde;
    }

    public void setQtde(double qtde) {
        this.qtde = qtde;
    }

    public double getTotal() {
        return total;
    }

    public void setTotal(double total) {
        this.total = total;
    }

    public int getRegistro() {
        return registro;
    }

    public void setRegistro(int registro) {
        this.registro = registro;
    }

    public int getTerminal() {
        return terminal;
    }

    public void setTerminal(int terminal) {
        this.terminal = terminal;
    }

    public String getNomeFrentista() {
        return nomeFrentista;
    }

    public void setNomeFrentista(String nomeFrentista) {
        this.nomeFrentista = nomeFrentista;
    }

    public int getBico() {
        return bico;
    }

    public void setBico(int bico) {
        this.bico = bico;
    }

    public Date getHoras() {
        return horas;
    }

    public void setHoras(Date horas) {
        this.horas = horas;
    }

    public int getCodProd() {
        return codProd;
    }

    public void setCodProd(int codProd) {
        this.codProd = codProd;
    }

    public double getPreco() {
        return preco;
    }

    public void setPreco(double preco) {
        this.preco = preco;
    }

    public int getIdVenda() {
        return idVenda;
    }

    public void setIdVenda(int idVenda) {
        this.idVenda = idVenda;
    }

    public int getId() {
        return id;
    }

    public void setId(int id) {
        this.id = id;
    }

    public String getDescProd() {
        return descProd;
    }

    public void setDescProd(String descProd) {
        this.descProd = descProd;
    }

    public String getTxid() {
        return txid;
    }

    public void setTxid(String txid) {
        this.txid = txid;
    }

    public int getIdFrentista() {
        return idFrentista;
    }

    public void setIdFrentista(int idFrentista) {
        this.idFrentista = idFrentista;
    }

    public String getIdentified() {
        return identified;
    }

    public void setIdentified(String identified) {
        this.identified = identified;
    }

    public Date getDhInsert() {
        return dhInsert;
    }

    public void setDhInsert(Date dhInsert) {
        this.dhInsert = dhInsert;
    }

    public double getDesconto() {
        return desconto;
    }

    public void setDesconto(double desconto) {
        this.desconto = desconto;
    }

    public double getVlDesconto() {
        return vlDesconto;
    }

    public void setVlDesconto(double vlDesconto) {
        this.vlDesconto = vlDesconto;
    }

    public boolean isResgatado() {
        return resgatado;
    }

    public void setResgatado(boolean resgatado) {
        this.resgatado = resgatado;
    }

    public String getDocResgate() {
        return docResgate;
    }

    public void setDocResgate(String docResgate) {
        this.docResgate = docResgate;
    }

    public double getVlDinheiro() {
        return vlDinheiro;
    }

    public void setVlDinheiro(double vlDinheiro) {
        this.vlDinheiro = vlDinheiro;
    }

    public double getVlPix() {
        return vlPix;
    }

    public void setVlPix(double vlPix) {
        this.vlPix = vlPix;
    }

    public double getVlCredito() {
        return vlCredito;
    }

    public void setVlCredito(double vlCredito) {
        this.vlCredito = vlCredito;
    }

    public double getVlDebito() {
        return vlDebito;
    }

    public void setVlDebito(double vlDebito) {
        this.vlDebito = vlDebito;
    }

    public boolean isPontuado() {
        return pontuado;
    }

    public void setPontuado(boolean pontuado) {
        this.pontuado = pontuado;
    }

    @Override
    public String toString() {
        // Concatenates three fields with no space before each later label, e.g. controle 12, bico
        // 3 and total 50.0 give "[controle] 12[bico] 3[total] 50.0", since String.valueOf prints a
        // double with at least one decimal digit.
        return "[controle] " + String.valueOf(controle) + "[bico] " + String.valueOf(bico) + "[total] " + String.valueOf(total);
    }
}
