// Stand-in for the mod's web API (the DorlaLix backend): the records the mod reports — session
// events (SessionReporter through LicenseValidator.reportSessions), shader usage, and terms
// acceptances (TermsBroker). Kept in memory for the life of the process.
package stubhost.backend;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;

import java.io.IOException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.slf4j.Logger;

final class ReportEndpoints {

    /** The event types SessionEvent.Type puts on the wire. */
    private static final Set<String> EVENT_TYPES = Set.of("session_start", "session_end",
        "disconnect_end", "support_click", "support_close", "youtube_interest", "vanity_interest");
    private static final int MAX_EVENTS_PER_REPORT = 500;

    private final Logger log;
    /** Minimum time between two accepted session reports of one caller. */
    private final long reportIntervalMillis;

    private final Map<String, JsonObject> sessionEvents = new LinkedHashMap<>();
    /** Caller key → when its last session report was accepted. */
    private final Map<String, Long> lastReportAt = new HashMap<>();
    private final Map<String, JsonObject> shaderUsage = new LinkedHashMap<>();
    private final Map<String, JsonObject> termsAcceptances = new LinkedHashMap<>();

    ReportEndpoints(Logger log, long reportIntervalMillis) {
        this.log = log;
        this.reportIntervalMillis = reportIntervalMillis;
    }

    /**
     * POST /sessions: {events:[{id, ts, type, playerUuid, playerName, ...}]}. Answers the ids it
     * stored; an event already stored counts as stored again, so a resent batch is acknowledged.
     * A caller reporting again within the report interval gets 429 with Retry-After.
     */
    void handleSessions(HttpCall call) throws IOException {
        call.requireMethod("POST");
        String caller = call.requireCaller();
        JsonObject body = call.jsonBody();
        JsonElement eventsElement = body.get("events");
        if (eventsElement == null || !eventsElement.isJsonArray()) {
            throw new HttpCall.Refusal(400, "bad_request", "The field events must be an array.");
        }
        JsonArray events = eventsElement.getAsJsonArray();
        if (events.size() > MAX_EVENTS_PER_REPORT) {
            throw new HttpCall.Refusal(413, "too_many_events",
                "A report holds at most " + MAX_EVENTS_PER_REPORT + " events.");
        }

        List<String> synced = new ArrayList<>();
        synchronized (this) {
            long now = System.currentTimeMillis();
            Long last = lastReportAt.get(caller);
            if (last != null && now - last < reportIntervalMillis) {
                long waitSeconds = Math.max(1, (reportIntervalMillis - (now - last) + 999) / 1000);
                log.info("sessions: report of {} event(s) rate-limited, retry after {}s", events.size(), waitSeconds);
                JsonObject answer = new JsonObject();
                answer.addProperty("error", "rate_limited");
                answer.addProperty("message", "Too many reports; retry after " + waitSeconds + " seconds.");
                call.json(429, answer, Map.of("Retry-After", Long.toString(waitSeconds)));
                return;
            }
            lastReportAt.put(caller, now);
            for (JsonElement element : events) {
                if (!element.isJsonObject()) continue;
                JsonObject event = element.getAsJsonObject();
                String id = HttpCall.string(event, "id");
                String type = HttpCall.string(event, "type");
                // An event the stand-in cannot file is left out of the answer, so the mod keeps it
                // buffered instead of marking it synced.
                if (id == null || id.isBlank() || type == null || !EVENT_TYPES.contains(type)
                        || HttpCall.string(event, "playerUuid") == null) {
                    continue;
                }
                sessionEvents.putIfAbsent(id, event.deepCopy());
                synced.add(id);
            }
        }
        log.info("sessions: stored {}/{} event(s)", synced.size(), events.size());
        JsonObject answer = new JsonObject();
        JsonArray ids = new JsonArray();
        synced.forEach(ids::add);
        answer.add("synced", ids);
        call.json(200, answer);
    }

    /** POST /shader-usage: one telemetry record, kept once per nonce. */
    void handleShaderUsage(HttpCall call) throws IOException {
        call.requireMethod("POST");
        call.requireCaller();
        JsonObject body = call.jsonBody();
        String nonce = HttpCall.requireString(body, "nonce");
        HttpCall.requireUuid(body, "playerUuid");
        synchronized (this) {
            shaderUsage.putIfAbsent(nonce, body.deepCopy());
        }
        log.info("shader usage: {} uses '{}' (iris {}, streaming {})", HttpCall.string(body, "playerName"),
            HttpCall.string(body, "shaderPack"), HttpCall.string(body, "iris"), HttpCall.string(body, "streaming"));
        call.empty(204);
    }

    /**
     * POST /terms-acceptance: {playerUuid, playerName, termsVersion, ageBand, acceptedAt,
     * playerIp?, eventId}. Recorded once per eventId (201); the same acceptance sent again is
     * answered 200 without a second record.
     */
    void handleTermsAcceptance(HttpCall call) throws IOException {
        call.requireMethod("POST");
        call.requireCaller();
        JsonObject body = call.jsonBody();
        HttpCall.requireUuid(body, "playerUuid");
        HttpCall.requireString(body, "termsVersion");
        HttpCall.requireString(body, "ageBand");
        HttpCall.requireString(body, "acceptedAt");
        String eventId = HttpCall.requireString(body, "eventId");
        boolean fresh;
        synchronized (this) {
            fresh = termsAcceptances.putIfAbsent(eventId, body.deepCopy()) == null;
        }
        log.info("terms: {} accepted version {} ({}){}", HttpCall.string(body, "playerName"),
            HttpCall.string(body, "termsVersion"), HttpCall.string(body, "ageBand"), fresh ? "" : " — already recorded");
        JsonObject answer = new JsonObject();
        answer.addProperty("eventId", eventId);
        answer.addProperty("duplicate", !fresh);
        call.json(fresh ? 201 : 200, answer);
    }

    // ---- read-back for the console and tests ----

    synchronized List<JsonObject> sessionEvents() {
        return sessionEvents.values().stream().map(JsonObject::deepCopy).toList();
    }

    synchronized List<JsonObject> shaderUsage() {
        return shaderUsage.values().stream().map(JsonObject::deepCopy).toList();
    }

    synchronized List<JsonObject> termsAcceptances() {
        return termsAcceptances.values().stream().map(JsonObject::deepCopy).toList();
    }
}
