package com.dorlalix.control;

import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.dorlalix.DorlaLix;
import com.dorlalix.config.DorlaLixConfig;
import com.dorlalix.license.LicenseManager;

import java.net.URI;
import java.net.http.HttpClient;
import java.net.http.HttpRequest;
import java.net.http.HttpResponse;
import java.time.Duration;
import java.util.UUID;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.ConcurrentLinkedQueue;
import java.util.concurrent.atomic.AtomicInteger;

import net.minecraft.server.MinecraftServer;

/**
 * Web-chat lane. Registers this mod instance against the DorlaLix backend,
 * then polls the drain endpoint and dispatches each delivered item through
 * {@link ControlChatHandler}.
 *
 * <p>Opt-in via the web-chat config flag. When off, nothing is started here.
 *
 * <p>Loop contract: when the feature is off or no license is present, the
 * poller <em>idles</em> (it does not exit) so that enabling the feature or adding a
 * license at runtime brings it online without a mod restart. A register without a
 * channel is a soft failure that backs off and retries, for the same reason. The
 * loop exits only when the poller is stopped (interrupt / {@link #stop()}).
 */
public class ControlPoller {

    /** Sleep granularity while the feature is disabled / unlicensed, re-checking cheaply. */
    private static final long WAIT_UNLICENSED_MS = 15_000L;
    /** Sleep after a transport error. */
    private static final long ERROR_BACKOFF_MS = 5_000L;
    /** Sleep when this streamer has no channel yet. */
    private static final long NO_CHANNEL_BACKOFF_MS = 60_000L;
    /** Short breather after a successful-but-empty drain. */
    private static final long IDLE_AFTER_EMPTY_MS = 2_000L;
    /** Request timeout for a single drain call. */
    private static final Duration DRAIN_TIMEOUT = Duration.ofSeconds(35);

    private final String apiBaseUrl;
    private final LicenseManager licenseManager;
    private final DorlaLixConfig config;
    private final HttpClient httpClient;
    private final Gson gson = new GsonBuilder().create();

    /** Random per-instance secret, sent to the backend on register. */
    private final String secret = UUID.randomUUID().toString();

    /**
     * Set in start and cleared in stop only if it still points here, so a stopped poller cannot
     * clear a newer one's slot.
     */
    private static volatile ControlPoller instance;

    private volatile boolean running;
    /**
     * Null means not registered; the loop re-registers whenever this is null, and every push
     * method skips while it is null.
     */
    private volatile String channelId;
    /** The streamer who plays this world, as reported to the backend. */
    private volatile UUID ownerUuid;
    private volatile String ownerName;
    /**
     * Touched only by the poll thread inside register, so it needs no volatile.
     */
    private boolean loggedNoChannel;

    private Thread pollThread;
    private MinecraftServer server;

    /** Result of a register attempt, so the loop backs off correctly on miss vs error. */
    private enum RegStatus { OK, NO_CHANNEL, ERROR }

    public ControlPoller(DorlaLixConfig config, LicenseManager licenseManager) {
        this.config = config;
        this.apiBaseUrl = config.getApiUrl();
        this.licenseManager = licenseManager;
        // Only the connect timeout is set here; each request sets its own overall timeout.
        this.httpClient = HttpClient.newBuilder()
            .connectTimeout(Duration.ofSeconds(10))
            .build();
    }

    /** Start the poll thread iff web chat is enabled in config. */
    public void start(MinecraftServer server) {
        // When disabled, running stays false and instance is not set, so current() stays null.
        if (!config.isWebChatEnabled()) {
            DorlaLix.LOGGER.info("[ControlChat] web chat disabled in config — poller not started");
            return;
        }
        this.server = server;
        this.running = true;
        instance = this;
        this.pollThread = new Thread(this::loop, "DorlaLix-ControlPoller");
        // Daemon, so a poller left running does not keep the JVM alive at shutdown.
        pollThread.setDaemon(true);
        pollThread.start();
        DorlaLix.LOGGER.info("[ControlChat] web-chat poller started");
    }

