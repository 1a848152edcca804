// Stand-in for the mod's web API (the DorlaLix backend): ShareBroker's calls — share codes with
// their viewer pages, vanity slugs, and the restream switch — on in-memory state. There is no
// media server behind it: a viewer page only tells whose share a link is and until when.
package stubhost.backend;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;

import java.io.IOException;
import java.security.SecureRandom;
import java.time.Duration;
import java.time.Instant;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.regex.Pattern;

import org.slf4j.Logger;

final class ShareEndpoints {

    /** How long a share link stays valid after it is minted. */
    static final Duration SHARE_LIFETIME = Duration.ofHours(6);
    private static final String CODE_ALPHABET = "abcdefghjkmnpqrstuvwxyz23456789";
    private static final int CODE_LENGTH = 8;
    private static final Pattern SLUG = Pattern.compile("[a-z0-9](?:[a-z0-9-]{1,30})[a-z0-9]");
    private static final Set<String> RESERVED_SLUGS = Set.of("admin", "api", "dorlalix", "help",
        "live", "login", "releases", "settings", "share", "static", "support", "token", "www");

    record Share(String code, String caller, String serverId, String playerUuid, String playerName,
                 List<String> kinds, Instant expiresAt) {}

    /** owner is the player UUID, or "key:<caller>" for a claim made without a player (console). */
    record VanityClaim(String slug, String owner, String playerName) {}

    record Restream(String ingestUrl, Instant startedAt) {}

    private final Logger log;
    private final String baseUrl;
    private final SecureRandom random = new SecureRandom();

    private final Map<String, Share> shares = new HashMap<>();
    private final Map<String, VanityClaim> slugs = new HashMap<>();
    private final Map<String, String> slugByOwner = new HashMap<>();
    private final Map<String, Restream> restreams = new HashMap<>();

    ShareEndpoints(Logger log, String baseUrl) {
        this.log = log;
        this.baseUrl = baseUrl;
    }

    // ---- /share and /s/{code} ----

    /** POST /share mints; DELETE /share/{code} revokes. */
    void handleShare(HttpCall call) throws IOException {
        String caller = call.requireCaller();
        if (call.segments.size() == 1) {
            call.requireMethod("POST");
            mint(call, caller);
        } else if (call.segments.size() == 2) {
            call.requireMethod("DELETE");
            revoke(call, caller, call.segment(1));
        } else {
            throw new HttpCall.Refusal(404, "not_found", "No such share call.");
        }
    }

    private void mint(HttpCall call, String caller) throws IOException {
        JsonObject body = call.jsonBody();
        String playerUuid = HttpCall.requireUuid(body, "playerUuid").toString();
        String playerName = HttpCall.string(body, "playerName");
        String serverId = HttpCall.requireString(body, "serverId");
        List<String> kinds = new ArrayList<>();
        JsonElement kindsElement = body.get("kinds");
        if (kindsElement != null && kindsElement.isJsonArray()) {
            for (JsonElement k : kindsElement.getAsJsonArray()) {
                if (k.isJsonPrimitive() && !k.getAsString().isBlank()) kinds.add(k.getAsString());
            }
        }
        // A share of nothing would send viewers to an empty room.
        if (kinds.isEmpty()) {
            throw new HttpCall.Refusal(400, "bad_request", "A share must name at least one stream kind.");
        }
        Share share;
        synchronized (this) {
            String code;
            do {
                code = randomCode();
            } while (shares.containsKey(code));
            share = new Share(code, caller, serverId, playerUuid, playerName, List.copyOf(kinds),
                Instant.now().plus(SHARE_LIFETIME));
            shares.put(code, share);
        }
        log.info("share: minted {} for {} ({})", share.code(), playerName, String.join(", ", kinds));
        JsonObject answer = new JsonObject();
        answer.addProperty("code", share.code());
        answer.addProperty("viewerUrl", viewerUrl(share.code()));
        answer.addProperty("expiresAt", share.expiresAt().toString());
        call.json(201, answer);
    }

