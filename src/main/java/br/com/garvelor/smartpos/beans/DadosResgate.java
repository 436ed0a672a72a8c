/*
 * Mutable data holder with a date, two text fields, two doubles and a numeric code paired with its
 * text description, each read and written through getter and setter pairs. toString joins all
 * seven fields into one labeled line.
 */
package br.com.garvelor.smartpos.beans;

import br.com.garvelor.smartpos.util.Util;

import java.util.Date;

public class DadosResgate {
    private Date data ;
    private String consumidor;
    private String premio ;
    private double pontuacao ;
    private double vlDesconto ;
    /**
     * The numeric code and descMeioPagto are set independently, so nothing here keeps the text in
     * step with the code.
     */
    private int meioPagto ;
    private String descMeioPagto ;

    public Date getData() {
        return data;
    }

    public void setData(Date data) {
        this.data = data;
    }

    public String getConsumidor() {
        return consumidor;
    }

    public void setConsumidor(String consumidor) {
        this.consumidor = consumidor;
    }

    public String getPremio() {
        return premio;
    }

    public void setPremio(String premio) {
        this.premio = premio;
    }

    public double getPontuacao() {
        return pontuacao;
    }

    public void setPontuacao(double pontuacao) {
        this.pontuacao = pontuacao;
    }

    public double getVlDesconto() {
        return vlDesconto;
    }

    public void setVlDesconto(double vlDesconto) {
        this.vlDesconto = vlDesconto;
    }

    public int getMeioPagto() {
        return meioPagto;
    }

    public void setMeioPagto(int meioPagto) {
        this.meioPagto = meioPagto;
    }

    public String getDescMeioPagto() {
        return descMeioPagto;
    }

    public void setDescMeioPagto(String descMeioPagto) {
        this.descMeioPagto = descMeioPagto;
    }

    @Override
    public String toString() {
        // The date and the two doubles are formatted by Util.DateToStr and Util.FormatFloat, while
        // meioPagto is appended as a raw int and the strings as they are, so an unset consumidor
        // prints as the text null; each label is preceded by a space, so the result begins with
        // one.
        return " [Data] " + Util.DateToStr(data) + " [Consumidor] " + this.consumidor + " [prêmio] " + this.premio +
                " [pontuacao] " + Util.FormatFloat(this.pontuacao) + " [Desconto] " + Util.FormatFloat(this.vlDesconto) +
                " [MeioPagamento] " + this.meioPagto + " [descMeioPagamento] " + this.descMeioPagto ;
    }
}
