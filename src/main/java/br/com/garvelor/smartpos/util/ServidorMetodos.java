/*
 * Fetches nozzles, customers, attendants and fueling records from a remote server over HTTP, and
 * maps each result row into a list of beans. Each method builds a fresh connection from the host
 * and port in the application's Repositorio config. It wraps that connection in a DSProxy.TSM
 * proxy, calls one server method and walks the returned TDBXReader row by row. The context
 * constructor must be used before any call, since it supplies the Repositorio and the DAO that
 * BuscarAbastecimentos writes into. BuscarCadBicos, CheckAbastPendente and BuscarAbastecimentos
 * catch their errors, while BuscarCliente and BuscarFrentistas let DBXException reach the caller.
 */
package br.com.garvelor.smartpos.util;

import android.app.Activity;
import android.content.Context;
import android.database.sqlite.SQLiteDatabase;
import android.util.Log;

import br.com.garvelor.smartpos.beans.Abastecimento;
import br.com.garvelor.smartpos.beans.Bico;
import br.com.garvelor.smartpos.beans.Cliente;
import br.com.garvelor.smartpos.beans.Frentista;
import br.com.garvelor.smartpos.beans.Repositorio;
import br.com.garvelor.smartpos.classesJava.DBXException;
import br.com.garvelor.smartpos.classesJava.DSProxy;
import br.com.garvelor.smartpos.classesJava.DSRESTConnection;
import br.com.garvelor.smartpos.classesJava.TDBXReader;
import br.com.garvelor.smartpos.dao.AbastecimentoDAO;

import java.util.ArrayList;
import java.util.List;

public class ServidorMetodos {

    private Context contexto;
    private AbastecimentoDAO abastecimentoDAO;
    /**
     * Holds the Application object; its config gives the server IP and port, which are read again
     * on each getConexao call.
     */
    private Repositorio repositorio;

    /**
     * A new connection is built on each call, so a changed IP or port in the config applies to the
     * next request.
     */
    public DSRESTConnection getConexao() {
        DSRESTConnection con = new DSRESTConnection();
        con.setHost(repositorio.getConfig().getIpServidor());
        con.setProtocol("HTTP");
        con.setPort(repositorio.getConfig().getPortaServidor());
        return con;
    }

    public ServidorMetodos(Context contexto) {
        this.contexto = contexto;
        abastecimentoDAO = new AbastecimentoDAO(contexto);

        // The context must be an Activity whose Application is a Repositorio, otherwise these
        // casts throw ClassCastException.
        repositorio = ((Repositorio) ((Activity) contexto).getApplication());
    }

    /**
     * Sets no fields, so any method that reaches getConexao needs an instance made with the
     * context constructor.
     */
    public ServidorMetodos() {
    }

    /**
     * Exceptions are only printed, so a failure mid-read returns the nozzles mapped so far, and an
     * unreachable server returns an empty list.
     */
    public List<Bico> BuscarCadBicos() {
        List<Bico> bicos = new ArrayList<>();
        try {
            DSRESTConnection con = getConexao();
            DSProxy.TSM sm = new DSProxy.TSM(con);
            TDBXReader resultSet = sm.GetBicos();
            // Each row becomes one Bico, and the column names must match the server's result set
            // exactly.
            while (resultSet.next()) {
                Bico bico = new Bico();
                bico.setCodigo(resultSet.getValue("BICO").GetAsInt32());
                bico.setPreco(resultSet.getValue("VALOR").GetAsDouble());
                bico.setTanque(resultSet.getValue("NUM_TANQUE").GetAsInt32());
                bico.setCodProd(resultSet.getValue("CODPROD").GetAsInt32());
                bico.setQtdAbast(resultSet.getValue("QTDABAST").GetAsInt32());
                bico.setCombustivel(resultSet.getValue("COMBUSTIVEL").GetAsString());
                bicos.add(bico);
            }
        } catch (Exception ex) {//EXCESSAO GERAL DE OUTROS ERROS
            ex.printStackTrace();
        }
        return bicos;
    }

