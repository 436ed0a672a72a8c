/*
 * Holds what the voucher check returns: prize text, value, consumer name, image link, expiry,
 * redemption document and the fuel discount. The image link and the expiry can be set but not read
 * back through this class.
 */
package br.com.garvelor.smartpos.beans;

import java.util.Date;

/**
 * A WinCash voucher's prize, as Vouncher/Validate answers it; descontoCombustivel is a discount per
 * litre, 0 for a voucher of a fixed value.
 */
public class Premio {
    private String descPremio;
    private double valor;
    private String nomeConsumidor;
    private String urlImagem;
    private Date validade;
    private String docResgate;
    private String descricaoCombustivel;
    /**
     * The class computes nothing from this field. As an example, 0.20 per litre over 40 litres
     * comes to 8.00 off.
     */
    private double descontoCombustivel;

    public String getDescPremio() {
        return descPremio;
    }

    public void setDescPremio(String descPremio) {
        this.descPremio = descPremio;
    }

    public double getValor() {
        return valor;
    }

    public void setValor(double valor) {
        this.valor = valor;
    }

    public String getNomeConsumidor() {
        return nomeConsumidor;
    }

    public void setNomeConsumidor(String nomeConsumidor) {
        this.nomeConsumidor = nomeConsumidor;
    }

    public void setUrlImagem(String urlImagem) {
        this.urlImagem = urlImagem;
    }

    public void setValidade(Date validade) {
        this.validade = validade;
    }

    public String getDocResgate() {
        return docResgate;
    }

    public void setDocResgate(String docResgate) {
        this.docResgate = docResgate;
    }

    public String getDescricaoCombustivel() {
        return descricaoCombustivel;
    }

    public void setDescricaoCombustivel(String descricaoCombustivel) {
        this.descricaoCombustivel = descricaoCombustivel;
    }

    public double getDescontoCombustivel() {
        return descontoCombustivel;
    }

    public void setDescontoCombustivel(double descontoCombustivel) {
        this.descontoCombustivel = descontoCombustivel;
    }
}
