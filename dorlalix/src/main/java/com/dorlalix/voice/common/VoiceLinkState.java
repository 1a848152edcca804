package com.dorlalix.voice.common;

/**
 * The UDP link state of the <em>proximity voice relay</em> - client &lt;-&gt; the DorlaLix server's relay.
 */
public enum VoiceLinkState {
    /** Not linked. */
    IDLE,
    /** UDP audio session handshake in progress. */
    CONNECTING,
    /** Audio session up. */
    CONNECTED,
    /** Relay unreachable / timed out. */
    UNREACHABLE,
    /** Voice refused / unavailable on this server. */
    REFUSED;

    /** Human text for the Voice Settings screen / HUD. */
    public String describe() {
        // The switch is exhaustive over the enum, so adding a constant without a case here fails
        // to compile.
        return switch (this) {
            case IDLE        -> "not connected";
            case CONNECTING  -> "connecting…";
            case CONNECTED   -> "connected";
            case UNREACHABLE -> "can't reach this server's voice relay";
            // Kept distinct from UNREACHABLE: the relay answered or was declined, as opposed to
            // never being reached.
            case REFUSED     -> "unavailable on this server";
        };
    }
}