    public void stop() {
        this.running = false;
        // Compare first so a stop on an older poller does not clear a newer current instance.
        if (instance == this) instance = null;
        // The interrupt wakes the loop from sleep or a blocking send so it exits without waiting
        // out a backoff.
        if (pollThread != null) pollThread.interrupt();
    }

    /** The most recently started poller, or null when none is running. */
    public static ControlPoller current() {
        return instance;
    }

    /**
     * Push a snapshot (the JSON body for {@code POST /live/{id}/snapshot}) to the
     * backend. Best-effort — fire-and-forget.
     */
    public void postSnapshot(String jsonBody) {
        // Read the volatile once so the null check and the URL use the same value even if the loop
        // clears it meanwhile.
        String id = channelId;
        String lic = licenseManager.getLicenseKey();
        if (id == null || jsonBody == null || lic == null || lic.isBlank()) return;
        try {
            HttpRequest req = HttpRequest.newBuilder()
                .uri(URI.create(apiBaseUrl + "/live/" + id + "/snapshot"))
                .header("Content-Type", "application/json")
                .header("Authorization", "Bearer " + lic)
                .timeout(Duration.ofSeconds(15))
                .POST(HttpRequest.BodyPublishers.ofString(jsonBody))
                .build();
            // The returned future is not kept; a failure only reaches the debug log and is never
            // retried.
            httpClient.sendAsync(req, HttpResponse.BodyHandlers.discarding())
                .exceptionally(e -> {
                    DorlaLix.LOGGER.debug("[ControlChat] snapshot push failed: {}", e.toString());
                    return null;
                });
        } catch (Exception e) {
            DorlaLix.LOGGER.debug("[ControlChat] snapshot push error: {}", e.toString());
        }
    }

    /** Bounded queue of pending game-chat lines, oldest dropped first. */
    private static final int GAME_CHAT_QUEUE_CAP = 100;
    /** Max lines flushed per batch so one batch stays a single small POST. */
    private static final int GAME_CHAT_BATCH_LIMIT = 20;

    private final ConcurrentLinkedQueue<JsonObject> gameChatQueue =
        new ConcurrentLinkedQueue<>();
    private final AtomicInteger gameChatQueued =
        new AtomicInteger();

    /**
     * Queue a game-chat line for the backend. Best-effort; queued lines are sent
     * in batches by the poll loop. Cap-bounded.
     */
    public void postGameChat(String playerName, String text) {
        if (channelId == null || playerName == null || playerName.isBlank()
            || text == null || text.isBlank()) return;
        // The counter stands in for the queue size because ConcurrentLinkedQueue.size() walks the
        // whole queue. The check and the add are not atomic, so concurrent callers can overshoot
        // the cap by a few lines.
        if (gameChatQueued.get() >= GAME_CHAT_QUEUE_CAP) {
            // Cap-bounded: drop the oldest to make room for the newest.
            if (gameChatQueue.poll() != null) gameChatQueued.decrementAndGet();
        }
        JsonObject line = new JsonObject();
        line.addProperty("name", playerName);
        // Texts over 256 chars are cut to the first 256; shorter ones are sent as is.
        line.addProperty("text", text.length() > 256 ? text.substring(0, 256) : text);
        gameChatQueue.add(line);
        gameChatQueued.incrementAndGet();
    }

