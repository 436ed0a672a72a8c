/*
 * Accepted payment methods, each mapped to the text returned by getDescription.
 */
package br.com.garvelor.smartpos.enuns;

public enum PAYMENT_TYPE {
    DINHEIRO("DINHEIRO"),
    DEBIT("DEBITO"),
    PIX("PIX"),
    CREDIT("CREDITO");
    private String description;
    /**
     * DEBIT and CREDIT map to "DEBITO" and "CREDITO", not to their own names.
     */
    PAYMENT_TYPE(String description){
        this.description = description;
    }

    public String getDescription() {
        return description;
    }
}
