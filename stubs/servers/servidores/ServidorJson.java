package servidores;

import com.google.gson.Gson;
import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;
import com.sun.net.httpserver.HttpServer;

import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.util.HashMap;
import java.util.Map;

import javax.imageio.ImageIO;

/**
 * Stand-in support, no remote service of its own: the HTTP server on this machine's loopback that
 * the stand-ins of the station's DataSnap server, the WinCash API and the PIX gateway answer
 * through. It hands each request over as a Requisicao and writes the JSON (or file) answered; an
 * exception becomes HTTP 500 {"error":"message"}, as DataSnap answers a failed method.
 */
abstract class ServidorJson implements HttpHandler {

    protected static final Gson GSON = new Gson();
    private HttpServer servidor;

    /** A file to send instead of JSON. */
    static class Arquivo {
        final String tipo;
        final byte[] dados;

        Arquivo(String tipo, byte[] dados) {
            this.tipo = tipo;
            this.dados = dados;
        }
    }

    /** One request: the decoded path segments, the query and form parameters, the body. */
    static class Requisicao {
        final String metodo;
        final String[] caminho;
        final Map<String, String> parametros = new HashMap<>();
        final String corpo;
        final HttpExchange troca;

        Requisicao(HttpExchange troca) throws IOException {
            this.troca = troca;
            metodo = troca.getRequestMethod();
            String[] partes = troca.getRequestURI().getRawPath().replaceAll("^/+|/+$", "").split("/", -1);
            caminho = new String[partes.length];
            for (int i = 0; i < partes.length; i++) caminho[i] = decodificar(partes[i].replace("+", "%2B"));
            corpo = new String(troca.getRequestBody().readAllBytes(), StandardCharsets.UTF_8);
            lerParametros(troca.getRequestURI().getRawQuery());
            String tipo = troca.getRequestHeaders().getFirst("Content-Type");
            if (tipo != null && tipo.startsWith("application/x-www-form-urlencoded")) lerParametros(corpo);
        }

        private void lerParametros(String texto) {
            if (texto == null || texto.isEmpty()) return;
            for (String par : texto.split("&")) {
                int igual = par.indexOf('=');
                if (igual < 0) parametros.put(decodificar(par), "");
                else parametros.put(decodificar(par.substring(0, igual)), decodificar(par.substring(igual + 1)));
            }
        }

        String param(String nome) {
            return parametros.getOrDefault(nome, "");
        }

        String cabecalho(String nome) {
            String valor = troca.getRequestHeaders().getFirst(nome);
            return valor == null ? "" : valor;
        }

        /** This server's own address, e.g. http://127.0.0.1:18081 */
        String base() {
            return "http://" + cabecalho("Host");
        }

        JsonElement json() {
            return GSON.fromJson(corpo, JsonElement.class);
        }
    }

    private static String decodificar(String texto) {
        return URLDecoder.decode(texto, StandardCharsets.UTF_8);
    }

    /** The answer to one request: a JSON tree, any object Gson writes, or an Arquivo. */
    protected abstract Object responder(Requisicao requisicao) throws Exception;

    void iniciar(int porta) throws IOException {
        servidor = HttpServer.create(new InetSocketAddress(Servidores.HOST, porta), 0);
        servidor.createContext("/", this);
        servidor.start();
    }

    void parar() {
        if (servidor != null) servidor.stop(0);
        servidor = null;
    }

    @Override
    public void handle(HttpExchange troca) throws IOException {
        int status = 200;
        String tipo = "application/json; charset=utf-8";
        byte[] resposta;
        try {
            Object r;
            synchronized (ServidorJson.class) {
                r = responder(new Requisicao(troca));
            }
            if (r instanceof Arquivo) {
                tipo = ((Arquivo) r).tipo;
                resposta = ((Arquivo) r).dados;
            } else {
                resposta = GSON.toJson(r).getBytes(StandardCharsets.UTF_8);
            }
        } catch (Exception e) {
            status = 500;
            resposta = GSON.toJson(objeto("error", String.valueOf(e.getMessage()))).getBytes(StandardCharsets.UTF_8);
        }
        troca.getResponseHeaders().set("Content-Type", tipo);
        troca.sendResponseHeaders(status, resposta.length);
        try (OutputStream saida = troca.getResponseBody()) {
            saida.write(resposta);
        }
    }

    /** A JSON object from name, value pairs. */
    static JsonObject objeto(Object... paresNomeValor) {
        JsonObject objeto = new JsonObject();
        for (int i = 0; i < paresNomeValor.length; i += 2)
            objeto.add((String) paresNomeValor[i], GSON.toJsonTree(paresNomeValor[i + 1]));
        return objeto;
    }

    /** The reply {"error":"1","msg":...} that the app's callers check. */
    static JsonObject falha(String mensagem) {
        return objeto("error", "1", "msg", mensagem);
    }

    static JsonObject lerDados(String arquivo) throws IOException {
        try (InputStreamReader leitor = new InputStreamReader(ServidorJson.class.getResourceAsStream(arquivo), StandardCharsets.UTF_8)) {
            return GSON.fromJson(leitor, JsonObject.class);
        }
    }

    static JsonObject procurar(JsonArray lista, String campo, Object valor) {
        for (JsonElement item : lista)
            if (item.getAsJsonObject().get(campo).getAsString().equals(String.valueOf(valor))) return item.getAsJsonObject();
        return null;
    }

    static double arredondar(double valor) {
        return Math.round(valor * 100) / 100.0;
    }

    static byte[] png(BufferedImage imagem) throws IOException {
        ByteArrayOutputStream saida = new ByteArrayOutputStream();
        ImageIO.write(imagem, "png", saida);
        return saida.toByteArray();
    }
}
