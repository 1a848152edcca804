// Stand-in for the mod's web API (the DorlaLix backend): the licence calls of LicenseValidator.
// There is no licence service here, so every trial, validation and activation is refused; nothing
// in the stand-in issues or accepts a key. So is every call that only a licence opens (room tokens,
// web shares, vanity URLs, restream, live web chat), for any key. Extension requests are answered:
// with no trial ever issued there is nothing to extend.
package stubhost.backend;

import com.google.gson.JsonObject;

import java.io.IOException;
import java.util.concurrent.atomic.AtomicInteger;

import org.slf4j.Logger;

final class LicenseEndpoints {

    // The mod shows these to the operator. LicenseValidator prefixes them ("Activation failed: ")
    // and /dorlalix activate prints what follows the last ": ", so they hold no ": " themselves.
    static final String TRIAL_REFUSED = "Trials are not issued by this stand-in backend.";
    static final String VALIDATION_REFUSED =
        "License keys are not accepted by this stand-in backend, so every key is refused.";
    static final String ACTIVATION_REFUSED =
        "Activation codes are not accepted by this stand-in backend, so no license can be issued here.";
    static final String PAID_CALL_REFUSED =
        "This needs a DorlaLix license, and this stand-in backend issues none, so the call is refused.";
    static final String NOTHING_TO_EXTEND =
        "This server has no trial to extend (the stand-in backend issues none).";

    private final Logger log;
    final AtomicInteger trialsRefused = new AtomicInteger();
    final AtomicInteger validationsRefused = new AtomicInteger();
    final AtomicInteger activationsRefused = new AtomicInteger();
    final AtomicInteger extensionRequests = new AtomicInteger();
    final AtomicInteger paidCallsRefused = new AtomicInteger();

    LicenseEndpoints(Logger log) {
        this.log = log;
    }

    /** /license/trial, /license/validate, /license/activate. */
    void handleLicense(HttpCall call) throws IOException {
        call.requireMethod("POST");
        String action = call.segment(1);
        if (action == null || call.segments.size() != 2) {
            throw new HttpCall.Refusal(404, "not_found", "No such licence call.");
        }
        // The body is read so the log names what was asked; a malformed one is refused like the
        // rest, with the same answer.
        JsonObject body = readQuietly(call);
        switch (action) {
            case "trial" -> {
                trialsRefused.incrementAndGet();
                log.info("licence: trial refused (serverId {}, modVersion {})",
                    abbreviate(HttpCall.string(body, "serverId")), HttpCall.string(body, "modVersion"));
                call.error(403, "trial_refused", TRIAL_REFUSED);
            }
            case "validate" -> {
                validationsRefused.incrementAndGet();
                log.info("licence: validation refused (serverId {})",
                    abbreviate(HttpCall.string(body, "serverId")));
                // The refusal names a state, so the mod reads it as the backend's verdict (not an
                // outage that would start a grace period).
                JsonObject verdict = new JsonObject();
                verdict.addProperty("valid", false);
                verdict.addProperty("state", "EXPIRED");
                verdict.addProperty("error", "license_refused");
                verdict.addProperty("message", VALIDATION_REFUSED);
                call.json(403, verdict);
            }
            case "activate" -> {
                activationsRefused.incrementAndGet();
                log.info("licence: activation code '{}' refused", HttpCall.string(body, "code"));
                call.error(403, "activation_refused", ACTIVATION_REFUSED);
            }
            default -> throw new HttpCall.Refusal(404, "not_found", "No such licence call.");
        }
    }

    /**
     * /token, /share, /s, /u, /restream, /live: what the backend answers a server without a
     * licence. The brokers show the message (TokenBroker and ShareBroker prefer it over the status).
     */
    void refusePaidCall(HttpCall call) throws IOException {
        paidCallsRefused.incrementAndGet();
        log.info("licence: {} {} refused (no licence)", call.method, call.path);
        call.error(403, "license_required", PAID_CALL_REFUSED);
    }

    /** POST /extension-request: {playerUuid, playerName, reason}. */
    void handleExtensionRequest(HttpCall call) throws IOException {
        call.requireMethod("POST");
        call.requireCaller();
        JsonObject body = call.jsonBody();
        HttpCall.requireUuid(body, "playerUuid");
        String reason = HttpCall.string(body, "reason");
        if (reason == null || reason.isBlank() || reason.length() > 500) {
            JsonObject answer = new JsonObject();
            answer.addProperty("status", "ERROR");
            answer.addProperty("message", "The reason must be 1 to 500 characters.");
            call.json(400, answer);
            return;
        }
        extensionRequests.incrementAndGet();
        log.info("extension request from {}: \"{}\" — not eligible", HttpCall.string(body, "playerName"), reason);
        JsonObject answer = new JsonObject();
        answer.addProperty("status", "NOT_ELIGIBLE");
        answer.addProperty("message", NOTHING_TO_EXTEND);
        call.json(200, answer);
    }

    private static JsonObject readQuietly(HttpCall call) throws IOException {
        try {
            return call.jsonBody();
        } catch (HttpCall.Refusal malformed) {
            return new JsonObject();
        }
    }

    private static String abbreviate(String id) {
        return id != null && id.length() > 12 ? id.substring(0, 12) + "…" : id;
    }
}