    /** Flush queued game-chat lines as one batch. No-op when nothing is queued. */
    private void flushGameChat(String lic) {
        if (channelId == null || gameChatQueue.isEmpty()) return;
        JsonArray items = new JsonArray();
        JsonObject line;
        // At most 20 lines go per cycle; a full queue of 100 takes five poll cycles to clear.
        while (items.size() < GAME_CHAT_BATCH_LIMIT && (line = gameChatQueue.poll()) != null) {
            gameChatQueued.decrementAndGet();
            items.add(line);
        }
        // Another thread may have drained the queue between the isEmpty check and the polls.
        if (items.isEmpty()) return;
        JsonObject body = new JsonObject();
        body.add("items", items);
        try {
            HttpRequest req = HttpRequest.newBuilder()
                .uri(URI.create(apiBaseUrl + "/live/" + channelId + "/game-chat"))
                .header("Content-Type", "application/json")
                .header("Authorization", "Bearer " + lic)
                .timeout(Duration.ofSeconds(15))
                .POST(HttpRequest.BodyPublishers.ofString(gson.toJson(body)))
                .build();
            httpClient.sendAsync(req, HttpResponse.BodyHandlers.discarding())
                .exceptionally(e -> {
                    DorlaLix.LOGGER.debug("[ControlChat] game-chat push failed: {}", e.toString());
                    return null;
                });
        } catch (Exception e) {
            DorlaLix.LOGGER.debug("[ControlChat] game-chat push error: {}", e.toString());
        }
    }

    /** The streamer currently set for this world, or null. */
    public UUID ownerUuid() { return ownerUuid; }

    /**
     * Set (or change) the streamer who plays this world. Records the identity and
     * reports it to the backend. No-op without a UUID.
     */
    public void setStreamer(UUID uuid, String name) {
        // Without a UUID the old owner is kept unchanged.
        if (uuid == null) return;
        this.ownerUuid = uuid;
        this.ownerName = name;
        // Before registration this push is skipped; register calls pushOwner again once a channel
        // exists.
        pushOwner();
    }

    private void pushOwner() {
        String id = channelId;
        UUID uuid = ownerUuid;
        String lic = licenseManager.getLicenseKey();
        // All four values are needed to build the request; with any missing, nothing is sent and
        // there is no retry.
        if (id == null || uuid == null || lic == null || lic.isBlank()) return;
        try {
            JsonObject body = new JsonObject();
            body.addProperty("uuid", uuid.toString());
            if (ownerName != null) body.addProperty("name", ownerName);
            HttpRequest req = HttpRequest.newBuilder()
                .uri(URI.create(apiBaseUrl + "/live/" + id + "/owner"))
                .header("Content-Type", "application/json")
                .header("Authorization", "Bearer " + lic)
                .timeout(Duration.ofSeconds(15))
                .POST(HttpRequest.BodyPublishers.ofString(gson.toJson(body)))
                .build();
            httpClient.sendAsync(req, HttpResponse.BodyHandlers.discarding())
                .exceptionally(e -> {
                    DorlaLix.LOGGER.debug("[ControlChat] owner push failed: {}", e.toString());
                    return null;
                });
        } catch (Exception e) {
            DorlaLix.LOGGER.debug("[ControlChat] owner push error: {}", e.toString());
        }
    }

    /** Asynchronous backend delete of an ingested message; completes with the HTTP status, or -1 on failure. */
    public CompletableFuture<Integer> deleteMessage(long id) {
        String cid = channelId;
        String lic = licenseManager.getLicenseKey();
        // -1 marks "not sent or failed" and is never an HTTP status, so callers can tell it apart
        // from any code.
        if (cid == null || lic == null || lic.isBlank()) return CompletableFuture.completedFuture(-1);
        try {
            HttpRequest req = HttpRequest.newBuilder()
                .uri(URI.create(apiBaseUrl + "/live/" + cid + "/inputs/" + id))
                .header("Authorization", "Bearer " + lic)
                .timeout(Duration.ofSeconds(15))
                .DELETE()
                .build();
            return httpClient.sendAsync(req, HttpResponse.BodyHandlers.discarding())
                .thenApply(HttpResponse::statusCode)
                .exceptionally(e -> {
                    DorlaLix.LOGGER.debug("[ControlChat] delete failed: {}", e.toString());
                    return -1;
                });
        } catch (Exception e) {
            DorlaLix.LOGGER.debug("[ControlChat] delete error: {}", e.toString());
            return CompletableFuture.completedFuture(-1);
        }
    }

