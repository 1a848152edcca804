package com.dorlalix.session;

import com.dorlalix.DorlaLix;

import java.time.Instant;
import java.util.List;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ConcurrentMap;

/**
 * Append-only session event log.
 *
 * <p>Thread-safety: {@code synchronized} on mutating methods (start /
 * end / support_* / interest).</p>
 */
public class SessionLog {

    /** Per-open-session state. Held only long enough to match end→start. */
    private record OpenSession(String startEventId, String playerName) {}

    private final SessionLogStore store;

    /** In-memory map: player UUID -> open session tracking. Not persisted. */
    private final ConcurrentMap<UUID, OpenSession> openByPlayer = new ConcurrentHashMap<>();

    public SessionLog(SessionLogStore store) {
        this.store = store;
    }

    /**
     * Record a session start.
     *
     * <p>Idempotent on {@code playerUuid}: if a session for this player
     * is already open, the call is treated as a duplicate and skipped.</p>
     */
    public synchronized void recordStart(UUID playerUuid, String playerName,
                                         List<String> kinds,
                                         String os, String osVersion, String osArch) {
        // A second start while one is open is dropped without an event, so duplicate starts
        // produce one log entry.
        if (openByPlayer.containsKey(playerUuid)) {
            // A session for this player is already open — keep only one.
            return;
        }
        SessionEvent event = SessionEvent.start(
            playerUuid.toString(), playerName, kinds,
            Instant.now().toString(),
            os, osVersion, osArch
        );
        store.appendEvent(event);
        // The session is marked open only after the append returns. If appendEvent throws, no open
        // entry is left.
        openByPlayer.put(playerUuid, new OpenSession(event.id(), playerName));
        DorlaLix.LOGGER.debug("[SessionLog] start recorded id={}", event.id());
    }

    public synchronized void recordEnd(UUID playerUuid, String playerName) {
        recordEndInternal(playerUuid, playerName, false);
    }

    public synchronized void recordDisconnect(UUID playerUuid, String playerName) {
        recordEndInternal(playerUuid, playerName, true);
    }

    private void recordEndInternal(UUID playerUuid, String fallbackName, boolean disconnect) {
        // Removing before appending makes a repeated end or disconnect a no-op.
        OpenSession open = openByPlayer.remove(playerUuid);
        if (open == null) {
            // No matching start recorded for this player — nothing to close.
            return;
        }
        // The caller's name wins. The name saved at start is used only when the caller passes
        // null.
        String name = fallbackName != null ? fallbackName : open.playerName;
        SessionEvent event = SessionEvent.end(playerUuid.toString(), name,
            Instant.now().toString(), disconnect);
        store.appendEvent(event);
        DorlaLix.LOGGER.debug("[SessionLog] {} recorded id={}",
            disconnect ? "disconnect_end" : "end", event.id());
    }

    public synchronized void recordSupportClick(UUID playerUuid, String playerName,
                                                List<String> kinds, boolean viewing) {
        SessionEvent event = SessionEvent.supportClick(
            playerUuid.toString(), playerName, kinds, viewing,
            Instant.now().toString()
        );
        store.appendEvent(event);
        DorlaLix.LOGGER.debug("[SessionLog] support_click recorded id={}", event.id());
    }

    /** Record a support-close event with the time spent viewing. */
    public synchronized void recordSupportClose(UUID playerUuid, String playerName,
                                                int viewSeconds) {
        SessionEvent event = SessionEvent.supportClose(
            playerUuid.toString(), playerName, viewSeconds,
            Instant.now().toString()
        );
        store.appendEvent(event);
        DorlaLix.LOGGER.debug("[SessionLog] support_close recorded id={}", event.id());
    }

    public synchronized void recordYoutubeInterest(UUID playerUuid, String playerName) {
        SessionEvent event = SessionEvent.youtubeInterest(
            playerUuid.toString(), playerName, Instant.now().toString()
        );
        store.appendEvent(event);
        DorlaLix.LOGGER.debug("[SessionLog] youtube_interest recorded id={}", event.id());
    }

    public synchronized void recordVanityInterest(UUID playerUuid, String playerName) {
        SessionEvent event = SessionEvent.vanityInterest(
            playerUuid.toString(), playerName, Instant.now().toString()
        );
        store.appendEvent(event);
        DorlaLix.LOGGER.debug("[SessionLog] vanity_interest recorded id={}", event.id());
    }

    public SessionLogStore getStore() {
        return store;
    }
}
