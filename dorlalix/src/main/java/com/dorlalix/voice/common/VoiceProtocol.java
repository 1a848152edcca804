package com.dorlalix.voice.common;

/**
 * Shared on-the-wire protocol constants for the proximity-voice UDP relay.
 *
 * <p>Common to server and client - the seam between the server's {@code VoiceRelay}
 * and the client voice engine.</p>
 */
public final class VoiceProtocol {

    private VoiceProtocol() {}

    // ── packet framing ──────────────────────────────────────────────────────
    /** Sanity check byte - drops non-relay traffic. */
    public static final byte MAGIC = 0x5C;
    /**
     * A player UUID is written as two 64-bit longs, most significant first, giving 16 bytes.
     */
    public static final int UUID_BYTES = 16;
    /** Size of the wire header. */
    public static final int HEADER_BYTES = 29;
    /** Safe MTU floor - anything over this can fragment on consumer routers. */
    public static final int MAX_PACKET_BYTES = 1200;
    /** Default relay port. */
    public static final int DEFAULT_RELAY_PORT = 24455;

    // ── packet types ────────────────────────────────────────────────────────
    public static final byte TYPE_AUTH      = 1; // sender -> server : answered with AUTH_ACK
    /**
     * Type codes are shared by both ends; changing or reusing a value breaks compatibility with
     * peers built against the old table.
     */
    public static final byte TYPE_AUTH_ACK  = 2; // server -> sender
    public static final byte TYPE_MIC       = 3; // sender -> server : mic audio, relayed as type 4
    public static final byte TYPE_VOICE     = 4; // server -> sender : relayed audio with sender context
    /**
     * The server answers a keep-alive with an empty keep-alive of its own, so a client can tell a
     * live relay from silence.
     */
    public static final byte TYPE_KEEPALIVE = 5; // echoed back by the server (empty payload)
    public static final byte TYPE_PING      = 6; // sender -> server : payload echoed back as PONG
    public static final byte TYPE_PONG      = 7; // server -> sender : echoes the ping payload

    // ── voice modes ─────────────────────────────────────────────────────────
    public static final byte MODE_PROXIMITY   = 0; // hear by proximity
    /**
     * Mode travels inside the mic body; any value other than 1 is routed as proximity by the
     * relay.
     */
    public static final byte MODE_STREAM_BOUND = 1; // route to the stream-bound recipients

    // ── timing (ms) ─────────────────────────────────────────────────────────
    public static final int DEFAULT_KEEPALIVE_MS = 1_000;
    /**
     * Ten keep-alive intervals: a bound session survives about nine missed keep-alives before the
     * sweep drops it.
     */
    public static final int DEFAULT_TIMEOUT_MS   = 10_000;
}
