/*
 * Calls a Pix web service over HTTP to get an access token, create a Pix QR code charge, check its
 * status and confirm payment. Each public method builds a GET request with the configured token in
 * "authorization", runs it on a new thread and joins it, so the caller blocks until the reply
 * arrives or fails. GetToken stores the access token in the Repositorio application object, and
 * the other three methods send it as "tokenUzmibank", so GetToken must succeed before them. Errors
 * inside the worker threads are caught and logged, and the caller gets a default result instead.
 */
package br.com.garvelor.smartpos.util.uzmibank;

import android.app.Activity;
import android.content.Context;
import android.util.Log;

import br.com.garvelor.smartpos.R;
import br.com.garvelor.smartpos.beans.Repositorio;

import com.google.gson.Gson;
import com.google.gson.JsonObject;

import okhttp3.HttpUrl;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.Response;

public class Uzmibank {

    /**
     * Every endpoint path is appended to this value, read from a string resource.
     */
    private final String BASE_URL;
    private OkHttpClient httpClient;
    private Context context;
    /**
     * Set only by GetToken's worker when the reply has a non-null access_token, and never reset,
     * so a later failed GetToken returns the last successful reply, or null if none succeeded.
     */
    private JsonObject retorno;
    /**
     * This and the next field are written by a worker thread and read after join(), which makes
     * the write visible to the caller.
     */
    private UZMIBANK_STATUS_PIX statusPix;
    private boolean retornoConfirmaPagamento;
    /**
     * Only GetToken uses this; the other methods fetch the application again.
     */
    private Repositorio repositorio;

    /**
     * The context must be an Activity whose Application is a Repositorio, or the cast throws
     * ClassCastException.
     */
    public Uzmibank(Context context){
        this.context = context;
        this.httpClient = new OkHttpClient();
        this.BASE_URL = context.getString(R.string.urlUzmibank);
        this.repositorio = (Repositorio) ((Activity) context).getApplication();

    }

    /**
     * Returns true only when the reply's "error" field reads "0"; a network error, an unparsable
     * body or a missing field leaves false.
     */
    public boolean ConfirmarPagamentoPix(String autenticacao){
        Repositorio r = ((Repositorio) ((Activity) context).getApplication());
        String token = r.getConfig().getToken123Bonus();
        String tokenUzmibank = r.getTokenUzmiBank();
        // Reset on each call so an earlier true result cannot leak into this one.
        retornoConfirmaPagamento = false;

        Request.Builder requestBuilder = new Request.Builder();
        requestBuilder.addHeader("Accept", "application/json");
        requestBuilder.addHeader("Content-Type", "aplication/json");
        requestBuilder.addHeader("authorization", token);
        requestBuilder.addHeader("tokenUzmibank", tokenUzmibank);

        String URLFINAL = BASE_URL + "/Uzmibank/qrCode/ConfirmarPagamento?autenticacao="+autenticacao;

        requestBuilder.url(URLFINAL);

        Request request = requestBuilder.build();

        // The call runs off the calling thread because Android rejects network calls on the main
        // thread, but join() below still blocks the caller.
        Thread t = new Thread(()->{
           try(Response response = httpClient.newCall(request).execute()){
               Gson gson = new Gson();
               JsonObject retorno = gson.fromJson(response.body().string(), JsonObject.class);

               // getAsString turns a numeric 0 into "0" too; a missing "error" key throws, which
               // the catch turns into false.
               if ("0".equals(retorno.get("error").getAsString())) {
                   retornoConfirmaPagamento = true;
               }
            }catch (Exception e) {
                Log.d("__LOG__",  e.getMessage());
            }

        });

        // If the join is interrupted, the exception is ignored and the value the field holds at
        // that moment is returned.
        try{
            t.start();
            t.join();
        }catch (Exception e){

        }

        return retornoConfirmaPagamento;

    }


    /**
     * Returns PAGO only when "error" is "0" and "status" is "5"; every other outcome, failures
     * included, stays PENDENTE_PAGAMENTO.
     */
    public UZMIBANK_STATUS_PIX VerificaPagamentoPix(String autenticacao){

        Repositorio r = ((Repositorio) ((Activity) context).getApplication());
        String token = r.getConfig().getToken123Bonus();
        String tokenUzmibank = r.getTokenUzmiBank();
        statusPix = UZMIBANK_STATUS_PIX.PENDENTE_PAGAMENTO;

        Request.Builder requestBuilder = new Request.Builder();
        requestBuilder.addHeader("Accept", "application/json");
        requestBuilder.addHeader("Content-Type", "aplication/json");
        requestBuilder.addHeader("authorization", token);
        requestBuilder.addHeader("tokenUzmibank", tokenUzmibank);

        String URLFINAL = BASE_URL + "/Uzmibank/qrCode/Status?autenticacao="+autenticacao;

        requestBuilder.url(URLFINAL);

        Request request = requestBuilder.build();

        Thread t = new Thread(()->{
            try (Response response = httpClient.newCall(request).execute()) {
                Gson gson = new Gson();
                JsonObject retorno = gson.fromJson(response.body().string(), JsonObject.class);
                Log.d("__LOG__", retorno.toString());

                // For example, {"error":"0","status":"5"} gives PAGO, while
                // {"error":"0","status":"3"} stays PENDENTE_PAGAMENTO.
                if ("0".equals(retorno.get("error").getAsString())) {
                    // status 5 = pago
                    if ("5".equals(retorno.get("status").getAsString())) {
                        statusPix = UZMIBANK_STATUS_PIX.PAGO;
                    }
                }
            } catch (Exception e) {
                Log.d("__LOG__", e.getMessage());
            }
        });

        try{
            t.start();
            t.join();
        }catch (Exception e){

        }

        return statusPix;
    }

