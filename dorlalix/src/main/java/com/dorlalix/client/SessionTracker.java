package com.dorlalix.client;

import com.dorlalix.client.config.DorlaLixClientConfig;

/**
 * Tracks one streaming session of the local player, from the first outgoing stream (screen or
 * camera) going live to the last one stopping, and at its end asks for the post-session card
 * ({@link DorlaLixClientConfig#markPostSessionPending}, shown by the hub's gate resolver).
 *
 * <p>VideoPublisher reports a start each time a track is published and an end each time a
 * stream is stopped. The two are not paired: a publication detached and attached again (the
 * multiparty lane closing and reopening) reports another start for the same stream, and a stop
 * is reported even when nothing was ever published. So starts only open the session, and an end
 * closes it once the ends seen since the last start cover every stream the client state still
 * shows as on. The callers stop the stream before clearing its flag, so the stream that is
 * ending still counts there.
 *
 * <p>Starts may arrive on the media thread (publish callbacks), ends on the render thread, hence
 * the lock.
 */
public final class SessionTracker {

    /**
     * The card is offered at most once in this span, so a streamer who goes live several times a
     * day is not asked after each session. Measured from when the card was last shown.
     */
    static final long POST_SESSION_CARD_COOLDOWN_MS = 24L * 60L * 60L * 1000L;

    private static final Object LOCK = new Object();
    /** Wall-clock ms when the open session started; 0 while no session is open. */
    private static long sessionStartedAt = 0L;
    /** Stream ends reported since the last start of the open session. */
    private static int endsSinceStart = 0;

    private SessionTracker() {}

    /** A stream (screen or camera) went live. Opens a session if none is open. */
    public static void onStreamStart() {
        synchronized (LOCK) {
            if (sessionStartedAt == 0L) {
                sessionStartedAt = System.currentTimeMillis();
                DorlaLixClient.LOGGER.info("[session] Streaming session started");
            }
            // A start means at least one stream is live again, so earlier ends no longer count
            // towards closing the session.
            endsSinceStart = 0;
        }
    }

    /** A stream (screen or camera) stopped. Closes the session when it was the last one. */
    public static void onStreamEnd() {
        long durationMs;
        synchronized (LOCK) {
            // A stop with no session open (the stream was never published) is ignored.
            if (sessionStartedAt == 0L) return;
            endsSinceStart++;
            int flagged = (DorlaLixClientState.isScreenSharing() ? 1 : 0)
                    + (DorlaLixClientState.isCameraOn() ? 1 : 0);
            if (endsSinceStart < flagged) return; // another stream is still on
            durationMs = Math.max(0L, System.currentTimeMillis() - sessionStartedAt);
            sessionStartedAt = 0L;
            endsSinceStart = 0;
        }
        DorlaLixClient.LOGGER.info("[session] Streaming session ended after {} s", durationMs / 1000L);
        long lastShown = DorlaLixClientConfig.getPostSessionCardLastShownAt();
        if (System.currentTimeMillis() - lastShown < POST_SESSION_CARD_COOLDOWN_MS) {
            return;
        }
        DorlaLixClientConfig.markPostSessionPending(durationMs);
    }
}
