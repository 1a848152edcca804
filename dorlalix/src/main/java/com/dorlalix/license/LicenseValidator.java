package com.dorlalix.license;

import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.dorlalix.DorlaLix;
import com.dorlalix.session.SessionEvent;
import com.dorlalix.session.SessionLogStore;

import java.net.URI;
import java.net.URLEncoder;
import java.net.http.HttpClient;
import java.net.http.HttpRequest;
import java.net.http.HttpResponse;
import java.nio.charset.StandardCharsets;
import java.time.Duration;
import java.time.Instant;
import java.time.ZonedDateTime;
import java.time.format.DateTimeFormatter;
import java.util.List;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.CompletionException;
import java.util.concurrent.Executors;

/**
 * Client for the backend's license, update, extension and reporting endpoints. Same style as
 * ShareBroker: one HttpClient with daemon threads, JSON bodies, {@code Authorization: Bearer
 * <licenseKey>} on every call made on behalf of a license.
 *
 * <p>Endpoints (relative to the API base URL):</p>
 * <ul>
 *   <li>POST /license/trial: {serverId, serverName, modVersion, hostUuid?}, no key;
 *       answers {@link TrialResponse}</li>
 *   <li>POST /license/validate: {serverId, modVersion, activeStreamers, totalPlayers};
 *       answers {@link ValidationResponse}</li>
 *   <li>POST /license/activate: {code, serverId, operatorUuid?, operatorName?}, no key;
 *       answers {@link ActivationResponse}</li>
 *   <li>GET /updates?modVersion=&amp;mcVersion=: no key; answers {@link UpdateCheckResponse}</li>
 *   <li>POST /extension-request: {playerUuid, playerName, reason};
 *       answers {@link ExtensionRequestResult}</li>
 *   <li>POST /sessions: {events:[...]}; answers {@link SessionReportAck}; HTTP 429 fails with
 *       {@link RateLimitedException}</li>
 *   <li>POST /shader-usage: the telemetry fields; the answer is ignored</li>
 * </ul>
 *
 * <p>Except for {@link #requestExtension}, every failure (transport, HTTP 4xx/5xx, an unreadable
 * body) completes the future exceptionally: LicenseManager treats that as "could not validate",
 * never as a grant.</p>
 */
public class LicenseValidator {

    /** Answer to a trial request. state "ACTIVE" means the backend adopted an existing license. */
    public record TrialResponse(String licenseKey, String state, String serverId, String expiresAt,
                                Double trialMinutesRemaining, Double trialMinutesTotal) {}

    /** Answer to a validation. state is a {@link LicenseState} name. */
    public record ValidationResponse(boolean valid, String state, String expiresAt, String tier,
                                     List<String> entitlements, String latestVersion,
                                     String releaseUrl, boolean updateRequired, String minVersion,
                                     Double trialMinutesRemaining, Double trialMinutesTotal,
                                     Boolean extensionRequestPending,
                                     List<ExtensionResolution> extensionResolutions) {}

    /** Answer to an activation code. */
    public record ActivationResponse(String licenseKey, String expiresAt) {}

    /** Answer to the update check. */
    public record UpdateCheckResponse(String latestVersion, String releaseUrl, boolean updateRequired) {}

    /** Result of a trial-extension request: status SENT, PENDING, NOT_ELIGIBLE or ERROR. */
    public record ExtensionRequestResult(String status, String message) {}

    /** Answer to a session report: the ids the backend stored, plus the current trial balance. */
    public record SessionReportAck(List<String> synced, Double trialMinutesRemaining,
                                   Double trialMinutesTotal,
                                   List<ExtensionResolution> extensionResolutions) {}

    /**
     * How the provider resolved an extension request: status "granted" or another word for a
     * refusal, the minutes granted, and an optional note from the resolver.
     */
    public record ExtensionResolution(String status, Double grantedMinutes, String providerMessage,
                                      String resolverName) {}

    /** An HTTP error answer; the message is the backend's own text where it sent one. */
    static final class BackendException extends RuntimeException {
        final int statusCode;

        BackendException(int statusCode, String message) {
            super(message);
            this.statusCode = statusCode;
        }
    }

    private static final Duration REQUEST_TIMEOUT = Duration.ofSeconds(30);

    private final String apiBaseUrl;
    private final HttpClient httpClient;
    private final Gson gson = new GsonBuilder().create();

