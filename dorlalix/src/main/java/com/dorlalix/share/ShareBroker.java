/*
 * Wraps a remote share API reached over HTTP. It mints and revokes share codes, claims and looks
 * up a vanity slug, and starts and stops a restream. Every method builds a request against
 * apiBaseUrl and sends the license key as a Bearer token. It then sends the request asynchronously
 * on the shared httpClient and maps the response into a small result value. HTTP errors,
 * unparseable bodies and transport failures go into that value's error field, or are only logged
 * for revokeShare, instead of failing the returned future. No request state is kept between calls,
 * so the methods can be used in any order.
 */
package com.dorlalix.share;

import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.google.gson.JsonArray;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.dorlalix.DorlaLix;

import java.net.URI;
import java.net.http.HttpClient;
import java.net.http.HttpRequest;
import java.net.http.HttpResponse;
import java.time.Duration;
import java.time.Instant;
import java.time.format.DateTimeParseException;
import java.util.List;
import java.util.UUID;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.Executors;

public class ShareBroker {

    private final String apiBaseUrl;
    private final HttpClient httpClient;
    /**
     * Default Gson settings, used only to serialize request bodies built as JsonObject; responses
     * are read with JsonParser instead.
     */
    private final Gson gson = new GsonBuilder().create();

    /**
     * apiBaseUrl is used as a plain string prefix with paths like "/share" appended directly, so a
     * trailing slash in it would produce a double slash.
     */
    public ShareBroker(String apiBaseUrl) {
        this.apiBaseUrl = apiBaseUrl;
        this.httpClient = HttpClient.newBuilder()
            .connectTimeout(Duration.ofSeconds(10))
            .executor(Executors.newCachedThreadPool(r -> {
                // The client's async work runs on daemon threads from a cached pool, so pending
                // requests never keep the JVM from exiting and idle threads are reclaimed.
                Thread t = new Thread(r, "DorlaLix-Share");
                t.setDaemon(true);
                return t;
            }))
            .build();
    }

    /**
     * playerUuid and kinds are dereferenced before any request is sent, so a null throws
     * immediately instead of yielding an error ShareResponse. On failure the result has null code
     * and URL and an expiry of 0; on success the expiry is epoch milliseconds.
     */
    public CompletableFuture<ShareResponse> mintShare(
        String licenseKey, String serverId, UUID playerUuid, String playerName,
        List<String> kinds
    ) {
        JsonObject body = new JsonObject();
        body.addProperty("serverId", serverId);
        body.addProperty("playerUuid", playerUuid.toString());
        body.addProperty("playerName", playerName);
        JsonArray kindsArr = new JsonArray();
        for (String k : kinds) kindsArr.add(k);
        body.add("kinds", kindsArr);

        HttpRequest request = HttpRequest.newBuilder()
            .uri(URI.create(apiBaseUrl + "/share"))
            .header("Content-Type", "application/json")
            .header("Authorization", "Bearer " + licenseKey)
            .timeout(Duration.ofSeconds(30))
            .POST(HttpRequest.BodyPublishers.ofString(gson.toJson(body)))
            .build();

        return httpClient.sendAsync(request, HttpResponse.BodyHandlers.ofString())
            .thenApply(response -> {
                // Any 4xx or 5xx status returns before the body is read as a success payload, and
                // the message comes from describeShareError.
                if (response.statusCode() >= 400) {
                    DorlaLix.LOGGER.error("Share API error {}: {}", response.statusCode(), response.body());
                    return new ShareResponse(null, null, 0, describeShareError(response.statusCode(), response.body()));
                }
                // A 2xx body that is not a JSON object, or that lacks code, viewerUrl or
                // expiresAt, throws here; the exception skips to exceptionally below, which turns
                // its message into the error.
                JsonObject obj = JsonParser.parseString(response.body()).getAsJsonObject();
                return new ShareResponse(
                    obj.get("code").getAsString(),
                    obj.get("viewerUrl").getAsString(),
                    parseExpiresAt(obj.get("expiresAt").getAsString()),
                    null
                );
            })
            .exceptionally(e -> {
                // The throwable here is usually a CompletionException wrapping the real cause, so
                // its message typically includes the cause's class name.
                DorlaLix.LOGGER.error("Share request failed: {}", e.getMessage());
                return new ShareResponse(null, null, 0, e.getMessage());
            });
    }

