package facerecognition;

import com.google.gson.Gson;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.util.Collections;
import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import okhttp3.MultipartReader;
import okio.ByteString;
import okio.Okio;

/**
 * Stand-in for the face-recognition server (not available here), on this machine's loopback.
 * POST person/register keeps the photo with the text fields of its form joined by "|";
 * POST person/recognize answers the fields kept for the same photo, or API_ERR_LOGICAL_ERROR.
 * There is no recognition engine: the same face is the same photo.
 */
public class FaceRecognitionServer implements AutoCloseable {
    private static final Pattern NAME = Pattern.compile("name=\"([^\"]*)\"");
    private final HttpServer server;
    private final Map<ByteString, String> people = new ConcurrentHashMap<>();

    public FaceRecognitionServer() throws IOException {
        server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0);
        server.createContext("/person/register", exchange -> handle(exchange, true));
        server.createContext("/person/recognize", exchange -> handle(exchange, false));
        server.start();
    }

    /** Base URL of this server, for the setting tectoy.reconhecimento.url. */
    public String getUrl() {
        return "http://localhost:" + server.getAddress().getPort() + "/";
    }

    /** How many people have been registered. */
    public int getPeopleCount() {
        return people.size();
    }

    private void handle(HttpExchange exchange, boolean register) throws IOException {
        String type = exchange.getRequestHeaders().getFirst("Content-Type");
        ByteString photo = null;
        StringBuilder fields = new StringBuilder();
        try (MultipartReader reader = new MultipartReader(Okio.buffer(Okio.source(exchange.getRequestBody())),
                type.substring(type.indexOf("boundary=") + 9))) {
            for (MultipartReader.Part part; (part = reader.nextPart()) != null; ) {
                String disposition = part.headers().get("Content-Disposition");
                Matcher name = NAME.matcher(disposition);
                if (name.find() && name.group(1).equals("photo")) {
                    photo = part.body().readByteString();
                } else {
                    fields.append(fields.length() == 0 ? "" : "|").append(part.body().readUtf8());
                }
            }
        }
        String person = photo == null ? null : register ? fields.toString() : people.get(photo);
        if (register && person != null) people.put(photo, person);
        Map<String, Object> answer = new HashMap<>();
        answer.put("code", person == null ? "API_ERR_LOGICAL_ERROR" : "OK");
        if (person != null) answer.put("retorno", Collections.singletonMap("resposta", Collections.singletonMap("name", person)));
        byte[] body = new Gson().toJson(answer).getBytes(StandardCharsets.UTF_8);
        exchange.getResponseHeaders().set("Content-Type", "application/json");
        exchange.sendResponseHeaders(200, body.length);
        try (OutputStream out = exchange.getResponseBody()) {
            out.write(body);
        }
    }

    @Override
    public void close() {
        server.stop(0);
    }
}
