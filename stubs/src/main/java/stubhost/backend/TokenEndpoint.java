// Stand-in for the mod's web API (the DorlaLix backend): TokenBroker's room tokens. Each server
// (serverId) has one room; a token is a JWT in the shape LiveKit expects (HS256, the player UUID as
// identity, a video grant to join that room and publish camera, microphone, screen share and its
// audio), signed with a secret made for this run. No LiveKit media server runs here; the token
// names the URL given with --livekit-url.
package stubhost.backend;

import com.google.gson.JsonArray;
import com.google.gson.JsonObject;

import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.security.GeneralSecurityException;
import java.security.SecureRandom;
import java.time.Duration;
import java.time.Instant;
import java.util.Base64;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.Map;
import java.util.Set;

import javax.crypto.Mac;
import javax.crypto.spec.SecretKeySpec;

import org.slf4j.Logger;

final class TokenEndpoint {

    static final Duration TOKEN_LIFETIME = Duration.ofHours(6);

    private final Logger log;
    private final String liveKitUrl;
    private final byte[] signingSecret = new byte[32];
    /** Room → the identities a token was minted for. */
    private final Map<String, Set<String>> rooms = new LinkedHashMap<>();

    TokenEndpoint(Logger log, String liveKitUrl) {
        this.log = log;
        this.liveKitUrl = liveKitUrl;
        new SecureRandom().nextBytes(signingSecret);
    }

    /** POST /token: {serverId, playerUuid, playerName}. */
    void handle(HttpCall call) throws IOException {
        call.requireMethod("POST");
        call.requireCaller();
        JsonObject body = call.jsonBody();
        String serverId = HttpCall.requireString(body, "serverId");
        String identity = HttpCall.requireUuid(body, "playerUuid").toString();
        String playerName = HttpCall.string(body, "playerName");
        String room = roomFor(serverId);

        Instant now = Instant.now();
        JsonObject grant = new JsonObject();
        grant.addProperty("room", room);
        grant.addProperty("roomJoin", true);
        grant.addProperty("canPublish", true);
        grant.addProperty("canSubscribe", true);
        grant.addProperty("canPublishData", true);
        JsonArray sources = new JsonArray();
        for (String source : new String[]{ "camera", "microphone", "screen_share", "screen_share_audio" }) {
            sources.add(source);
        }
        grant.add("canPublishSources", sources);
        JsonObject claims = new JsonObject();
        claims.addProperty("iss", "dorlalix-stand-in");
        claims.addProperty("sub", identity);
        if (playerName != null) claims.addProperty("name", playerName);
        claims.addProperty("nbf", now.getEpochSecond());
        claims.addProperty("exp", now.plus(TOKEN_LIFETIME).getEpochSecond());
        claims.add("video", grant);

        synchronized (this) {
            rooms.computeIfAbsent(room, r -> new LinkedHashSet<>()).add(identity);
        }
        log.info("token: minted for {} in room {}", playerName != null ? playerName : identity, room);
        JsonObject answer = new JsonObject();
        answer.addProperty("token", sign(claims));
        answer.addProperty("serverUrl", liveKitUrl);
        answer.addProperty("roomName", room);
        answer.addProperty("expiresIn", TOKEN_LIFETIME.toSeconds());
        call.json(200, answer);
    }

    synchronized JsonObject describe() {
        JsonObject out = new JsonObject();
        rooms.forEach((room, identities) -> {
            JsonArray ids = new JsonArray();
            identities.forEach(ids::add);
            out.add(room, ids);
        });
        return out;
    }

    /** One room per server; the server id is a 64-digit hash, so a prefix of it is unique enough. */
    private static String roomFor(String serverId) {
        String id = serverId.replaceAll("[^A-Za-z0-9_-]", "");
        return "dorlalix-" + (id.length() > 16 ? id.substring(0, 16) : id);
    }

    private String sign(JsonObject claims) {
        Base64.Encoder b64 = Base64.getUrlEncoder().withoutPadding();
        String header = b64.encodeToString("{\"alg\":\"HS256\",\"typ\":\"JWT\"}".getBytes(StandardCharsets.UTF_8));
        String payload = b64.encodeToString(claims.toString().getBytes(StandardCharsets.UTF_8));
        String signingInput = header + "." + payload;
        try {
            Mac mac = Mac.getInstance("HmacSHA256");
            mac.init(new SecretKeySpec(signingSecret, "HmacSHA256"));
            return signingInput + "." + b64.encodeToString(mac.doFinal(signingInput.getBytes(StandardCharsets.US_ASCII)));
        } catch (GeneralSecurityException e) {
            // Every Java platform provides HmacSHA256.
            throw new IllegalStateException("HmacSHA256 not available", e);
        }
    }
}
