// Stand-in for the mod's web API (the DorlaLix backend): one HTTP request as the stand-in's
// endpoints see it, with the JSON reading and answering they share.
package stubhost.backend;

import com.google.gson.Gson;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParseException;
import com.google.gson.JsonParser;
import com.sun.net.httpserver.HttpExchange;

import java.io.IOException;
import java.io.OutputStream;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;

final class HttpCall {

    /**
     * An answer other than success, thrown from anywhere in an endpoint; the dispatcher turns it
     * into a JSON body {@code {"error": code, "message": message}}. The mod's clients show the
     * message (ShareBroker, LicenseValidator, TokenBroker all prefer it over the status).
     */
    static final class Refusal extends RuntimeException {
        final int status;
        final String code;

        Refusal(int status, String code, String message) {
            super(message);
            this.status = status;
            this.code = code;
        }
    }

    private static final Gson GSON = new Gson();

    final HttpExchange exchange;
    final String method;
    final String path;
    /** The path split at "/", without empty parts: "/license/trial" gives [license, trial]. */
    final List<String> segments;
    final Map<String, String> query;
    private String body;
    private int status;
    /** Told the status just before the answer goes out, so a caller that has its answer can count on it being recorded. */
    java.util.function.IntConsumer onAnswer = status -> { };

    HttpCall(HttpExchange exchange) {
        this.exchange = exchange;
        this.method = exchange.getRequestMethod().toUpperCase(java.util.Locale.ROOT);
        this.path = exchange.getRequestURI().getPath();
        this.segments = new ArrayList<>();
        for (String part : path.split("/")) {
            if (!part.isEmpty()) segments.add(URLDecoder.decode(part, StandardCharsets.UTF_8));
        }
        this.query = parseQuery(exchange.getRequestURI().getRawQuery());
    }

    int status() {
        return status;
    }

    String segment(int index) {
        return index < segments.size() ? segments.get(index) : null;
    }

    /** The key of {@code Authorization: Bearer <key>}, or null when the header is absent. */
    String bearer() {
        String header = exchange.getRequestHeaders().getFirst("Authorization");
        if (header == null || !header.regionMatches(true, 0, "Bearer ", 0, 7)) return null;
        String key = header.substring(7).trim();
        return key.isEmpty() ? null : key;
    }

    /**
     * The caller's key for endpoints that keep state per caller (report limits, extension
     * requests). The key is only an identity here: it is not checked against any licence.
     */
    String requireCaller() {
        String key = bearer();
        if (key == null) throw new Refusal(401, "unauthorized", "An Authorization header is required.");
        return key;
    }

    String bodyText() throws IOException {
        if (body == null) {
            body = new String(exchange.getRequestBody().readAllBytes(), StandardCharsets.UTF_8);
        }
        return body;
    }

    JsonObject jsonBody() throws IOException {
        String text = bodyText();
        try {
            JsonElement element = JsonParser.parseString(text);
            if (element.isJsonObject()) return element.getAsJsonObject();
        } catch (JsonParseException ignored) {
            // answered below
        }
        throw new Refusal(400, "bad_request", "The request body must be a JSON object.");
    }

    void requireMethod(String... allowed) {
        for (String m : allowed) {
            if (m.equals(method)) return;
        }
        throw new Refusal(405, "method_not_allowed", method + " is not served on " + path + ".");
    }

    // ---- reading fields ----

    /** A string field, or null when it is missing, JSON null or not a primitive. */
    static String string(JsonObject o, String field) {
        JsonElement e = o.get(field);
        return e != null && e.isJsonPrimitive() ? e.getAsString() : null;
    }

    static String requireString(JsonObject o, String field) {
        String value = string(o, field);
        if (value == null || value.isBlank()) {
            throw new Refusal(400, "bad_request", "The field " + field + " is required.");
        }
        return value;
    }

    static UUID requireUuid(JsonObject o, String field) {
        String value = requireString(o, field);
        try {
            return UUID.fromString(value);
        } catch (IllegalArgumentException e) {
            throw new Refusal(400, "bad_request", "The field " + field + " must be a UUID.");
        }
    }

    // ---- answering ----

    void json(int status, JsonElement body) throws IOException {
        json(status, body, Map.of());
    }

    void json(int status, JsonElement body, Map<String, String> headers) throws IOException {
        headers.forEach((k, v) -> exchange.getResponseHeaders().add(k, v));
        exchange.getResponseHeaders().set("Content-Type", "application/json");
        send(status, GSON.toJson(body).getBytes(StandardCharsets.UTF_8));
    }

    void error(int status, String code, String message) throws IOException {
        JsonObject body = new JsonObject();
        body.addProperty("error", code);
        body.addProperty("message", message);
        json(status, body);
    }

    /** An answer without a body (204 No Content and the like). */
    void empty(int status) throws IOException {
        this.status = status;
        onAnswer.accept(status);
        exchange.sendResponseHeaders(status, -1);
    }

    void html(int status, String title, String text) throws IOException {
        String page = "<!doctype html><html><head><meta charset=\"utf-8\"><title>" + escape(title)
            + "</title></head><body><h1>" + escape(title) + "</h1><p>" + escape(text)
            + "</p></body></html>\n";
        exchange.getResponseHeaders().set("Content-Type", "text/html; charset=utf-8");
        send(status, page.getBytes(StandardCharsets.UTF_8));
    }

    private void send(int status, byte[] bytes) throws IOException {
        this.status = status;
        onAnswer.accept(status);
        exchange.sendResponseHeaders(status, bytes.length == 0 ? -1 : bytes.length);
        if (bytes.length > 0) {
            try (OutputStream out = exchange.getResponseBody()) {
                out.write(bytes);
            }
        }
    }

    private static Map<String, String> parseQuery(String raw) {
        Map<String, String> out = new HashMap<>();
        if (raw == null || raw.isEmpty()) return out;
        for (String pair : raw.split("&")) {
            int eq = pair.indexOf('=');
            String key = URLDecoder.decode(eq < 0 ? pair : pair.substring(0, eq), StandardCharsets.UTF_8);
            String value = eq < 0 ? "" : URLDecoder.decode(pair.substring(eq + 1), StandardCharsets.UTF_8);
            out.putIfAbsent(key, value);
        }
        return out;
    }

    private static String escape(String s) {
        return s.replace("&", "&amp;").replace("<", "&lt;").replace(">", "&gt;").replace("\"", "&quot;");
    }
}