    //METODO RESPONSAVEL POR BUSCAR CLIENTE
    public List<Cliente> BuscarCliente(String nomeCliente) throws DBXException {
        // A DBXException from the server goes to the caller, and no partial list is returned in
        // that case.
        List<Cliente> clientes = new ArrayList<>();
        DSRESTConnection con = getConexao();
        DSProxy.TSM sm = new DSProxy.TSM(con);
        // nomeCliente goes to the server unchanged, so the matching rules are the server's.
        TDBXReader dados = sm.PesquisarClientes(nomeCliente);
        while (dados.next()) {
            Cliente cliente = new Cliente();
            cliente.setCodigo(dados.getValue("CODIGO").GetAsInt32());
            cliente.setNome(dados.getValue("NOME").GetAsString());
            cliente.setCidade(dados.getValue("CIDADE").GetAsString());
            cliente.setUf(dados.getValue("UF").GetAsString());
            clientes.add(cliente);
        }
        return clientes;
    }

    //METODO RESPONSAVEL POR BUSCAR FRENTISTAS
    public List<Frentista> BuscarFrentistas() throws DBXException {
        // As in BuscarCliente, a failure goes to the caller as DBXException instead of an empty
        // list.
        List<Frentista> frentistas = new ArrayList<>();
        DSRESTConnection con = getConexao();
        DSProxy.TSM sm = new DSProxy.TSM(con);
        TDBXReader dados = sm.GetFrentistas();
        while (dados.next()) {
            Frentista frentista = new Frentista();
            frentista.setCodigo(dados.getValue("CODIGO").GetAsInt32());
            frentista.setNome(dados.getValue("NOME").GetAsString());
            frentista.setSenha(dados.getValue("SENHA").GetAsString());
            frentista.setCartaoCompanytec(dados.getValue("CARTAO").GetAsString());

            frentistas.add(frentista);
        }
        return frentistas;
    }

    //VERIFICA PARA A BOMBA SE HA ALGUM ABASTECIMENTO LIBERADO
    public boolean CheckAbastPendente(int controle) {
        // Any failure, including an unreachable server, returns false, so the caller cannot tell
        // "nothing released" from a connection error.
        try {
            DSRESTConnection con = getConexao();
            DSProxy.TSM sm = new DSProxy.TSM(con);
            return sm.CheckAbastLiberado(controle);
        } catch (Exception e) {
            return false;
        }
    }

    /**
     * Fetches the fueling records for one nozzle and stores each one locally through
     * abastecimentoDAO as it is read.
     */
    public List<Abastecimento> BuscarAbastecimentos(int bico, SQLiteDatabase dbSQLite) {
        List<Abastecimento> abastecimentos = new ArrayList<>();
        try {
            DSRESTConnection con = getConexao();
            DSProxy.TSM sm = new DSProxy.TSM(con);
            TDBXReader dados = sm.GetAbastecimento(bico);
            while (dados.next()) {
                Abastecimento abastecimento = new Abastecimento();
                abastecimento.setControle(dados.getValue("CONTROLE").GetAsInt32());
                // DATA and HORAS come as strings and are parsed by the Util helpers.
                abastecimento.setData(Util.ConverteDate(dados.getValue("DATA").GetAsString()));
                abastecimento.setHoras(Util.ConverteTime(dados.getValue("HORAS").GetAsString()));
                abastecimento.setControle(dados.getValue("CONTROLE").GetAsInt32());
                abastecimento.setQtde(dados.getValue("QTDE").GetAsDouble());
                // The BOMBA column fills the bico field.
                abastecimento.setBico(dados.getValue("BOMBA").GetAsInt32());
                abastecimento.setCodProd(dados.getValue("CODPROD").GetAsInt32());
                abastecimento.setTotal(dados.getValue("TOTAL").GetAsDouble());
                abastecimento.setPreco(dados.getValue("PRECO").GetAsDouble());
                abastecimento.setRegistro(dados.getValue("REGISTRO").GetAsInt32());
                abastecimento.setTerminal(dados.getValue("TERMINAL").GetAsInt32());
                abastecimento.setNomeFrentista(dados.getValue("NOME_FRENTISTA").GetAsString());


                abastecimentos.add(abastecimento);
                // The insert comes after the list add, so if it throws on the third row, three
                // records are returned but only two were stored, and reading stops.
                abastecimentoDAO.insert(abastecimento);
            }
        } catch (Exception e) {
            // The error is logged under the tag ERRO_ABAST, and the records read up to that point
            // are returned.
            Log.e("ERRO_ABAST", e.getMessage());
        }
        return abastecimentos;
    }
}