    /** Same setup as ShareBroker: daemon threads, so a pending call never holds the JVM open. */
    public LicenseValidator(String apiBaseUrl) {
        this.apiBaseUrl = apiBaseUrl;
        this.httpClient = HttpClient.newBuilder()
            .connectTimeout(Duration.ofSeconds(10))
            .executor(Executors.newCachedThreadPool(r -> {
                Thread t = new Thread(r, "DorlaLix-License");
                t.setDaemon(true);
                return t;
            }))
            .build();
    }

    // ---- License lifecycle ----

    public CompletableFuture<TrialResponse> provisionTrial(String serverId, String serverName,
                                                           String modVersion, String hostUuid) {
        JsonObject body = new JsonObject();
        body.addProperty("serverId", serverId);
        body.addProperty("serverName", serverName);
        body.addProperty("modVersion", modVersion);
        if (hostUuid != null) body.addProperty("hostUuid", hostUuid);
        return post("/license/trial", null, body).thenApply(response -> {
            TrialResponse trial = parse(response, TrialResponse.class, "Trial request");
            // A trial answer without a key would leave the manager in TRIAL with nothing to
            // validate, so it counts as a failed request.
            if (isBlank(trial.licenseKey())) {
                throw new BackendException(response.statusCode(), "Trial request failed: no license key in the answer");
            }
            return trial;
        });
    }

    public CompletableFuture<ValidationResponse> validate(String licenseKey, String serverId,
                                                          String modVersion, int activeStreamers,
                                                          int totalPlayers) {
        JsonObject body = new JsonObject();
        body.addProperty("serverId", serverId);
        body.addProperty("modVersion", modVersion);
        body.addProperty("activeStreamers", activeStreamers);
        body.addProperty("totalPlayers", totalPlayers);
        return post("/license/validate", licenseKey, body).thenApply(response -> {
            int status = response.statusCode();
            if (status >= 400 && status != 429) {
                // A refusal that names a state (for example EXPIRED for a revoked key) is the
                // backend's verdict, not an outage: it is returned as an invalid answer so it is
                // not mistaken for being offline, which would start a grace period instead.
                ValidationResponse verdict = tryParse(response.body(), ValidationResponse.class);
                if (verdict != null && verdict.state() != null) {
                    return withValid(verdict, false);
                }
            }
            return parse(response, ValidationResponse.class, "Validation");
        });
    }

    public CompletableFuture<ActivationResponse> activate(String code, String serverId,
                                                          String operatorUuid, String operatorName) {
        JsonObject body = new JsonObject();
        body.addProperty("code", code);
        body.addProperty("serverId", serverId);
        if (operatorUuid != null) body.addProperty("operatorUuid", operatorUuid);
        if (operatorName != null) body.addProperty("operatorName", operatorName);
        return post("/license/activate", null, body).thenApply(response -> {
            ActivationResponse activation = parse(response, ActivationResponse.class, "Activation failed");
            if (isBlank(activation.licenseKey())) {
                throw new BackendException(response.statusCode(), "Activation failed: no license key in the answer");
            }
            return activation;
        }).handle((activation, error) -> {
            if (error == null) return activation;
            Throwable cause = error instanceof CompletionException && error.getCause() != null
                ? error.getCause() : error;
            // The operator sees the text after the last ": ", so a transport failure (whose own
            // text is often just a class name) is replaced by a readable sentence.
            if (cause instanceof BackendException || cause instanceof RateLimitedException) {
                throw (RuntimeException) cause;
            }
            DorlaLix.LOGGER.warn("Activation request did not reach the backend: {}", rootMessage(cause));
            throw new BackendException(0, "Activation failed: could not reach the DorlaLix service");
        });
    }

    // ---- Updates ----

    /** Asks for the newest release; no key, so the client's bootstrap check can use it too. */
    public CompletableFuture<UpdateCheckResponse> checkForUpdates(String modVersion, String mcVersion) {
        String query = "?modVersion=" + encode(modVersion) + "&mcVersion=" + encode(mcVersion);
        return send("Update check", () -> HttpRequest.newBuilder()
                .uri(URI.create(apiBaseUrl + "/updates" + query))
                .timeout(REQUEST_TIMEOUT)
                .GET()
                .build())
            .thenApply(response -> parse(response, UpdateCheckResponse.class, "Update check"));
    }

