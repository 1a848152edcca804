/*
 * Posts one terms-acceptance record per call on its own HttpClient, whose daemon threads never
 * block JVM exit. recordAcceptance builds the JSON body and derives an event id from the player,
 * version and timestamp. It sends the record asynchronously and completes the returned future
 * after logging any error status or transport failure.
 */
package com.dorlalix.terms;

import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.google.gson.JsonObject;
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
 * Client for the broker's terms-acceptance endpoint. Fire-and-forget.
 *
 * Endpoint: POST {apiBaseUrl}/terms-acceptance
 * Auth: Bearer <licenseKey>
 * Body: { playerUuid, playerName, termsVersion, ageBand, acceptedAt, playerIp?, eventId }
 *
 * Errors are logged at WARN and never thrown.
 */
public class TermsBroker {

    private final String apiBaseUrl;
    private final HttpClient httpClient;
    private final Gson gson = new GsonBuilder().create();

    public TermsBroker(String apiBaseUrl) {
        this.apiBaseUrl = apiBaseUrl;
        this.httpClient = HttpClient.newBuilder()
            .connectTimeout(Duration.ofSeconds(10))
            .executor(Executors.newCachedThreadPool(r -> {
                Thread t = new Thread(r, "DorlaLix-Terms");
                t.setDaemon(true);
                return t;
            }))
            .build();
    }

    /**
     * playerUuid must be non-null because its toString runs before any request is built;
     * acceptedAt is sent exactly as given, with no formatting or validation here.
     */
    public CompletableFuture<Void> recordAcceptance(
        String licenseKey,
        UUID playerUuid,
        String playerName,
        String termsVersion,
        String ageBand,
        String acceptedAt,
        String playerIp
    ) {
        JsonObject body = new JsonObject();
        body.addProperty("playerUuid", playerUuid.toString());
        body.addProperty("playerName", playerName);
        body.addProperty("termsVersion", termsVersion);
        body.addProperty("ageBand", ageBand);
        body.addProperty("acceptedAt", acceptedAt);
        // Optional; omitted when null or blank.
        if (playerIp != null && !playerIp.isBlank()) {
            body.addProperty("playerIp", playerIp);
        }
        // Built only from these three inputs, so resending the same acceptance yields the same id:
        // for UUID U, version "3" and timestamp T it is "U:3:T".
        body.addProperty("eventId", playerUuid + ":" + termsVersion + ":" + acceptedAt);

        HttpRequest request = HttpRequest.newBuilder()
            .uri(URI.create(apiBaseUrl + "/terms-acceptance"))
            .header("Content-Type", "application/json")
            .header("Authorization", "Bearer " + licenseKey)
            .timeout(Duration.ofSeconds(30))
            .POST(HttpRequest.BodyPublishers.ofString(gson.toJson(body)))
            .build();

        // The body is read as a string only so it can be included in the warning for error
        // statuses.
        return httpClient.sendAsync(request, HttpResponse.BodyHandlers.ofString())
            .thenAccept(response -> {
                if (response.statusCode() >= 400) {
                    DorlaLix.LOGGER.warn(
                        "Terms-acceptance API returned HTTP {} for {}: {}",
                        response.statusCode(),
                        playerName,
                        response.body()
                    );
                }
            })
            .exceptionally(e -> {
                // Returning null completes the Void future normally, so callers joining it never
                // see the failure.
                DorlaLix.LOGGER.warn("Terms-acceptance record failed for {}: {}", playerName, e.getMessage());
                return null;
            });
    }
}