    private void revoke(HttpCall call, String caller, String code) throws IOException {
        synchronized (this) {
            Share share = shares.get(code);
            if (share == null) {
                throw new HttpCall.Refusal(404, "not_found", "No share with that code.");
            }
            // Only the server that minted a share may end it.
            if (!share.caller().equals(caller)) {
                throw new HttpCall.Refusal(403, "forbidden", "That share belongs to another server.");
            }
            shares.remove(code);
        }
        log.info("share: revoked {}", code);
        call.empty(204);
    }

    /** GET /s/{code}: the viewer page of a share link. */
    void handleViewer(HttpCall call) throws IOException {
        call.requireMethod("GET");
        String code = call.segment(1);
        Share share;
        synchronized (this) {
            share = code != null ? shares.get(code) : null;
        }
        if (share == null) {
            call.html(404, "Share not found", "This share link is not active (it was never minted or has been stopped).");
        } else if (Instant.now().isAfter(share.expiresAt())) {
            call.html(410, "Share expired", "This share link expired at " + share.expiresAt() + ".");
        } else {
            call.html(200, "DorlaLix share " + share.code(),
                (share.playerName() != null ? share.playerName() : "A player") + " is sharing "
                    + String.join(", ", share.kinds()) + " until " + share.expiresAt()
                    + ". (Stand-in backend: there is no media server behind this page.)");
        }
    }

    // ---- /u and /u/{slug} ----

    /** POST /u claims, GET /u?playerUuid= reads back, GET /u/{slug} is the stable viewer link. */
    void handleVanity(HttpCall call) throws IOException {
        if (call.segments.size() == 2) {
            call.requireMethod("GET");
            vanityViewer(call, call.segment(1));
            return;
        }
        if (call.segments.size() != 1) {
            throw new HttpCall.Refusal(404, "not_found", "No such vanity call.");
        }
        String caller = call.requireCaller();
        call.requireMethod("GET", "POST");
        if (call.method.equals("POST")) {
            claim(call, caller);
            return;
        }
        String playerUuid = call.query.get("playerUuid");
        String owner = playerUuid != null && !playerUuid.isBlank() ? playerUuid : "key:" + caller;
        String slug;
        synchronized (this) {
            slug = slugByOwner.get(owner);
        }
        if (slug == null) {
            throw new HttpCall.Refusal(404, "not_found", "No vanity URL is claimed.");
        }
        JsonObject answer = new JsonObject();
        answer.addProperty("slug", slug);
        answer.addProperty("url", vanityUrl(slug));
        call.json(200, answer);
    }

    private void claim(HttpCall call, String caller) throws IOException {
        JsonObject body = call.jsonBody();
        String slug = HttpCall.requireString(body, "slug");
        String playerUuid = HttpCall.string(body, "playerUuid");
        String playerName = HttpCall.string(body, "playerName");
        // The mod matches "must be", "invalid", "reserved" and "taken" in these messages to tell
        // the player what went wrong.
        if (!SLUG.matcher(slug).matches()) {
            throw new HttpCall.Refusal(400, "invalid_slug",
                "A vanity URL must be 3 to 32 characters of a-z, 0-9 and dashes, not starting or ending with a dash.");
        }
        if (RESERVED_SLUGS.contains(slug)) {
            throw new HttpCall.Refusal(400, "reserved_slug", "That URL is reserved.");
        }
        String owner = playerUuid != null && !playerUuid.isBlank() ? playerUuid : "key:" + caller;
        synchronized (this) {
            VanityClaim existing = slugs.get(slug);
            if (existing != null && !existing.owner().equals(owner)) {
                throw new HttpCall.Refusal(409, "slug_taken", "That URL is already taken.");
            }
            // One slug per owner: a new claim releases the previous one.
            String previous = slugByOwner.put(owner, slug);
            if (previous != null && !previous.equals(slug)) slugs.remove(previous);
            slugs.put(slug, new VanityClaim(slug, owner, playerName));
        }
        log.info("vanity: '{}' claimed by {}", slug, playerName != null ? playerName : owner);
        JsonObject answer = new JsonObject();
        answer.addProperty("slug", slug);
        answer.addProperty("url", vanityUrl(slug));
        call.json(200, answer);
    }