    /**
     * Prefers a non-blank primitive `message` or `error` field from the response
     * body over the bare HTTP status.
     */
    private static String describeShareError(int statusCode, String body) {
        // Fields are tried in order, message before error. For status 429 with body
        // {"message":"slow down"} the result is "slow down". With {"error":{"code":1}} the nested
        // object is skipped and the result is "Share request failed: HTTP 429".
        String fallback = "Share request failed: HTTP " + statusCode;
        if (body == null || body.isBlank()) return fallback;
        // A body that is not JSON, or is a JSON array or string, makes parseString or
        // getAsJsonObject throw, and the catch returns the status fallback.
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

    /** Result of a vanity-claim attempt. `url` is set on success; `error` carries the failure message. */
    public record VanityResult(String url, String error) {}

    /** POST /u — claim a vanity slug. */
    public CompletableFuture<VanityResult> claimVanitySlug(
        String licenseKey, String slug, String playerUuid, String playerName
    ) {
        JsonObject body = new JsonObject();
        body.addProperty("slug", slug);
        // A null UUID or name leaves the field out of the body entirely instead of sending a JSON
        // null.
        if (playerUuid != null) body.addProperty("playerUuid", playerUuid);
        if (playerName != null) body.addProperty("playerName", playerName);
        HttpRequest request = HttpRequest.newBuilder()
            .uri(URI.create(apiBaseUrl + "/u"))
            .header("Content-Type", "application/json")
            .header("Authorization", "Bearer " + licenseKey)
            .timeout(Duration.ofSeconds(30))
            .POST(HttpRequest.BodyPublishers.ofString(gson.toJson(body)))
            .build();
        return httpClient.sendAsync(request, HttpResponse.BodyHandlers.ofString())
            .thenApply(response -> {
                // The body is parsed before the status check. A non-JSON error page, a JSON null
                // message, or a 2xx reply without url all land in the catch and report only the
                // status, e.g. "HTTP 502". Unlike describeShareError, a blank message string is
                // returned as is.
                try {
                    JsonObject obj = JsonParser.parseString(response.body()).getAsJsonObject();
                    if (response.statusCode() >= 400) {
                        String msg = obj.has("message") ? obj.get("message").getAsString()
                            : obj.has("error") ? obj.get("error").getAsString()
                            : "HTTP " + response.statusCode();
                        return new VanityResult(null, msg);
                    }
                    return new VanityResult(obj.get("url").getAsString(), null);
                } catch (Exception parseErr) {
                    return new VanityResult(null, "HTTP " + response.statusCode());
                }
            })
            .exceptionally(e -> {
                DorlaLix.LOGGER.error("Vanity claim failed: {}", e.getMessage());
                return new VanityResult(null, e.getMessage());
            });
    }

    /** Result of a vanity lookup. `slug`/`url` are null when none is claimed. */
    public record VanityInfo(String slug, String url, String error) {}

    /** GET /u — look up the current vanity slug. */
    public CompletableFuture<VanityInfo> getVanitySlug(String licenseKey, String playerUuid) {
        // A null playerUuid sends a bare /u request; the value is appended without URL encoding.
        String requestUrl = playerUuid != null
            ? apiBaseUrl + "/u?playerUuid=" + playerUuid
            : apiBaseUrl + "/u";
        HttpRequest request = HttpRequest.newBuilder()
            .uri(URI.create(requestUrl))
            .header("Authorization", "Bearer " + licenseKey)
            .timeout(Duration.ofSeconds(30))
            .GET()
            .build();
        return httpClient.sendAsync(request, HttpResponse.BodyHandlers.ofString())
            .thenApply(response -> {
                // 404 means no slug is claimed, so it returns all-null fields with no error. The
                // check comes before parsing, so the 404 body is ignored.
                if (response.statusCode() == 404) {
                    return new VanityInfo(null, null, null);
                }
                try {
                    JsonObject obj = JsonParser.parseString(response.body()).getAsJsonObject();
                    if (response.statusCode() >= 400) {
                        String msg = obj.has("message") ? obj.get("message").getAsString()
                            : obj.has("error") ? obj.get("error").getAsString()
                            : "HTTP " + response.statusCode();
                        return new VanityInfo(null, null, msg);
                    }
                    // Absent keys and explicit JSON nulls both map to null, so a 2xx reply of {}
                    // also means no slug.
                    boolean hasSlug = obj.has("slug") && !obj.get("slug").isJsonNull();
                    String slug = hasSlug ? obj.get("slug").getAsString() : null;
                    String url = obj.has("url") && !obj.get("url").isJsonNull()
                        ? obj.get("url").getAsString() : null;
                    return new VanityInfo(slug, url, null);
                } catch (Exception parseErr) {
                    return new VanityInfo(null, null, "HTTP " + response.statusCode());
                }
            })
            .exceptionally(e -> {
                DorlaLix.LOGGER.error("Vanity lookup failed: {}", e.getMessage());
                return new VanityInfo(null, null, e.getMessage());
            });
    }

    /**
     * status is the server's value or one of the fixed strings STARTING, FAILED or STOPPED set
     * below; error is only set alongside FAILED.
     */
    public record RestreamResult(String status, String error) {}

    /** POST /restream — start a restream to the given ingest target. */
    public CompletableFuture<RestreamResult> startRestream(
        String licenseKey, String ingestUrl, String streamKey
    ) {
        JsonObject body = new JsonObject();
        body.addProperty("ingestUrl", ingestUrl);
        body.addProperty("streamKey", streamKey);

        HttpRequest request = HttpRequest.newBuilder()
            .uri(URI.create(apiBaseUrl + "/restream"))
            .header("Content-Type", "application/json")
            .header("Authorization", "Bearer " + licenseKey)
            .timeout(Duration.ofSeconds(30))
            .POST(HttpRequest.BodyPublishers.ofString(gson.toJson(body)))
            .build();
        return httpClient.sendAsync(request, HttpResponse.BodyHandlers.ofString())
            .thenApply(response -> {
                try {
                    JsonObject obj = JsonParser.parseString(response.body()).getAsJsonObject();
                    if (response.statusCode() >= 400) {
                        String msg = obj.has("message") ? obj.get("message").getAsString()
                            : obj.has("error") ? obj.get("error").getAsString()
                            : "HTTP " + response.statusCode();
                        return new RestreamResult("FAILED", msg);
                    }
                    // A 2xx reply without a status field is reported as STARTING.
                    return new RestreamResult(obj.has("status") ? obj.get("status").getAsString() : "STARTING", null);
                } catch (Exception parseErr) {
                    return new RestreamResult("FAILED", "HTTP " + response.statusCode());
                }
            })
            .exceptionally(e -> {
                DorlaLix.LOGGER.error("Restream start failed: {}", e.getMessage());
                return new RestreamResult("FAILED", e.getMessage());
            });
    }

    /** DELETE /restream — stop the restream. */
    public CompletableFuture<RestreamResult> stopRestream(String licenseKey) {
        HttpRequest request = HttpRequest.newBuilder()
            .uri(URI.create(apiBaseUrl + "/restream"))
            .header("Authorization", "Bearer " + licenseKey)
            .timeout(Duration.ofSeconds(30))
            .DELETE()
            .build();
        // Only the status code is examined and the body is ignored. Unlike the other calls nothing
        // is logged here, so callers must surface the error themselves.
        return httpClient.sendAsync(request, HttpResponse.BodyHandlers.ofString())
            .thenApply(response -> response.statusCode() >= 400
                ? new RestreamResult("FAILED", "HTTP " + response.statusCode())
                : new RestreamResult("STOPPED", null))
            .exceptionally(e -> new RestreamResult("FAILED", e.getMessage()));
    }

    /**
     * DELETE /share/:code — revokes the share. Best-effort: failures are logged
     * but not thrown.
     */
    public CompletableFuture<Void> revokeShare(String licenseKey, String code) {
        // code is concatenated into the path unescaped, so characters illegal in a URI make
        // URI.create throw before any future is returned.
        HttpRequest request = HttpRequest.newBuilder()
            .uri(URI.create(apiBaseUrl + "/share/" + code))
            .header("Authorization", "Bearer " + licenseKey)
            .timeout(Duration.ofSeconds(30))
            .DELETE()
            .build();
        // The body is discarded because only the status is logged, and the future completes
        // normally even on transport errors.
        return httpClient.sendAsync(request, HttpResponse.BodyHandlers.discarding())
            .thenAccept(response -> {
                if (response.statusCode() >= 400) {
                    DorlaLix.LOGGER.warn("Share revoke API returned HTTP {} for code {}", response.statusCode(), code);
                }
            })
            .exceptionally(e -> {
                DorlaLix.LOGGER.error("Share revoke failed: {}", e.getMessage());
                return null;
            });
    }

    private static long parseExpiresAt(String iso) {
        try {
            return Instant.parse(iso).toEpochMilli();
        } catch (DateTimeParseException e) {
            // Used when expiresAt is not an ISO-8601 instant: the share is assumed to last six
            // hours from now, i.e. now plus 21,600,000 ms.
            return System.currentTimeMillis() + Duration.ofHours(6).toMillis();
        }
    }
}
