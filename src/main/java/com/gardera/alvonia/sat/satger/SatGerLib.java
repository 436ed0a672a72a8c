package com.gardera.alvonia.sat.satger;

import android.content.Context;
import android.content.Intent;
import android.hardware.usb.UsbManager;

import java.io.IOException;

/**
 * Public entry point. Each command gets its request string from the native library, sends it
 * through the parser, and returns the SAT's answer as text.
 */
public class SatGerLib {

    private Logger logger;

    private String TAG = "SATdriver";

    private SatGerConnectionManager mConnectionManager;
    private SatGerProtocolParser mParser;

    private OnDataReceived mDataReceivedListener;

    /**
     * Overwritten by every command call with the latest native request. Calls are not
     * synchronized.
     */
    String mAcRequest;

    /**
     * Static, so every new instance replaces the context shared by all instances.
     */
    private static Context context;


    static {
        // Runs once when the class is first initialized, before any native method can be called.
        // If the library is missing, loading the class fails.
        System.loadLibrary("SatGerLib");
    }


    public SatGerLib(Context context, OnDataReceived listener) {

        this.context = context;
        mDataReceivedListener = listener;

        // The manager is built first because the parser needs it. The listener is linked straight
        // after, before the delayed device scan can call connect().
        mConnectionManager = new SatGerConnectionManager(this.context);
        mParser = new SatGerProtocolParser(this.context, mConnectionManager);
        mConnectionManager.setListener(mParser.mIOListener);

    }


    static final private boolean DEBUG = false;

    static final private String libVer = "GERSAT LIB Android Ver. 2.4";

    /*
     * This is the listener interface that extern classes should implement to
     * get changes in the state of the SAT asynchronously
     */
    public interface OnDataReceived {

        /**
         * sends the SAT data to the extern class
         */
        void onReceivedDataUpdate(String data);


        /**
         * sends an exception to the extern class
         */
        void onError(Exception e);
    }


    // Comandos

    /**
     * Associa a DLL à assinatura.
     *
     * @param numeroSessao
     * (IN): Número de seção que identifica unicamente a chamada da função.
     * @param codigoAtivacao
     * (IN): Código de ativação armazenado em configuração.
     * @param cnpjValue
     * (IN): CNPJ armazenado em configuração.
     * @param assinaturaCNPJs
     * (IN): Assinatura armazenada em configuração.
     */
    private native String NtvAssociarAssinatura(int numeroSessao,
                                                String codigoAtivacao, String cnpjValue, String assinaturaCNPJs);

    /*
     * Método para associar a assinatura.
     */

    public String AssociarAssinatura(int numeroSessao, String codigoAtivacao,
                                     String cnpjValue, String assinaturaCNPJs) throws SatGerConnectionManager.ConnectionFailedException, IOException, InterruptedException {

        // Every command follows this pattern: a null connection means no opened SAT, so the call
        // fails before the native request is built.
        if (mConnectionManager.getSatConnection() != null) {
            mAcRequest = NtvAssociarAssinatura(numeroSessao, codigoAtivacao,
                    cnpjValue, assinaturaCNPJs);
            return sendAcRequest();
        } else {
            // ConnectionFailedException is a non-static inner class, so it has to be created
            // through a manager instance.
            throw (mConnectionManager.new ConnectionFailedException("Failed to find SAT device."));
        }

    }


    /**
     * Ativa o SAT.
     *
     * @param numeroSessao
     * (IN): Número de seção que identifica unicamente a chamada da função.
     * @param subComando
     * (IN): Informa o subcomando de ativação.
     * @param codigoAtivacao
     * (IN): Código de ativação armazenado em configuração.
     * @param cnpjValue
     * (IN): Armazena o Numero de inscrição do contribuinte usuário do SAT.
     * @param cUF
     * (IN): Código do estado do contribuinte.
     */
    private native String NtvAtivarSAT(int numeroSessao, int subComando,
                                       String codigoAtivacao, String cnpjValue, int cUF);

    /*
     * Método para ativar o SAT
     */
    public String AtivarSAT(int numeroSessao, int subComando,
                            String codigoAtivacao, String cnpjValue, int cUF) throws SatGerConnectionManager.ConnectionFailedException, IOException, InterruptedException {

        if (mConnectionManager.getSatConnection() != null) {
            mAcRequest = NtvAtivarSAT(numeroSessao, subComando,
                    codigoAtivacao, cnpjValue, cUF);
            return sendAcRequest();
        } else {
            throw (mConnectionManager.new ConnectionFailedException("Failed to find SAT device."));
        }

    }