    /** The stable link leads to the owner's live share, when there is one. */
    private void vanityViewer(HttpCall call, String slug) throws IOException {
        VanityClaim claim;
        Share live = null;
        synchronized (this) {
            claim = slugs.get(slug);
            if (claim != null) {
                Instant now = Instant.now();
                for (Share share : shares.values()) {
                    if (share.playerUuid().equals(claim.owner()) && now.isBefore(share.expiresAt())) {
                        live = share;
                    }
                }
            }
        }
        if (claim == null) {
            call.html(404, "Not found", "No one has claimed this URL.");
        } else if (live != null) {
            call.redirect(viewerUrl(live.code()));
        } else {
            call.html(200, slug, (claim.playerName() != null ? claim.playerName() : "This streamer")
                + " is not sharing right now.");
        }
    }

    // ---- /restream ----

    /** POST /restream starts (or restarts) the caller's restream; DELETE stops it. */
    void handleRestream(HttpCall call) throws IOException {
        String caller = call.requireCaller();
        call.requireMethod("POST", "DELETE");
        if (call.segments.size() != 1) {
            throw new HttpCall.Refusal(404, "not_found", "No such restream call.");
        }
        JsonObject answer = new JsonObject();
        if (call.method.equals("POST")) {
            JsonObject body = call.jsonBody();
            String ingestUrl = HttpCall.string(body, "ingestUrl");
            String streamKey = HttpCall.string(body, "streamKey");
            if (ingestUrl == null || !(ingestUrl.startsWith("rtmp://") || ingestUrl.startsWith("rtmps://"))) {
                throw new HttpCall.Refusal(400, "bad_ingest", "The ingest URL must be an rtmp:// or rtmps:// address.");
            }
            if (streamKey == null || streamKey.isBlank()) {
                throw new HttpCall.Refusal(400, "bad_stream_key", "A stream key is required.");
            }
            synchronized (this) {
                restreams.put(caller, new Restream(ingestUrl, Instant.now()));
            }
            // The stream key is a secret of the player's; it is kept out of the log.
            log.info("restream: starting to {}", ingestUrl);
            answer.addProperty("status", "STARTING");
        } else {
            Restream stopped;
            synchronized (this) {
                stopped = restreams.remove(caller);
            }
            log.info("restream: stopped{}", stopped != null ? " (was sending to " + stopped.ingestUrl() + ")" : " (none running)");
            answer.addProperty("status", "STOPPED");
        }
        call.json(200, answer);
    }

    // ---- read-back for the console and tests ----

    synchronized JsonObject describe() {
        JsonObject out = new JsonObject();
        JsonArray shareList = new JsonArray();
        for (Share s : shares.values()) {
            JsonObject o = new JsonObject();
            o.addProperty("code", s.code());
            o.addProperty("player", s.playerName());
            o.addProperty("kinds", String.join(",", s.kinds()));
            o.addProperty("expiresAt", s.expiresAt().toString());
            shareList.add(o);
        }
        out.add("shares", shareList);
        JsonArray slugList = new JsonArray();
        for (VanityClaim v : slugs.values()) slugList.add(v.slug() + " -> " + v.owner());
        out.add("vanity", slugList);
        out.addProperty("restreamsRunning", restreams.size());
        return out;
    }

    private String viewerUrl(String code) {
        return baseUrl + "/s/" + code;
    }

    private String vanityUrl(String slug) {
        return baseUrl + "/u/" + slug;
    }

    private String randomCode() {
        StringBuilder code = new StringBuilder(CODE_LENGTH);
        for (int i = 0; i < CODE_LENGTH; i++) {
            code.append(CODE_ALPHABET.charAt(random.nextInt(CODE_ALPHABET.length())));
        }
        return code.toString();
    }
}
