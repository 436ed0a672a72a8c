/*
 * Lists the Pix states; status checks return only PAGO or PENDENTE_PAGAMENTO.
 */
package br.com.garvelor.smartpos.util.uzmibank;

public enum UZMIBANK_STATUS_PIX {

    PAGO,
    PENDENTE_PAGAMENTO,
    DEVOLVIDO
}
