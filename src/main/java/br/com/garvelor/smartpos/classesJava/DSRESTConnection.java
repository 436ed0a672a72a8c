/*
 * Builds a REST GET URL from the host, port, class, method and path-encoded parameters. It reads
 * the JSON reply from the normal or error stream, checks for "error" first and then for HTTP 200
 * with a "result" array. The connection is closed after every call. Every failure reaches the
 * caller as a DBXException.
 */
package br.com.garvelor.smartpos.classesJava;

import com.google.gson.JsonArray;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;

/**
 * Connection to a DataSnap REST server. A call is a GET of
 * protocol://host:port/datasnap/rest/Class/Method/param1/.../ and gives back the "result" array of
 * the reply. A reply {"error":"message"} raises DBXException with that message.
 */
public class DSRESTConnection {
    /**
     * Host and port default to an empty string and 0, so setHost and setPort must run before
     * execute.
     */
    private String Host = "";
    private int Port = 0;
    /**
     * Lower-cased when used, so "HTTP" and "http" give the same URL.
     */
    private String Protocol = "http";

    public void setHost(String host) {
        this.Host = host;
    }

    public void setPort(int port) {
        this.Port = port;
    }

    public void setProtocol(String protocol) {
        this.Protocol = protocol;
    }

    public JsonArray execute(String classe, String metodo, String... parametros) throws DBXException {
        try {
            StringBuilder url = new StringBuilder(Protocol.toLowerCase() + "://" + Host + ":" + Port + "/datasnap/rest/" + classe + "/" + metodo + "/");
            for (String parametro : parametros)
                url.append(URLEncoder.encode(parametro, "UTF-8").replace("+", "%20")).append("/");

            HttpURLConnection conexao = (HttpURLConnection) new URL(url.toString()).openConnection();
            try {
                int status = conexao.getResponseCode();
                // Error statuses read the error stream so the server's JSON message can still
                // surface. That stream can be null, which falls through to the HTTP status
                // message.
                InputStream corpo = status < 400 ? conexao.getInputStream() : conexao.getErrorStream();
                JsonObject resposta = corpo == null ? new JsonObject()
                        : JsonParser.parseReader(new InputStreamReader(corpo, StandardCharsets.UTF_8)).getAsJsonObject();

                // The server's own error text takes precedence over the status check below.
                if (resposta.has("error")) throw new DBXException(resposta.get("error").getAsString());
                // Even a 200 reply without "result" counts as a failure.
                if (status != HttpURLConnection.HTTP_OK || !resposta.has("result"))
                    throw new DBXException("HTTP " + status + " " + conexao.getResponseMessage());
                return resposta.getAsJsonArray("result");
            } finally {
                conexao.disconnect();
            }
        } catch (IOException | RuntimeException e) {
            // Parse and cast failures are RuntimeExceptions and are wrapped here. A DBXException
            // thrown above is neither of the caught types, so it passes through unwrapped.
            throw new DBXException(e);
        }
    }
}
