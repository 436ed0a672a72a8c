/*
 * Holds SMTP account settings. getConfiguracao returns one fixed configuration. The String getters
 * return an empty string in place of null, so callers never receive null from them.
 */
package br.com.garvelor.smartpos.util;

public class ConfigEmail {
    private int id;
    private String host;
    private int porta;
    private int portaSocket;
    private String usuario;
    private String senha;
    private String enderecoEmail;
    private String nomeRemetente;
    private boolean conexaoSegura;

    /**
     * Sets host, user, password, sender address, secure connection, and port 465 for both porta
     * and portaSocket. id is left at 0 and nomeRemetente at null, so getNomeRemetente returns ""
     * for this configuration.
     */
    public static ConfigEmail getConfiguracao(){
        ConfigEmail config = new ConfigEmail();
        config.setHost("smtps.uhserver.com");
        config.setPorta(465);
        config.setPortaSocket(465);
        config.setUsuario("pedidos@empresa.example");
        config.setSenha("SMTP_PASSWORD");
        config.setEnderecoEmail("pedidos@empresa.example");
        config.setConexaoSegura(true);
        return config;
    }

    public String getHost() {
        // A null host is reported as "" so callers can compare or concatenate without a null
        // check; the other String getters follow the same rule.
        if(this.host == null){
            return "";
        }else {
            return host;
        }
    }

    public void setHost(String host) {
        this.host = host;
    }

    public int getPorta() {
        return porta;
    }

    public void setPorta(int porta) {
        this.porta = porta;
    }

    /**
     * Kept separately from porta; getConfiguracao sets both to the same value.
     */
    public int getPortaSocket() { return portaSocket;}

    public void setPortaSocket(int portaSocket) { this.portaSocket = portaSocket; }

    public String getUsuario() {
        if(this.usuario == null){
            return "";
        }else {
            return usuario;
        }
    }

    public void setUsuario(String usuario) {
        this.usuario = usuario;
    }

    public String getSenha() {
        if(this.senha == null){
            return "";
        }else {
            return senha;
        }
    }

    public void setSenha(String senha) {
        this.senha = senha;
    }

    public String getEnderecoEmail() {
        if(this.enderecoEmail == null){
            return "";
        }else {
            return enderecoEmail;
        }
    }

    public void setEnderecoEmail(String enderecoEmail) {
        this.enderecoEmail = enderecoEmail;
    }

    public int getId() {
        return id;
    }

    public void setId(int id) {
        this.id = id;
    }

    /**
     * Defaults to false unless set; getConfiguracao sets it to true.
     */
    public boolean isConexaoSegura() {
        return conexaoSegura;
    }

    public void setConexaoSegura(boolean conexaoSegura) {
        this.conexaoSegura = conexaoSegura;
    }

    public String getNomeRemetente() {
        if(this.nomeRemetente == null){
            return "";
        }else {
            return nomeRemetente;
        }
    }

    public void setNomeRemetente(String nomeRemetente) {
        this.nomeRemetente = nomeRemetente;
    }
}