    private void loop() {
        while (running) {
            try {
                String lic = licenseManager.getLicenseKey();
                if (!licenseManager.isFeatureEnabled() || lic == null || lic.isBlank()) {
                    // Feature/license off — idle cheaply and re-check, so turning
                    // it on brings us online without a restart. Drop any stale
                    // channel so we re-register once we're allowed again.
                    channelId = null;
                    Thread.sleep(WAIT_UNLICENSED_MS);
                    continue;
                }

                if (channelId == null) {
                    RegStatus status = register(lic);
                    // OK falls through to flush and drain in this same cycle.
                    if (status != RegStatus.OK) {
                        // NO_CHANNEL backs off on the slow cadence; ERROR backs off briefly to retry.
                        Thread.sleep(status == RegStatus.NO_CHANNEL ? NO_CHANNEL_BACKOFF_MS : ERROR_BACKOFF_MS);
                        continue;
                    }
                }

                flushGameChat(lic);
                // Flush goes first so queued lines do not wait behind the drain request, which can
                // block up to 35 s.
                drainOnce(lic);
            } catch (InterruptedException ie) {
                // Only an interrupt ends the loop apart from running turning false; stop() sets
                // both.
                break; // poller stopping
            } catch (Throwable t) { // also catches Errors so the loop survives them
                DorlaLix.LOGGER.debug("[ControlChat] poll cycle error: {}", t.toString());
                // sleepQuietly restores the interrupt flag, so an interrupt here ends a later
                // sleep or send and then the loop exits.
                sleepQuietly(ERROR_BACKOFF_MS);
            }
        }
        DorlaLix.LOGGER.info("[ControlChat] web-chat poller stopped");
    }

    /** POST /live/register. Distinguishes "no channel yet" from a real error. */
    private RegStatus register(String lic) {
        try {
            JsonObject body = new JsonObject();
            body.addProperty("secret", secret);
            HttpRequest req = HttpRequest.newBuilder()
                .uri(URI.create(apiBaseUrl + "/live/register"))
                .header("Content-Type", "application/json")
                .header("Authorization", "Bearer " + lic)
                .timeout(Duration.ofSeconds(30))
                .POST(HttpRequest.BodyPublishers.ofString(gson.toJson(body)))
                .build();
            HttpResponse<String> resp = httpClient.send(req, HttpResponse.BodyHandlers.ofString());
            // Any 4xx or 5xx counts as a failed register; only a body holding "no_channel" gets
            // the slow 60 s backoff.
            if (resp.statusCode() >= 400) {
                // No channel yet: log it once at info, then stay quiet on
                // subsequent checks so a permanent miss doesn't spam the log.
                if (isNoChannel(resp.body())) {
                    if (!loggedNoChannel) {
                        DorlaLix.LOGGER.info("[ControlChat] no live channel yet — web chat idle until the streamer has a public channel; still checking periodically");
                        loggedNoChannel = true;
                    }
                    return RegStatus.NO_CHANNEL;
                }
                // Any other failure — warn, then retry on backoff.
                DorlaLix.LOGGER.warn("[ControlChat] register failed HTTP {}: {}", resp.statusCode(), resp.body());
                return RegStatus.ERROR;
            }

            // Invalid JSON or a non-object body throws and ends up as ERROR in the catch below.
            JsonObject obj = JsonParser.parseString(resp.body()).getAsJsonObject();
            String id = obj.has("channelId") && !obj.get("channelId").isJsonNull()
                ? obj.get("channelId").getAsString()
                : null;
            if (id == null || id.isBlank()) {
                DorlaLix.LOGGER.warn("[ControlChat] register returned no channelId");
                return RegStatus.ERROR;
            }
            this.channelId = id;
            // Re-armed only on success, so repeated misses log the note once per run of misses.
            this.loggedNoChannel = false; // re-arm the one-time "no channel" note for a later miss
            DorlaLix.LOGGER.info("[ControlChat] registered web-chat channel '{}'", id);
            pushOwner(); // report the current streamer for the new channel
            return RegStatus.OK;
        } catch (Exception e) {
            DorlaLix.LOGGER.warn("[ControlChat] register error: {}", e.toString());
            return RegStatus.ERROR;
        }
    }