    // ---- Trial extension ----

    /**
     * Forwards a player's request for more trial time. Never completes exceptionally: every
     * failure becomes an ERROR result whose message the player is shown.
     */
    public CompletableFuture<ExtensionRequestResult> requestExtension(String licenseKey, String playerUuid,
                                                                      String playerName, String reason) {
        try {
            JsonObject body = new JsonObject();
            body.addProperty("playerUuid", playerUuid);
            body.addProperty("playerName", playerName);
            body.addProperty("reason", reason);
            return post("/extension-request", licenseKey, body)
                .thenApply(response -> {
                    if (response.statusCode() == 429) {
                        return new ExtensionRequestResult("ERROR",
                            "Too many requests right now. Please try again later.");
                    }
                    ExtensionRequestResult result = tryParse(response.body(), ExtensionRequestResult.class);
                    // An error answer may still carry a status such as NOT_ELIGIBLE; without one
                    // it is reported as ERROR with the backend's message.
                    if (result != null && !isBlank(result.status())) {
                        String message = result.message() != null ? result.message()
                            : describeError(response.statusCode(), response.body());
                        return new ExtensionRequestResult(result.status(), message);
                    }
                    return new ExtensionRequestResult("ERROR", response.statusCode() >= 400
                        ? describeError(response.statusCode(), response.body())
                        : "The DorlaLix service sent an unreadable answer.");
                })
                .exceptionally(e -> {
                    DorlaLix.LOGGER.warn("Extension request failed: {}", rootMessage(e));
                    return new ExtensionRequestResult("ERROR", "Could not reach the DorlaLix service. Please try again later.");
                });
        } catch (RuntimeException e) {
            // The caller chains no exceptionally, so even a failure to build the request (a bad
            // API URL) must come back as a result.
            DorlaLix.LOGGER.warn("Extension request failed: {}", e.getMessage());
            return CompletableFuture.completedFuture(new ExtensionRequestResult("ERROR",
                "Could not reach the DorlaLix service. Please try again later."));
        }
    }

    // ---- Reporting ----

    /**
     * Sends a batch of session events. The answer lists the ids the backend stored; only those
     * are marked synced by the caller. HTTP 429 fails with {@link RateLimitedException} carrying
     * the Retry-After.
     */
    public CompletableFuture<SessionReportAck> reportSessions(String licenseKey, List<SessionEvent> batch) {
        JsonArray events = new JsonArray();
        for (SessionEvent event : batch) events.add(SessionLogStore.toJson(event));
        JsonObject body = new JsonObject();
        body.add("events", events);
        return post("/sessions", licenseKey, body)
            .thenApply(response -> parse(response, SessionReportAck.class, "Session report"));
    }

    public CompletableFuture<Void> reportShaderUsage(String licenseKey, String nonce, String timestampIso,
                                                     String playerUuid, String playerName, String shaderPack,
                                                     boolean iris, boolean streaming, boolean viewing,
                                                     boolean essential, String irisVersion,
                                                     String gpuRenderer, Boolean screenDrawn) {
        JsonObject body = new JsonObject();
        body.addProperty("nonce", nonce);
        body.addProperty("timestamp", timestampIso);
        body.addProperty("playerUuid", playerUuid);
        body.addProperty("playerName", playerName);
        body.addProperty("shaderPack", shaderPack);
        body.addProperty("iris", iris);
        body.addProperty("streaming", streaming);
        body.addProperty("viewing", viewing);
        body.addProperty("essential", essential);
        if (irisVersion != null) body.addProperty("irisVersion", irisVersion);
        if (gpuRenderer != null) body.addProperty("gpuRenderer", gpuRenderer);
        if (screenDrawn != null) body.addProperty("screenDrawn", screenDrawn);
        return post("/shader-usage", licenseKey, body).thenAccept(response -> {
            if (response.statusCode() == 429) throw new RateLimitedException(retryAfterSeconds(response));
            if (response.statusCode() >= 400) {
                throw new BackendException(response.statusCode(),
                    "Shader-usage report failed: " + describeError(response.statusCode(), response.body()));
            }
        });
    }

    // ---- HTTP plumbing ----