    /**
     * Both fields of the result stay null unless the reply has "error" "0", so callers must check
     * them; observacao must not be null, because isEmpty is called on it.
     */
    public RetornoSolicitaPixUzmiBank SolicitaPix(double valor, String observacao){

        RetornoSolicitaPixUzmiBank retornoSolicitaPixUzmiBank = new RetornoSolicitaPixUzmiBank();

        Repositorio r = ((Repositorio) ((Activity) context).getApplication());
        String token = r.getConfig().getToken123Bonus();
        String tokenUzmibank = r.getTokenUzmiBank();

        Request.Builder requestBuilder = new Request.Builder();
        requestBuilder.addHeader("Accept", "application/json");
        requestBuilder.addHeader("Content-Type", "aplication/json");
        requestBuilder.addHeader("authorization", token);
        requestBuilder.addHeader("tokenUzmibank", tokenUzmibank);

        // The amount is formatted by String.valueOf, so 10 becomes "10.0" and 12.5 becomes "12.5";
        // values of ten million or more come out in exponent form, such as "1.0E7".
        String URLFINAL = BASE_URL + "/Uzmibank/qrCode?valor="+String.valueOf(valor);

        // a observacao e codificada como parametro da query
        if(!observacao.isEmpty())
            URLFINAL = HttpUrl.parse(URLFINAL).newBuilder().addQueryParameter("observacao", observacao).build().toString();

        requestBuilder.url(URLFINAL);

        Request request = requestBuilder.build();

        Thread t = new Thread(()->{
            try(Response response = httpClient.newCall(request).execute()){
                Gson gson = new Gson();
                JsonObject retorno = gson.fromJson(response.body().string(), JsonObject.class);

                // If "autenticacao" is present but "base64" is missing, the second lookup throws,
                // leaving the authentication set and the QR code null.
                if ("0".equals(retorno.get("error").getAsString())){
                    retornoSolicitaPixUzmiBank.setAutenticacao(retorno.get("autenticacao").getAsString());
                    retornoSolicitaPixUzmiBank.setQrCodeBase64(retorno.get("base64").getAsString());
                }
            }catch (Exception e){
                Log.d("__LOG__", e.getMessage());
            }

        });

        try{
            t.start();
            t.join();
        }catch (Exception e){

        }

       return retornoSolicitaPixUzmiBank;
    }

    /**
     * Sends only the config token, with unidadeId as a query parameter when it is above zero, and
     * returns the whole reply JSON on success.
     */
    public JsonObject GetToken(int unidadeId) throws Exception{

        Request.Builder requestBuilder = new Request.Builder();
        requestBuilder.addHeader("Accept", "application/json");
        requestBuilder.addHeader("Content-Type", "aplication/json");
        requestBuilder.addHeader("authorization", repositorio.getConfig().getToken123Bonus());

        String URLFINAL = BASE_URL + "/Uzmibank/token";

        if (unidadeId > 0)
            URLFINAL+="?unidadeId="+String.valueOf(unidadeId);

        requestBuilder.url(URLFINAL);

        Request request = requestBuilder.build();

        Thread t = new Thread(()->{

            try(Response response = httpClient.newCall(request).execute()) {
                Gson gson = new Gson();
                Log.d("__LOG__",  String.valueOf(response.code()));
                JsonObject dadosToken = gson.fromJson(response.body().string(), JsonObject.class);
                // get returns null when the key is absent, and isJsonNull catches an explicit JSON
                // null, on which getAsString would throw.
                if(dadosToken.get("access_token") != null) {
                    if (!dadosToken.get("access_token").isJsonNull()) {
                        ((Repositorio) ((Activity) context).getApplication()).setTokenUzmiBank(dadosToken.get("access_token").getAsString());
                        retorno = dadosToken;
                    }
                }
            }catch (Exception e){
                Log.d("__LOG__",  "Error => "+e.getMessage());
            }

        });

        try{
            t.start();
            t.join();
        }catch (Exception e){
            // An interrupted join is the only path that returns null directly.
            return null;
        }

        return retorno;

    }

}
