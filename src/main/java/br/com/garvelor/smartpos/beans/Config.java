/*
 * Holds the server address and port, the terminal number, the WinCash token, the company name and
 * the device model. Numbers start at 0 and strings at null until set.
 */
package br.com.garvelor.smartpos.beans;

import br.com.garvelor.smartpos.enuns.Modelo_GPOS;

/**
 * The terminal's settings (one row of the config table); id 0 means not stored yet, and a null
 * token123Bonus means logged out of WinCash.
 */
public class Config {
    private int id;
    private String ipServidor;
    private int portaServidor;
    private int terminal;
    private String token123Bonus;
    private String empName;
    /**
     * Starts as NAO_DEFINIDO rather than null, so a new Config reports a model before one is
     * chosen.
     */
    private Modelo_GPOS modeloGpos = Modelo_GPOS.NAO_DEFINIDO;

    public int getId() {
        return id;
    }

    public void setId(int id) {
        this.id = id;
    }

    public String getIpServidor() {
        return ipServidor;
    }

    public void setIpServidor(String ipServidor) {
        this.ipServidor = ipServidor;
    }

    public int getPortaServidor() {
        return portaServidor;
    }

    public void setPortaServidor(int portaServidor) {
        this.portaServidor = portaServidor;
    }

    public int getTerminal() {
        return terminal;
    }

    public void setTerminal(int terminal) {
        this.terminal = terminal;
    }

    public String getToken123Bonus() {
        return token123Bonus;
    }

    public void setToken123Bonus(String token123Bonus) {
        this.token123Bonus = token123Bonus;
    }

    public String getEmpName() {
        return empName;
    }

    public void setEmpName(String empName) {
        this.empName = empName;
    }

    public Modelo_GPOS getModeloGpos() {
        return modeloGpos;
    }

    public void setModeloGpos(Modelo_GPOS modeloGpos) {
        this.modeloGpos = modeloGpos;
    }
}
