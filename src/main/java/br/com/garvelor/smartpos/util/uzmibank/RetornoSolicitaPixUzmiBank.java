/*
 * Holds the two results of a Pix charge request: the authentication code that later status and
 * confirmation calls send, and the QR code image as Base64.
 */
package br.com.garvelor.smartpos.util.uzmibank;

public class RetornoSolicitaPixUzmiBank {
    private String autenticacao;
    private String QrCodeBase64;

    public String getAutenticacao() {
        return autenticacao;
    }

    public void setAutenticacao(String autenticacao) {
        this.autenticacao = autenticacao;
    }

    public String getQrCodeBase64() {
        return QrCodeBase64;
    }

    public void setQrCodeBase64(String qrCodeBase64) {
        QrCodeBase64 = qrCodeBase64;
    }
}
