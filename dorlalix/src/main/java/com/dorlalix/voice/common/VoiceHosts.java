package com.dorlalix.voice.common;

import java.net.InetSocketAddress;
import java.net.SocketAddress;

/**
 * Resolves the host a client should dial for the voice relay.
 *
 * <p>Priority: advertised host &gt; host of the observed peer address &gt; loopback.
 */
public final class VoiceHosts {

    /** Last-resort loopback so the resolved host is never null. */
    public static final String LOOPBACK = "127.0.0.1";

    private VoiceHosts() {}

    /**
     * Pick the host string to advertise to a player.
     *
     * @param advertisedHost configured host, or null/blank to fall back to the peer address
     * @param peer           the player's socket address (used only when no host is configured); may be null
     * @return a non-null host string suitable for building {@code host:port}
     */
    public static String resolve(String advertisedHost, SocketAddress peer) {
        // A blank string counts as unset, so whitespace-only config falls through to the peer
        // address instead of producing an undialable host.
        if (advertisedHost != null && !advertisedHost.isBlank()) return advertisedHost;
        // getHostString returns the literal or unresolved name without a reverse DNS lookup; a
        // null peer or a non-inet address skips to loopback.
        if (peer instanceof InetSocketAddress isa) return isa.getHostString();
        return LOOPBACK;
    }
}
