package br.com.garvelor.smartpos.beans;

/**
 * Holds a single controle value, which stays 0 until the setter is called.
 */
public class AbastVendaAux {

    private int controle;

    public int getControle() {

        return controle;
    }

    public void setControle(int controle) {
        this.controle = controle;
    }
}
