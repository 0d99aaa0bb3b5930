package stubs;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.URI;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.zip.GZIPInputStream;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Stand-in for the Google Cloud Translation service, which can't be reached here: a small HTTP
 * server on loopback that answers the v2 call the client makes, GET /language/translate/v2 with
 * its query, or the POST with X-HTTP-Method-Override: GET and a (gzipped) form body. It can't
 * translate: each translatedText is the q it was given, HTML-escaped as the service does, behind
 * its source and target, as in "[en>fr] Hello.".
 */
public final class TranslationStandIn {
    private static TranslationStandIn running;
    private final HttpServer server;
    /** Every q it was asked to translate, in order. */
    public final List<String> asked = Collections.synchronizedList(new ArrayList<>());

    private TranslationStandIn(URI base) throws IOException {
        server = HttpServer.create(new InetSocketAddress(base.getHost(), base.getPort()), 0);
        server.createContext("/language/translate/v2", this::translate);
        server.start();
    }

    /** Starts it once, at the host and port of the app's setting cloud_translation_base_url. */
    public static synchronized TranslationStandIn start(String baseUrl) throws IOException {
        if (running == null) {
            running = new TranslationStandIn(URI.create(baseUrl));
        }
        return running;
    }

    private void translate(HttpExchange exchange) throws IOException {
        String query = exchange.getRequestURI().getRawQuery();
        String form = "";
        if ("POST".equals(exchange.getRequestMethod())) {
            InputStream body = exchange.getRequestBody();
            byte[] raw = body.readAllBytes();
            boolean gzip = "gzip".equalsIgnoreCase(exchange.getRequestHeaders().getFirst("Content-Encoding"));
            form = new String(gzip ? new GZIPInputStream(new ByteArrayInputStream(raw)).readAllBytes() : raw,
                    StandardCharsets.UTF_8);
        }
        List<String> qs = new ArrayList<>();
        String source = "";
        String target = "";
        for (String pair : ((query == null ? "" : query) + "&" + form).split("&")) {
            int eq = pair.indexOf('=');
            if (eq < 0) {
                continue;
            }
            String key = pair.substring(0, eq);
            String value = URLDecoder.decode(pair.substring(eq + 1), StandardCharsets.UTF_8);
            if (key.equals("q")) {
                qs.add(value);
            } else if (key.equals("source")) {
                source = value;
            } else if (key.equals("target")) {
                target = value;
            }
        }
        JSONArray translations = new JSONArray();
        try {
            for (String q : qs) {
                asked.add(q);
                translations.put(new JSONObject()
                        .put("translatedText", "[" + source + "&gt;" + target + "] " + escape(q)));
            }
            byte[] reply = new JSONObject().put("data", new JSONObject().put("translations", translations))
                    .toString().getBytes(StandardCharsets.UTF_8);
            exchange.getResponseHeaders().add("Content-Type", "application/json; charset=UTF-8");
            exchange.sendResponseHeaders(200, reply.length);
            try (OutputStream out = exchange.getResponseBody()) {
                out.write(reply);
            }
        } catch (JSONException e) {
            exchange.sendResponseHeaders(500, -1);
        }
    }

    private static String escape(String text) {
        return text.replace("&", "&amp;").replace("<", "&lt;").replace(">", "&gt;")
                .replace("\"", "&quot;").replace("'", "&#39;");
    }
}