    /**
     * Monta o comando de atualização do software do SAT.
     *
     * @param numeroSessao
     * (IN): Número de seção que identifica unicamente a chamada da função.
     * @param nomeArquivo
     * (IN): Nome do arquivo a ser atualizado.
     */
    private native String NtvAtualizarSoftwareSAT(int numeroSessao,
                                                  String nomeArquivo);

    /*
     * Método para atualizar o Software do SAT
     */
    public String AtualizarSAT(int numeroSessao, String nomeArquivo) throws SatGerConnectionManager.ConnectionFailedException, IOException, InterruptedException {

        Intent intent;

        if (mConnectionManager.getSatConnection() != null) {
            mAcRequest = NtvAtualizarSoftwareSAT(numeroSessao, nomeArquivo);

            // Sent without sendAcRequest() so the answer can be checked below. The same
            // first-and-last-character trimming applies.
            mParser.sendData(mAcRequest.substring(1, mAcRequest.length() - 1));

            String received = mParser.receiveSATAnswer();

            // If command was successfully executed, trigger device detached broadcast receiver manually
            if (!received.contains("Erro")) {
                intent = new Intent(UsbManager.ACTION_USB_DEVICE_DETACHED);
                intent.putExtra(UsbManager.EXTRA_DEVICE, mConnectionManager.getSatPort().getDriver().getDevice());
                // Runs the detach branch by hand: port and connection become null, and later
                // commands throw ConnectionFailedException until an attach triggers a rescan.
                // getSatPort() must still be non-null here.
                mConnectionManager.usbManagerBroadcastReceiver.onReceive(context, intent);
            }

            return received;
        } else {
            throw (mConnectionManager.new ConnectionFailedException("Failed to find SAT device."));
        }

    }


    /**
     * Bloqueia o SAT.
     *
     * @param numeroSessao
     * (IN): Número de seção que identifica unicamente a chamada da função.
     * @param codigoAtivacao
     * (IN): Código de ativação armazenado em configuração.
     */
    private native String NtvBloquearSAT(int numeroSessao,
                                         String codigoAtivacao);

    /*
     * Método para Bloquear SAT
     */
    public String BloquearSAT(int numeroSessao, String codigoAtivacao) throws SatGerConnectionManager.ConnectionFailedException, IOException, InterruptedException {

        if (mConnectionManager.getSatConnection() != null) {
            mAcRequest = NtvBloquearSAT(numeroSessao, codigoAtivacao);
            return sendAcRequest();
        } else {
            throw (mConnectionManager.new ConnectionFailedException("Failed to find SAT device."));
        }

    }


    /**
     * Efetua o cancelamento da venda.
     *
     * @param numeroSessao
     * (IN): Número de seção que identifica unicamente a chamada da função.
     * @param sCodigoAtivacao
     * (IN): Código de ativação armazenado em configuração.
     * @param sCNPJ
     * (IN): Numero de inscrição do contribuinte usuário do SAT.
     * @param sDadosCancelamento
     * texto XML contendo as informações necessárias para realizar o
     * cancelamento da venda.
     */
    private native String NtvCancelarUltimaVenda(int numeroSessao,
                                                 String sCodigoAtivacao, String sCNPJ, String sDadosCancelamento);


    /*
     * Método para cancelar última venda
     */
    public String CancelarUltimaVenda(int numeroSessao, String sCodigoAtivacao,
                                      String sCNPJ, String sDadosCancelamento) throws SatGerConnectionManager.ConnectionFailedException, IOException, InterruptedException {

        if (mConnectionManager.getSatConnection() != null) {
            mAcRequest = NtvCancelarUltimaVenda(numeroSessao, sCodigoAtivacao,
                    sCNPJ, sDadosCancelamento);
            return sendAcRequest();
        } else {
            throw (mConnectionManager.new ConnectionFailedException("Failed to find SAT device."));
        }

    }


    /**
     * Efetua a configuração da interface de rede.
     *
     * @param numeroSessao
     * (IN): Número de seção que identifica unicamente a chamada da função.
     * @param sCodigoAtivacao
     * (IN): Código de ativação armazenado em configuração.
     * @param sdadosConfig
     * texto XML contendo as informações necessárias para configurar a
     * interface de rede a ser utilizada pelo equipamento SAT.
     */
    private native String NtvConfigurarInterfaceDeRede(int numeroSessao,
                                                       String sCodigoAtivacao, String sdadosConfig);

    public String ConfigurarInterfaceDeRede(int numeroSessao,
                                            String sCodigoAtivacao, String sdadosConfig) throws SatGerConnectionManager.ConnectionFailedException, IOException, InterruptedException {

        if (mConnectionManager.getSatConnection() != null) {
            mAcRequest = NtvConfigurarInterfaceDeRede(numeroSessao,
                    sCodigoAtivacao, sdadosConfig);
            return sendAcRequest();
        } else {
            throw (mConnectionManager.new ConnectionFailedException("Failed to find SAT device."));
        }

    }


