package com.dorlalix.token;

import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.dorlalix.DorlaLix;

import java.net.URI;
import java.net.http.HttpClient;
import java.net.http.HttpRequest;
import java.net.http.HttpResponse;
import java.time.Duration;
import java.util.UUID;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.Executors;

/**
 * Mints LiveKit room tokens through the backend.
 *
 * Endpoint: POST {apiBaseUrl}/token
 * Auth: Bearer <licenseKey>
 * Body: { serverId, playerUuid, playerName }
 * Answer: { token, serverUrl, roomName, expiresIn }
 *
 * The backend uses playerUuid (its string form) as the participant identity: the clients key
 * tracks ("camera-<uuid>", "screen-<uuid>") and stream audio on it. The grant must allow
 * publishing camera, screen share, screen-share audio and microphone.
 *
 * Like ShareBroker, the future never fails: every error comes back in {@link TokenResponse#error()},
 * because the caller forwards the result to the player as it is.
 */
public class TokenBroker {

    /** A minted token, or only an error. expiresIn is in seconds. */
    public record TokenResponse(String token, String serverUrl, String roomName, int expiresIn, String error) {
        static TokenResponse failure(String error) {
            return new TokenResponse(null, null, null, 0, error);
        }
    }

    private final String apiBaseUrl;
    private final HttpClient httpClient;

    public TokenBroker(String apiBaseUrl) {
        this.apiBaseUrl = apiBaseUrl;
        this.httpClient = HttpClient.newBuilder()
            .connectTimeout(Duration.ofSeconds(10))
            .executor(Executors.newCachedThreadPool(r -> {
                Thread t = new Thread(r, "DorlaLix-Token");
                t.setDaemon(true);
                return t;
            }))
            .build();
    }

    public CompletableFuture<TokenResponse> requestToken(String licenseKey, String serverId,
                                                         UUID playerUuid, String playerName) {
        if (licenseKey == null) {
            return CompletableFuture.completedFuture(
                TokenResponse.failure("No DorlaLix license is configured on this server."));
        }
        HttpRequest request;
        try {
            JsonObject body = new JsonObject();
            body.addProperty("serverId", serverId);
            body.addProperty("playerUuid", playerUuid.toString());
            body.addProperty("playerName", playerName);
            request = HttpRequest.newBuilder()
                .uri(URI.create(apiBaseUrl + "/token"))
                .header("Content-Type", "application/json")
                .header("Authorization", "Bearer " + licenseKey)
                .timeout(Duration.ofSeconds(30))
                .POST(HttpRequest.BodyPublishers.ofString(body.toString()))
                .build();
        } catch (RuntimeException e) {
            DorlaLix.LOGGER.error("Token request could not be built: {}", e.getMessage());
            return CompletableFuture.completedFuture(TokenResponse.failure("Token request failed: " + e.getMessage()));
        }

        return httpClient.sendAsync(request, HttpResponse.BodyHandlers.ofString())
            .thenApply(response -> {
                if (response.statusCode() >= 400) {
                    DorlaLix.LOGGER.error("Token API error {}: {}", response.statusCode(), response.body());
                    return TokenResponse.failure(describeError(response.statusCode(), response.body()));
                }
                JsonObject obj = JsonParser.parseString(response.body()).getAsJsonObject();
                String token = string(obj, "token");
                String serverUrl = string(obj, "serverUrl");
                // A token without a server to use it on is no use to the client.
                if (token == null || token.isBlank() || serverUrl == null || serverUrl.isBlank()) {
                    return TokenResponse.failure("Token request failed: incomplete answer from the DorlaLix service");
                }
                int expiresIn = obj.has("expiresIn") && obj.get("expiresIn").isJsonPrimitive()
                    ? obj.get("expiresIn").getAsInt() : 0;
                return new TokenResponse(token, serverUrl, string(obj, "roomName"), expiresIn, null);
            })
            .exceptionally(e -> {
                DorlaLix.LOGGER.error("Token request failed: {}", e.getMessage());
                return TokenResponse.failure("Could not reach the DorlaLix service. Please try again later.");
            });
    }

    private static String string(JsonObject obj, String field) {
        JsonElement e = obj.get(field);
        return e != null && e.isJsonPrimitive() ? e.getAsString() : null;
    }

    /** The backend's message or error text, else the bare status, as ShareBroker words it. */
    private static String describeError(int statusCode, String body) {
        String fallback = "Token request failed: HTTP " + statusCode;
        if (body == null || body.isBlank()) return fallback;
        try {
            JsonObject obj = JsonParser.parseString(body).getAsJsonObject();
            for (String field : new String[]{ "message", "error" }) {
                String value = string(obj, field);
                if (value != null && !value.isBlank()) return value;
            }
            return fallback;
        } catch (Exception ignored) {
            return fallback;
        }
    }
}
