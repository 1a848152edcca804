package com.dorlalix.voice.server;

import java.net.InetSocketAddress;
import java.util.UUID;

/**
 * One player's relay session: the secret minted for it and, once a datagram from the player has
 * decrypted, the UDP address the relay sends to. The receive thread binds and touches it while the
 * server thread and the sweep read it, so the mutable fields are volatile.
 */
public final class VoiceSession {

    private final UUID playerUuid;
    private final byte[] secret;
    private volatile InetSocketAddress remoteAddress;
    private volatile long lastSeenNanos;

    /** {@code createdNanos} seeds the last-seen time until the first authentic datagram arrives. */
    public VoiceSession(UUID playerUuid, byte[] secret, long createdNanos) {
        this.playerUuid = playerUuid;
        this.secret = secret;
        this.lastSeenNanos = createdNanos;
    }

    public UUID playerUuid() {
        return playerUuid;
    }

    /** The session key itself, not a copy: it is read for every datagram and must not be changed. */
    public byte[] secret() {
        return secret;
    }

    /** True once the relay has learned where to send this player's audio. */
    public boolean isBound() {
        return remoteAddress != null;
    }

    /** The player's UDP address, or null until bound. */
    public InetSocketAddress remoteAddress() {
        return remoteAddress;
    }

    public long lastSeenNanos() {
        return lastSeenNanos;
    }

    /** (Re)binds to the address an authentic datagram came from, so a client that changed port is followed. */
    public void bind(InetSocketAddress address) {
        this.remoteAddress = address;
    }

    public void touch(long nanos) {
        this.lastSeenNanos = nanos;
    }
}