    /**
     * Efetua a consulta de uma sessão armazenada pelo SAT.
     *
     * @param numeroSessao
     * (IN): Número de seção que identifica unicamente a chamada da função.
     * @param sCodigoAtivacao
     * (IN): Código de ativação armazenado em configuração.
     * @param numeroDaSessao
     * (IN): Armazena o numero da sessão do SAT
     */
    private native String NtvConsultarNumeroSessao(int numeroSessao,
                                                   String sCodigoAtivacao, int numeroDaSessao);

    public String ConsultarNumeroSessao(int numeroSessao, String sCodigoAtivacao,
                                        int numeroDaSessao) throws SatGerConnectionManager.ConnectionFailedException, IOException, InterruptedException {

        if (mConnectionManager.getSatConnection() != null) {
            mAcRequest = NtvConsultarNumeroSessao(numeroSessao, sCodigoAtivacao,
                    numeroDaSessao);
            return sendAcRequest();
        } else {
            throw (mConnectionManager.new ConnectionFailedException("Failed to find SAT device."));
        }

    }


    /**
     * Efetua a consulta do SAT.
     *
     * @param numeroSessao
     * (IN): Número de seção que identifica unicamente a chamada da função.
     */
    private native String NtvConsultarSAT(int numeroSessao);

    /*
     * Método para Consultar SAT
     */
    public String ConsultarSAT(int numeroSessao) throws SatGerConnectionManager.ConnectionFailedException, IOException, InterruptedException {

        if (mConnectionManager.getSatConnection() != null) {
            mAcRequest = NtvConsultarSAT(numeroSessao);
            return sendAcRequest();
        } else {
            throw (mConnectionManager.new ConnectionFailedException("Failed to find SAT device."));
        }

    }


    /**
     * Efetua a consulta do status operacional do SAT.
     *
     * @param numeroSessao
     * (IN): Número de seção que identifica unicamente a chamada da função.
     * @param sCodigoAtivacao
     * (IN): Código de ativação armazenado em configuração.
     */
    private native String NtvConsultarStatusOperacional(int numeroSessao,
                                                        String sCodigoAtivacao);

    /*
     * Método para Consultar Status Operacional
     */
    public String ConsultarStatusOperacional(int numeroSessao,
                                             String sCodigoAtivacao) {
        // Declares no checked exceptions, yet ConnectionFailedException, IOException and
        // InterruptedException can still leave this method unchanged through sneakyThrow().
        try {
            if (mConnectionManager.getSatConnection() != null) {
                mAcRequest = NtvConsultarStatusOperacional(numeroSessao, sCodigoAtivacao);
                return sendAcRequest();
            } else {
                throw (mConnectionManager.new ConnectionFailedException("Failed to find SAT device."));
            }
        } catch (Throwable e) {
            // sneakyThrow() always throws, so this throw is never reached. It only satisfies the
            // compiler's return check.
            throw sneakyThrow(e);
        }
    }


    /**
     * Efetua o desbloqueio do SAT.
     *
     * @param numeroSessao
     * (IN): Número de seção que identifica unicamente a chamada da função.
     * @param sCodigoAtivacao
     * (IN): Código de ativação armazenado em configuração.
     */
    private native String NtvDesbloquearSAT(int numeroSessao,
                                            String sCodigoAtivacao);

    public String DesbloquearSAT(int numeroSessao, String sCodigoAtivacao) throws SatGerConnectionManager.ConnectionFailedException, IOException, InterruptedException {

        if (mConnectionManager.getSatConnection() != null) {
            mAcRequest = NtvDesbloquearSAT(numeroSessao, sCodigoAtivacao);
            return sendAcRequest();
        } else {
            throw (mConnectionManager.new ConnectionFailedException("Failed to find SAT device."));
        }

    }


    /**
     * Efetua o envio de dados de venda.
     *
     * @param numeroSessao
     * (IN): Número de seção que identifica unicamente a chamada da função.
     * @param sCodigoAtivacao
     * (IN): Código de ativação armazenado em configuração.
     * @param sDadosVenda
     * texto XML contendo as informações necessárias para realizar o
     * cálculo para efetivar a venda.
     */
    private native String NtvEnviarDadosVenda(int numeroSessao,
                                              String sCodigoAtivacao, String sDadosVenda);

