/*
 * Builds one immutable session-log event per call: each static factory picks the event type, gives
 * the event a fresh random UUID string as its id, and fills only the fields that type uses,
 * leaving the rest null. The start and support-click factories turn a null or empty kinds list
 * into null, and start turns empty OS strings into null. Because of this, readers can test a field
 * for null without also checking for emptiness. The ts string is stored as given; SessionLog
 * passes the current instant's ISO text.
 */
package com.dorlalix.session;

import java.util.List;
import java.util.UUID;

/**
 * Immutable session-event record.
 *
 * <p>Fields that don't apply to a given event type are {@code null}.</p>
 */
public record SessionEvent(
    String id,
    String ts,
    Type type,
    String playerUuid,
    String playerName,

    // kinds is present on SESSION_START and SUPPORT_CLICK events;
    // the OS fields only on SESSION_START events.
    List<String> kinds,
    String os,
    String osVersion,
    String osArch,

    // Present only on SUPPORT_CLICK events.
    Boolean viewing,

    // Present only on SUPPORT_CLOSE events.
    Integer viewSeconds
) {

    /**
     * Each constant carries a lowercase snake_case wireName next to its Java name, so renaming a
     * constant leaves its string form unchanged.
     */
    public enum Type {
        SESSION_START("session_start"),
        SESSION_END("session_end"),
        DISCONNECT_END("disconnect_end"),
        SUPPORT_CLICK("support_click"),
        SUPPORT_CLOSE("support_close"),
        YOUTUBE_INTEREST("youtube_interest"),
        VANITY_INTEREST("vanity_interest");

        public final String wireName;

        Type(String wireName) {
            this.wireName = wireName;
        }
    }

    /** Construct a session-start event. */
    public static SessionEvent start(String playerUuid, String playerName,
                                     List<String> kinds,
                                     String ts,
                                     String os, String osVersion, String osArch) {
        // With kinds = List.of() and os = "", the event stores null for both, so an empty value
        // and a missing value look the same. Two calls with identical arguments still produce
        // different ids.
        return new SessionEvent(
            UUID.randomUUID().toString(),
            ts,
            Type.SESSION_START,
            playerUuid,
            playerName,
            kinds != null && !kinds.isEmpty() ? kinds : null,
            nullIfEmpty(os),
            nullIfEmpty(osVersion),
            nullIfEmpty(osArch),
            null,
            null
        );
    }

    /** Construct a session-end or disconnect-end event. */
    public static SessionEvent end(String playerUuid, String playerName, String ts, boolean disconnect) {
        // The disconnect flag is the only thing that chooses between DISCONNECT_END and
        // SESSION_END. All six optional fields stay null.
        return new SessionEvent(
            UUID.randomUUID().toString(),
            ts,
            disconnect ? Type.DISCONNECT_END : Type.SESSION_END,
            playerUuid,
            playerName,
            null, null, null, null, null, null
        );
    }

    /** Construct a support-click event. */
    public static SessionEvent supportClick(String playerUuid, String playerName,
                                            List<String> kinds,
                                            boolean viewing, String ts) {
        // Kinds is normalized the same way as in start. The OS fields and viewSeconds are null.
        return new SessionEvent(
            UUID.randomUUID().toString(),
            ts,
            Type.SUPPORT_CLICK,
            playerUuid,
            playerName,
            kinds != null && !kinds.isEmpty() ? kinds : null,
            null, null, null,
            viewing,
            null
        );
    }

    /** Construct a support-close event. */
    public static SessionEvent supportClose(String playerUuid, String playerName,
                                            int viewSeconds, String ts) {
        // The int viewSeconds is boxed into the Integer component, so this is the only factory
        // that sets it.
        return new SessionEvent(
            UUID.randomUUID().toString(),
            ts,
            Type.SUPPORT_CLOSE,
            playerUuid,
            playerName,
            null, null, null, null,
            null,
            viewSeconds
        );
    }

    /** Construct a YouTube-interest event. */
    public static SessionEvent youtubeInterest(String playerUuid, String playerName, String ts) {
        return new SessionEvent(UUID.randomUUID().toString(), ts,
            Type.YOUTUBE_INTEREST, playerUuid, playerName,
            null, null, null, null, null, null);
    }

    /** Construct a vanity-interest event. */
    public static SessionEvent vanityInterest(String playerUuid, String playerName, String ts) {
        return new SessionEvent(UUID.randomUUID().toString(), ts,
            Type.VANITY_INTEREST, playerUuid, playerName,
            null, null, null, null, null, null);
    }

    /**
     * Only a null or zero-length string becomes null. A string of spaces is kept as it is.
     */
    private static String nullIfEmpty(String s) {
        return (s == null || s.isEmpty()) ? null : s;
    }
}