    private static boolean isNoChannel(String body) {
        // A plain substring match, so the quoted token anywhere in the body counts.
        return body != null && body.contains("\"no_channel\"");
    }

    private void drainOnce(String lic) throws InterruptedException {
        try {
            HttpRequest req = HttpRequest.newBuilder()
                .uri(URI.create(apiBaseUrl + "/live/" + channelId + "/drain"))
                .header("Authorization", "Bearer " + lic)
                .timeout(DRAIN_TIMEOUT)
                .GET()
                .build();
            HttpResponse<String> resp = httpClient.send(req, HttpResponse.BodyHandlers.ofString());
            int code = resp.statusCode();
            // 401/403/404: treat the cached channel as unusable, forget it and
            // re-register after a backoff.
            if (code == 401 || code == 403 || code == 404) {
                DorlaLix.LOGGER.warn("[ControlChat] drain HTTP {} — re-registering", code);
                channelId = null;
                Thread.sleep(ERROR_BACKOFF_MS);
                return;
            }
            if (code >= 400) {
                Thread.sleep(ERROR_BACKOFF_MS);
                return;
            }

            int dispatched = dispatch(resp.body());
            // A full drain loops straight back without sleeping, so a backlog is pulled as fast as
            // the server answers.
            if (dispatched == 0) {
                Thread.sleep(IDLE_AFTER_EMPTY_MS);
            }
        } catch (InterruptedException ie) {
            // Rethrown so the loop sees it and stops instead of treating it as a drain error.
            throw ie;
        } catch (Exception e) {
            DorlaLix.LOGGER.debug("[ControlChat] drain error: {}", e.toString());
            Thread.sleep(IDLE_AFTER_EMPTY_MS);
        }
    }

    private int dispatch(String responseBody) {
        if (responseBody == null || responseBody.isBlank()) return 0;
        // Malformed JSON throws here and is caught in drainOnce as a drain error.
        JsonElement root = JsonParser.parseString(responseBody);
        if (!root.isJsonObject()) return 0;
        JsonObject obj = root.getAsJsonObject();
        if (!obj.has("items") || !obj.get("items").isJsonArray()) return 0;

        JsonArray items = obj.getAsJsonArray("items");
        int count = 0;
        for (JsonElement el : items) {
            if (!el.isJsonObject()) continue;
            JsonObject it = el.getAsJsonObject();
            String text = optString(it, "text");
            // Items without text are skipped and not counted, so a batch of only such items still
            // counts as empty.
            if (text == null || text.isBlank()) continue;

            ChatItem item = new ChatItem(
                optLong(it, "id"),
                optString(it, "sender"),   // display name
                optString(it, "sourceId"), // platform id of the sender
                text,
                optString(it, "kind")
            );
            // Runs on the poll thread, not the server thread; each item is handled in array order.
            ControlChatHandler.handle(server, item, ownerUuid);
            count++;
        }
        return count;
    }

    private static String optString(JsonObject obj, String key) {
        return obj.has(key) && !obj.get(key).isJsonNull() ? obj.get(key).getAsString() : null;
    }

    private static long optLong(JsonObject obj, String key) {
        try {
            // A missing or null id becomes -1. A non-numeric string throws NumberFormatException,
            // mapped to -1 too; other types can throw other exceptions that this catch does not
            // cover.
            return obj.has(key) && !obj.get(key).isJsonNull() ? obj.get(key).getAsLong() : -1L;
        } catch (NumberFormatException e) {
            return -1L;
        }
    }

    private static void sleepQuietly(long ms) {
        try {
            Thread.sleep(ms);
        } catch (InterruptedException ignored) {
            // Restoring the flag lets the caller's next blocking call see the interrupt.
            Thread.currentThread().interrupt();
        }
    }
}
