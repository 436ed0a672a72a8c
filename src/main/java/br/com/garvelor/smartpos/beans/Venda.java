/*
 * Holds a sale's header, its customer and vehicle, the Pix charge data, the bonus data and the
 * item list. Because Gson serializes fields by reflection, every private field here is written
 * into the request body, including terminal (which has no getter) and dadosJson (which has no
 * setter). Gson leaves out null fields by default, so a field that was never set does not appear
 * in the body.
 */
package br.com.garvelor.smartpos.beans;

import java.util.ArrayList;
import java.util.Date;
import java.util.List;

/**
 * A sale and its items; pago reads "pago" once paid. Plain fields only: Gson sends it as the body
 * of finalizaTransPix.
 */
public class Venda {
    /**
     * Starts at 0 until a stored id is assigned.
     */
    private int id;
    private double total;
    private int idCliente;
    private String nomeCliente;
    private String placa;
    private int km;
    /**
     * txid, qrCode and dtValidade stay null until the charge data is set.
     */
    private String txid;
    private String qrCode;
    private Date dtValidade;
    private String pago;
    /**
     * enviado and pontuado both start as false.
     */
    private boolean enviado;
    private String pagador;
    private String cpfConsumidor;
    private String nomeConsumidor;
    /**
     * horas and data are separate Date fields, and each is serialized in full.
     */
    private Date horas;
    private Date data;
    /**
     * Starts as an empty list, so getItens never returns null unless setItens(null) is called. The
     * getter returns the list itself, so adding to it changes the sale.
     */
    private List<VItem> itens = new ArrayList<>();
    private String doc123Bonus;
    private boolean pontuado;
    private double vlDesconto;
    /**
     * Nothing in this class sets this field, so it stays null here.
     */
    private String dadosJson;
    /**
     * Write-only here, but Gson still sends it in the body.
     */
    private int terminal;

    public int getId() {
        return id;
    }

    public void setId(int id) {
        this.id = id;
    }

    public double getTotal() {
        return total;
    }

    public void setTotal(double total) {
        this.total = total;
    }

    public int getIdCliente() {
        return idCliente;
    }

    public void setIdCliente(int idCliente) {
        this.idCliente = idCliente;
    }

    public String getNomeCliente() {
        return nomeCliente;
    }

    public void setNomeCliente(String nomeCliente) {
        this.nomeCliente = nomeCliente;
    }

    public String getPlaca() {
        return placa;
    }

    public void setPlaca(String placa) {
        this.placa = placa;
    }

    public int getKm() {
        return km;
    }

    public void setKm(int km) {
        this.km = km;
    }

    public String getTxid() {
        return txid;
    }

    public void setTxid(String txid) {
        this.txid = txid;
    }

    public String getQrCode() {
        return qrCode;
    }

    public void setQrCode(String qrCode) {
        this.qrCode = qrCode;
    }

    public Date getDtValidade() {
        return dtValidade;
    }

    public void setDtValidade(Date dtValidade) {
        this.dtValidade = dtValidade;
    }

    public String getPago() {
        return pago;
    }

    public void setPago(String pago) {
        this.pago = pago;
    }

    public boolean isEnviado() {
        return enviado;
    }

    public void setEnviado(boolean enviado) {
        this.enviado = enviado;
    }

    public String getPagador() {
        return pagador;
    }

    public void setPagador(String pagador) {
        this.pagador = pagador;
    }

    public String getCpfConsumidor() {
        return cpfConsumidor;
    }

    public void setCpfConsumidor(String cpfConsumidor) {
        this.cpfConsumidor = cpfConsumidor;
    }

    public String getNomeConsumidor() {
        return nomeConsumidor;
    }

    public void setNomeConsumidor(String nomeConsumidor) {
        this.nomeConsumidor = nomeConsumidor;
    }

    public Date getHoras() {
        return horas;
    }

    public void setHoras(Date horas) {
        this.horas = horas;
    }

    public Date getData() {
        return data;
    }

    public void setData(Date data) {
        this.data = data;
    }

    public List<VItem> getItens() {
        return itens;
    }

    public void setItens(List<VItem> itens) {
        this.itens = itens;
    }

    public String getDoc123Bonus() {
        return doc123Bonus;
    }

    public void setDoc123Bonus(String doc123Bonus) {
        this.doc123Bonus = doc123Bonus;
    }

    public boolean isPontuado() {
        return pontuado;
    }

    public void setPontuado(boolean pontuado) {
        this.pontuado = pontuado;
    }

    public double getVlDesconto() {
        return vlDesconto;
    }

    public void setVlDesconto(double vlDesconto) {
        this.vlDesconto = vlDesconto;
    }

    public String getDadosJson() {
        return dadosJson;
    }

    public void setTerminal(int terminal) {
        this.terminal = terminal;
    }
}