    /*
     * Método para enviar os dados de venda ao SAT
     */
    public String EnviarDadosVenda(int numeroSessao, String sCodigoAtivacao,
                                   String sDadosVenda) {
        // Same as ConsultarStatusOperacional: checked exceptions pass through even though none are
        // declared.
        try {
            if (mConnectionManager.getSatConnection() != null) {
                mAcRequest = NtvEnviarDadosVenda(numeroSessao, sCodigoAtivacao,
                        sDadosVenda);
                return sendAcRequest();
            } else {
                throw (mConnectionManager.new ConnectionFailedException("Failed to find SAT device."));
            }
        } catch (Throwable e) {
            throw sneakyThrow(e);
        }

    }


    /**
     * Efetua a extração de logs.
     *
     * @param numeroSessao
     * (IN): Número de seção que identifica unicamente a chamada da função.
     * @param sCodigoAtivacao
     * (IN): Código de ativação armazenado em configuração.
     */
    private native String NtvExtrairLogs(int numeroSessao, String sCodigoAtivacao);

    public String ExtrairLogs(int numeroSessao, String sCodigoAtivacao) throws SatGerConnectionManager.ConnectionFailedException, IOException, InterruptedException {

        if (mConnectionManager.getSatConnection() != null) {
            mAcRequest = NtvExtrairLogs(numeroSessao, sCodigoAtivacao);
            return sendAcRequest();
        } else {
            throw (mConnectionManager.new ConnectionFailedException("Failed to find SAT device."));
        }

    }


    /**
     * Efetua o envio de dados do Teste Fim a Fim.
     *
     * @param numeroSessao
     * (IN): Número de seção que identifica unicamente a chamada da função.
     * @param sCodigoAtivacao
     * (IN): Código de ativação armazenado em configuração.
     * @param sDadosVenda
     * texto XML contendo as informações necessárias para realizar o
     * cálculo para efetivar a venda.
     */
    private native String NtvTesteFimAFim(int numeroSessao,
                                          String sCodigoAtivacao, String sDadosVenda);

    /*
     * Método para Teste Fim A Fim
     */
    public String TesteFimAFim(int numeroSessao, String sCodigoAtivacao,
                               String sDadosVenda) throws SatGerConnectionManager.ConnectionFailedException, IOException, InterruptedException {

        if (mConnectionManager.getSatConnection() != null) {
            mAcRequest = NtvTesteFimAFim(numeroSessao, sCodigoAtivacao, sDadosVenda);
            return sendAcRequest();
        } else {
            throw (mConnectionManager.new ConnectionFailedException("Failed to find SAT device."));
        }

    }


    /**
     * Método para trocar o código de ativação do SAT.
     *
     * @param numeroSessao
     * (IN): Número de seção que identifica unicamente a chamada da
     * função.
     * @param codigoAtivacao
     * (IN): Código de ativação armazenado em configuração.
     * @param opcao
     * (IN): Opção para determinar o tipo de ativação.
     * @param novocodigoAtivacao
     * (IN): Novo código de ativação.
     * @param confNovocodigoAtivacao
     * (IN): Confirmação do novo código de ativação.
     */
    private native String NtvTrocarCodigoDeAtivacao(int numeroSessao,
                                                    String codigoAtivacao, int opcao, String novocodigoAtivacao,
                                                    String confNovocodigoAtivacao);


    public String TrocarCodigoDeAtivacao(int numeroSessao,
                                         String codigoAtivacao, int opcao, String novocodigoAtivacao,
                                         String confNovocodigoAtivacao) throws SatGerConnectionManager.ConnectionFailedException, IOException, InterruptedException {

        if (mConnectionManager.getSatConnection() != null) {
            mAcRequest = NtvTrocarCodigoDeAtivacao(numeroSessao, codigoAtivacao,
                    opcao, novocodigoAtivacao, confNovocodigoAtivacao);
            return sendAcRequest();
        } else {
            throw (mConnectionManager.new ConnectionFailedException("Failed to find SAT device."));
        }

    }


    /*
     * Método para enviar o comando encapsulado para o SAT e retornar a resposta
     */
    private String sendAcRequest() throws IOException, InterruptedException {

        // Drops the first and last character of the native request. For example, a 10-character
        // string sends characters 1 to 8. A request shorter than 2 characters throws
        // StringIndexOutOfBoundsException.
        mParser.sendData(mAcRequest.substring(1, mAcRequest.length() - 1));

        // Blocks in the parser until the SAT answers, and passes on its IOException or
        // InterruptedException.
        return mParser.receiveSATAnswer();

    }


    /**
     * Returns a fixed string. It needs no device or native call.
     */
    public String VersaoDllGerSAT() {
        return libVer;
    }


    // Rethrows any throwable, checked ones included, without declaring it
    @SuppressWarnings("unchecked")
    private static <T extends Throwable> RuntimeException sneakyThrow(Throwable thrown) throws T {
        // Generics are erased, so this cast is never checked at runtime. Any Throwable, checked or
        // not, is rethrown as it is.
        throw (T) thrown;
    }

}
