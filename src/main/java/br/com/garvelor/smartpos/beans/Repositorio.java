/*
 * Holds process-wide state as an Android Application subclass: a Config, product, Bico and
 * Frentista lists, a ConexaoDb, two base URLs, a TecToy handle, the connection mode, a token
 * string and a few flags and numbers. Android creates one Application instance per process, so
 * every component that reaches it sees the same fields, and the values last only while the process
 * lives. Nothing in this class loads, saves or validates them; each getter returns null, 0 or
 * false until its setter has run.
 */
package br.com.garvelor.smartpos.beans;

import android.app.Application;

import br.com.brirelor.tectoy.TecToy;
import br.com.garvelor.smartpos.conexao.ConexaoDb;
import br.com.garvelor.smartpos.enuns.ModoConexao;

import java.util.List;

public class Repositorio extends Application {

    private Config config;
    /**
     * The lists are stored and returned by reference, so a caller that adds to or removes from a
     * returned list changes the state every other caller sees.
     */
    private List<Produto> produtos ;
    private ConexaoDb conexaoDb ;
    private String baseUrl ;
    private List<Bico> bicosList ;
    private TecToy tecToy ;
    private ModoConexao modoConexao ;
    private boolean possuiPix ;
    private int unidadeId ;
    private List<Frentista> frentistas;
    private String baseUrlApi ;
    private String tokenUzmiBank ;
    /**
     * Kept as a raw int; this class attaches no unit or range to it and accepts zero or negative
     * values.
     */
    private int tempoBloqAbast ;

    public Config getConfig() {
        return config;
    }

    public void setConfig(Config config) {
        this.config = config;
    }

    public List<Produto> getProdutos() {
        return produtos;
    }

    public void setProdutos(List<Produto> produtos) {
        this.produtos = produtos;
    }

    public ConexaoDb getConexaoDb() {
        return conexaoDb;
    }

    public void setConexaoDb(ConexaoDb conexaoDb) {
        this.conexaoDb = conexaoDb;
    }

    public String getBaseUrl() {
        return baseUrl;
    }

    public void setBaseUrl(String baseUrl) {
        this.baseUrl = baseUrl;
    }

    public List<Bico> getBicosList() {
        return bicosList;
    }

    public void setBicosList(List<Bico> bicosList) {
        this.bicosList = bicosList;
    }

    public TecToy getTecToy() {
        return tecToy;
    }

    public void setTecToy(TecToy tecToy) {
        this.tecToy = tecToy;
    }
    public ModoConexao getModoConexao() {
        return modoConexao;
    }

    public void setModoConexao(ModoConexao modoConexao) {
        this.modoConexao = modoConexao;
    }

    public boolean isPossuiPix() {
        return possuiPix;
    }

    public void setPossuiPix(boolean possuiPix) {
        this.possuiPix = possuiPix;
    }

    public int getUnidadeId() {
        return unidadeId;
    }

    public void setUnidadeId(int unidadeId) {
        this.unidadeId = unidadeId;
    }

    public List<Frentista> getFrentistas() {
        return frentistas;
    }

    public void setFrentistas(List<Frentista> frentistas) {
        this.frentistas = frentistas;
    }

    public String getBaseUrlApi() {
        return baseUrlApi;
    }

    public void setBaseUrlApi(String baseUrlApi) {
        this.baseUrlApi = baseUrlApi;
    }

    public String getTokenUzmiBank() {
        return tokenUzmiBank;
    }

    public void setTokenUzmiBank(String tokenUzmiBank) {
        this.tokenUzmiBank = tokenUzmiBank;
    }

    public int getTempoBloqAbast() {
        return tempoBloqAbast;
    }

    public void setTempoBloqAbast(int tempoBloqAbast) {
        this.tempoBloqAbast = tempoBloqAbast;
    }
}