    private CompletableFuture<HttpResponse<String>> post(String path, String licenseKey, JsonObject body) {
        return send(path, () -> {
            HttpRequest.Builder builder = HttpRequest.newBuilder()
                .uri(URI.create(apiBaseUrl + path))
                .header("Content-Type", "application/json")
                .timeout(REQUEST_TIMEOUT)
                .POST(HttpRequest.BodyPublishers.ofString(gson.toJson(body)));
            if (licenseKey != null) builder.header("Authorization", "Bearer " + licenseKey);
            return builder.build();
        });
    }

    private CompletableFuture<HttpResponse<String>> send(String what, java.util.function.Supplier<HttpRequest> request) {
        HttpRequest built;
        try {
            built = request.get();
        } catch (RuntimeException e) {
            // A malformed base URL fails here; it is reported through the future like any other
            // failure rather than thrown at the caller.
            return CompletableFuture.failedFuture(new BackendException(0, what + ": bad API URL: " + e.getMessage()));
        }
        return httpClient.sendAsync(built, HttpResponse.BodyHandlers.ofString());
    }

    /**
     * Reads a 2xx JSON body into {@code type}. 429 throws RateLimitedException; other error
     * codes and unreadable bodies throw BackendException whose message starts with
     * {@code prefix}.
     */
    private <T> T parse(HttpResponse<String> response, Class<T> type, String prefix) {
        int status = response.statusCode();
        if (status == 429) {
            throw new RateLimitedException(retryAfterSeconds(response));
        }
        if (status >= 400) {
            throw new BackendException(status, prefix + ": " + describeError(status, response.body()));
        }
        T value = tryParse(response.body(), type);
        if (value == null) {
            throw new BackendException(status, prefix + ": unreadable answer (HTTP " + status + ")");
        }
        return value;
    }

    /** The body as {@code type}, or null when it is not a JSON object of that shape. */
    private <T> T tryParse(String body, Class<T> type) {
        if (body == null || body.isBlank()) return null;
        try {
            JsonElement element = JsonParser.parseString(body);
            if (!element.isJsonObject()) return null;
            return gson.fromJson(element, type);
        } catch (RuntimeException e) {
            return null;
        }
    }

    private static ValidationResponse withValid(ValidationResponse r, boolean valid) {
        return new ValidationResponse(valid, r.state(), r.expiresAt(), r.tier(), r.entitlements(),
            r.latestVersion(), r.releaseUrl(), r.updateRequired(), r.minVersion(),
            r.trialMinutesRemaining(), r.trialMinutesTotal(), r.extensionRequestPending(),
            r.extensionResolutions());
    }

    /**
     * Prefers a non-blank primitive {@code message} or {@code error} field over the bare status,
     * as ShareBroker does.
     */
    static String describeError(int statusCode, String body) {
        String fallback = "HTTP " + statusCode;
        if (body == null || body.isBlank()) return fallback;
        try {
            JsonObject obj = JsonParser.parseString(body).getAsJsonObject();
            for (String field : new String[]{ "message", "error" }) {
                if (!obj.has(field) || !obj.get(field).isJsonPrimitive()) continue;
                String value = obj.get(field).getAsString();
                if (value != null && !value.isBlank()) return value;
            }
            return fallback;
        } catch (Exception ignored) {
            return fallback;
        }
    }

    /**
     * Retry-After as seconds: either a number of seconds or an HTTP date. 0 when absent or
     * unreadable, which the caller replaces with its own default.
     */
    static long retryAfterSeconds(HttpResponse<?> response) {
        String value = response.headers().firstValue("Retry-After").orElse(null);
        if (value == null || value.isBlank()) return 0;
        String v = value.trim();
        try {
            return Math.max(0, Long.parseLong(v));
        } catch (NumberFormatException notSeconds) {
            try {
                Instant at = ZonedDateTime.parse(v, DateTimeFormatter.RFC_1123_DATE_TIME).toInstant();
                return Math.max(0, Duration.between(Instant.now(), at).toSeconds());
            } catch (RuntimeException notDate) {
                return 0;
            }
        }
    }

    private static String encode(String value) {
        return URLEncoder.encode(value != null ? value : "", StandardCharsets.UTF_8);
    }

    private static boolean isBlank(String s) {
        return s == null || s.isBlank();
    }

    private static String rootMessage(Throwable e) {
        Throwable t = e;
        while (t instanceof CompletionException && t.getCause() != null) t = t.getCause();
        return t.getMessage() != null ? t.getMessage() : t.getClass().getSimpleName();
    }
}
