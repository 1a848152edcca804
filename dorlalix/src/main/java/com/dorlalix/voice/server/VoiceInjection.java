package com.dorlalix.voice.server;

import com.dorlalix.DorlaLix;

import java.util.Map;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;

/**
 * Public API other server mods use to inject their own audio into DorlaLix's
 * proximity-voice pipeline (recipient selection, encryption, UDP delivery) — and
 * to receive proximity voice back as plaintext.
 *
 * <p><b>Audio format.</b> Injected frames must be Opus packets in the same format
 * the mod's own mic produces; they are relayed exactly as mic frames are.</p>
 *
 * <p><b>Tap the voice.</b> Register a sink via {@link #registerVoiceListener} and
 * the relay hands proximity voice meant for that player to your sink as plaintext
 * Opus frames instead of sending it over UDP.</p>
 *
 * <p>Stable public symbols in this class (other server mods depend on
 * these names; do not rename): {@link VoiceFrameSink#accept},
 * {@link #isAvailable()}, {@link #injectProximityFrame},
 * {@link #registerVoiceListener}, {@link #unregisterVoiceListener}.
 */
public final class VoiceInjection {

    private VoiceInjection() {}

    /**
     * Returns true when DorlaLix's voice relay is running and injection is
     * expected to succeed. Other mods can gate their voice-injecting work on
     * this so they silently no-op where the relay isn't running.
     */
    public static boolean isAvailable() {
        // getVoiceRelay may return null before the relay is created or after shutdown, so both
        // null and not-running read as unavailable.
        VoiceRelay relay = DorlaLix.getInstance().getVoiceRelay();
        return relay != null && relay.isEnabled();
    }

    /**
     * Injects an Opus frame as proximity voice from {@code speaker}, delivered to the
     * players in that speaker's proximity.
     *
     * <p>Recipients are computed server-side
     * ({@code ProximityTracker.voiceProximityRecipients}), the same set used for
     * native proximity mic frames, and each frame is encrypted per recipient.
     *
     * @param speaker uuid of the player the audio comes from
     * @param opus    Opus frame
     * @param seq     sequence counter carried in the voice packet
     */
    public static void injectProximityFrame(UUID speaker, byte[] opus, long seq) {
        VoiceRelay relay = DorlaLix.getInstance().getVoiceRelay();
        // Unlike isAvailable, this forwards even when the relay is not running; the relay's own
        // running check then drops the frame.
        if (relay != null) relay.injectProximityFrame(speaker, opus, seq);
    }

    /**
     * Hands proximity voice meant for {@code listener} to {@code sink} as plaintext Opus.
     * Re-registering the same UUID replaces the previous sink. While a sink is registered,
     * proximity frames for that player go to the sink instead of the player's UDP session.
     * Null arguments are ignored.
     *
     * <p>Stream-bound (mode 1) frames are <em>not</em> delivered here.
     *
     * @param listener the in-game player to subscribe on behalf of
     * @param sink     called once per frame on the relay thread; keep it fast and do not
     *                 mutate the {@code opus} array
     */
    public static void registerVoiceListener(UUID listener, VoiceFrameSink sink) {
        // Nulls are ignored because ConcurrentHashMap rejects null keys and values.
        if (listener == null || sink == null) return;
        LISTENERS.put(listener, sink);
    }

    /** Stops delivering the player's voice to a sink registered via {@link #registerVoiceListener}. */
    public static void unregisterVoiceListener(UUID listener) {
        // Removing an unregistered UUID is a no-op; a null UUID throws, since ConcurrentHashMap
        // rejects null keys.
        LISTENERS.remove(listener);
    }

    // Per-listener plaintext sinks, keyed by player UUID. Read from the relay's
    // receive thread and written by the register path, so it's a concurrent map.
    private static final java.util.Map<UUID, VoiceFrameSink> LISTENERS = new java.util.concurrent.ConcurrentHashMap<>();

    /** A registered sink for {@code listener}'s voice, or null if none. */
    static VoiceFrameSink listener(UUID uuid) { return LISTENERS.get(uuid); }

    /** Cheap gate so the per-frame tap costs nothing when no one is subscribed. */
    static boolean hasListeners() { return !LISTENERS.isEmpty(); }

    /**
     * Receives a player-voice frame. {@code opus} is the raw Opus packet; {@code mode} is
     * the frame's voice mode (the relay only delivers proximity frames, mode 0). Called on
     * the relay thread - keep it fast and do not mutate {@code opus}.
     */
    public interface VoiceFrameSink {
        /**
         * mode is always MODE_PROXIMITY (0) in the shown relay path, because stream-bound frames
         * bypass sinks.
         */
        void accept(UUID speaker, byte[] opus, long seq, byte mode);
    }

}
