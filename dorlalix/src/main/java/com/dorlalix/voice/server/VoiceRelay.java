package com.dorlalix.voice.server;

import com.dorlalix.DorlaLix;
import com.dorlalix.config.DorlaLixConfig;
import com.dorlalix.proximity.ProximityTracker;
import com.dorlalix.voice.common.VoiceCrypto;
import com.dorlalix.voice.common.VoicePackets;
import com.dorlalix.voice.common.VoiceProtocol;
import com.dorlalix.voice.common.VoiceWire;

import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.Set;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.atomic.AtomicLong;

/**
 * UDP voice relay: receives encrypted voice packets from players and relays
 * them, re-encrypted per recipient, to proximity-eligible recipients. The
 * server never decodes the Opus audio.
 */
public final class VoiceRelay {

    private final boolean enabled;
    private final int port;
    private final String bindAddress;
    /** Operator-declared externally-reachable host (blank → {@link #bindAddress}, else ""). */
    private final String advertisedHost;
    private final int keepAliveMs;
    private final int timeoutMs;
    private final int proximityRange;

    /**
     * Concurrent because the receive thread reads it while server-thread calls create, remove and
     * clear sessions.
     */
    private final Map<UUID, VoiceSession> sessions = new ConcurrentHashMap<>();
    // Relay counters (AtomicLong - incremented on the receive thread, read by the
    // sweep for the periodic stat line).
    private final AtomicLong micPacketsIn   = new AtomicLong();
    private final AtomicLong voicePacketsOut = new AtomicLong();
    /**
     * Plain fields, only touched inside sweepTimeouts, so they assume the sweep runs from a single
     * thread.
     */
    private long lastStatMic, lastStatVoice;   // sweep-owned deltas for the stat line
    private int sweepCounter;
    // Rate limit for the "nobody can hear" warning.
    private volatile long lastUnroutableWarnNanos;
    /**
     * Ten seconds in nanoseconds: 10 × 1_000_000_000.
     */
    private static final long UNROUTABLE_WARN_INTERVAL_NANOS = 10_000_000_000L; // 10s
    private volatile DatagramSocket socket;
    private volatile Thread receiveThread;
    private volatile boolean running;

    public VoiceRelay(DorlaLixConfig config) {
        this.enabled = config.isVoiceEnabled();
        this.port = config.getVoiceRelayPort();
        this.bindAddress = config.getVoiceBindAddress();
        this.advertisedHost = config.getVoiceHost();
        this.proximityRange = config.getProximityRange();
        this.keepAliveMs = VoiceProtocol.DEFAULT_KEEPALIVE_MS;
        // Both timings are fixed protocol defaults, not read from config.
        this.timeoutMs = VoiceProtocol.DEFAULT_TIMEOUT_MS;
    }

    /**
     * True when the UDP relay is actually usable: voice is enabled in config
     * and the relay socket is running.
     */
    public boolean isEnabled() {
        return enabled && running;
    }

    /**
     * Creates (or replaces) a player's voice session with a fresh shared secret.
     */
    public VoiceSession createSession(UUID playerUuid) {
        // Replacing the map entry discards the old secret and bound address, so the client must
        // authenticate again before voice reaches it.
        VoiceSession session = new VoiceSession(playerUuid, VoiceCrypto.newSecret(), System.nanoTime());
        sessions.put(playerUuid, session);
        return session;
    }

    /** UDP port the relay listens on. */
    public int getPort() { return port; }

    /**
     * The host string clients should dial. Priority: {@link #advertisedHost}
     * (operator-declared external host) → {@link #bindAddress} (the interface
     * we bind to) → blank.
     */
    public String getAdvertisedHost() {
        if (advertisedHost != null && !advertisedHost.isBlank()) return advertisedHost;
        if (bindAddress != null && !bindAddress.isBlank()) return bindAddress;
        // Blank, not loopback, tells the caller there is no known dial host; VoiceHosts.resolve
        // then falls back to the peer address.
        return "";
    }

    /** Keep-alive interval (ms) advertised to clients. */
    public int getKeepAliveMs() { return keepAliveMs; }

    /** Proximity voice range (blocks) advertised to clients, from {@code proximityRange}. */
    public int getProximityRange() { return proximityRange; }

    /** True when voice is enabled in config (regardless of whether the socket bound). */
    public boolean isConfigured() { return enabled; }

    /**
     * The interface the relay binds, as configured (NOT the dial host);
     * blank → "*" (wildcard).
     */
    public String getBindAddress() {
        return (bindAddress != null && !bindAddress.isBlank()) ? bindAddress : "*";
    }

    /** Mic datagrams received since start (all relayed sessions). */
    public long getMicPacketsIn() { return micPacketsIn.get(); }
    /** Voice datagrams fanned out to recipients since start. */
    public long getVoicePacketsOut() { return voicePacketsOut.get(); }

    /**
     * Snapshot of every registered session, keyed by player UUID, describing
     * whether the relay can reach it right now. A session is only "bound" once
     * a decryptable packet from the player has taught the relay its UDP source
     * address; before that the relay cannot address voice frames to them.
     */
    public Map<UUID, SessionInfo> describeSessions() {
        Map<UUID, SessionInfo> out = new LinkedHashMap<>();
        long now = System.nanoTime();
        for (Map.Entry<UUID, VoiceSession> e : sessions.entrySet()) {
            VoiceSession s = e.getValue();
            boolean bound = s.isBound();
            out.put(e.getKey(), new SessionInfo(
                    bound,
                    bound ? String.valueOf(s.remoteAddress()) : null,
                    bound ? (now - s.lastSeenNanos()) / 1_000_000 : -1));
        }
        return out;
    }

    /** Per-session UDP reach snapshot. */
    public record SessionInfo(boolean bound, String remoteAddress, long lastSeenMs) {}

    /**
     * Starts the UDP receive thread. No-op when voice is disabled or the
     * configured port is unbindable; failure is non-fatal and logged.
     */
    public void start() {
        if (!enabled) {
            DorlaLix.LOGGER.info("[Voice] Relay disabled (voiceEnabled=false)");
            return;
        }
        try {
            // A blank bind address means the wildcard; a host name is resolved here and an unknown
            // one throws into the catch below.
            InetAddress bind = (bindAddress == null || bindAddress.isBlank())
                    ? null : InetAddress.getByName(bindAddress);
            socket = bind == null
                    ? new DatagramSocket(port)
                    : new DatagramSocket(port, bind);
            // Set only after the socket binds, so isEnabled stays false when binding fails.
            running = true;
            receiveThread = new Thread(this::receiveLoop, "dorlalix-voice-relay");
            // Daemon, so a blocked receive never holds the JVM open at shutdown.
            receiveThread.setDaemon(true);
            receiveThread.start();
            DorlaLix.LOGGER.info("[Voice] Relay listening on UDP {}:{}",
                    (bindAddress == null || bindAddress.isBlank()) ? "*" : bindAddress, port);
        } catch (Exception e) {
            // Non-fatal: voice is just unavailable. Surface the reason
            // (port in use, bad bind address, perms) so it's diagnosable.
            running = false;
            DorlaLix.LOGGER.error("[Voice] Failed to bind relay socket on port {}: {}", port, e.getMessage());
        }
    }

    /** Stops the receive thread, closes the UDP socket and drops all sessions. */
    public void stop() {
        // Cleared before closing so the receive loop exits and the exception from the closed
        // socket is not logged.
        running = false;
        DatagramSocket s = socket;
        if (s != null) s.close();
        Thread t = receiveThread;
        if (t != null) t.interrupt();
        sessions.clear();
        DorlaLix.LOGGER.info("[Voice] Relay stopped");
    }

    /** Drops a player's session on disconnect. */
    public void onPlayerDisconnect(UUID playerUuid) {
        sessions.remove(playerUuid);
    }

    /** Drops every session, e.g. on license invalidation. */
    public void dropAllSessions() {
        int n = sessions.size();
        sessions.clear();
        if (n > 0) DorlaLix.LOGGER.info("[Voice] Dropped {} session(s) on license invalidation", n);
    }

    // ── Timeout sweep ────────────────────────────────────────────────────────

    /** Drops bound sessions whose keep-alive has gone stale. */
    public void sweepTimeouts() {
        // The counter only advances while running; the "~5s" in the log line assumes the sweep
        // runs about once a second.
        if (!running) return;

        // Relay-health heartbeat at INFO so it shows in a stock server log;
        // logged every 5th sweep, and only when traffic moved.
        if (++sweepCounter % 5 == 0) {
            long mic = micPacketsIn.get();
            long voice = voicePacketsOut.get();
            long dMic = mic - lastStatMic;
            long dVoice = voice - lastStatVoice;
            if (dMic > 0 || dVoice > 0) {
                DorlaLix.LOGGER.info("[Voice] relay: {} session(s), mic in +{} (={}), voice routed +{} (={}) over ~5s",
                        sessions.size(), dMic, mic, dVoice, voice);
            }
            // Baselines advance even on quiet rounds, so the next delta covers only the last five
            // sweeps.
            lastStatMic = mic;
            lastStatVoice = voice;
        }

        long now = System.nanoTime();
        long timeoutNanos = (long) timeoutMs * 1_000_000L;
        Iterator<Map.Entry<UUID, VoiceSession>> it = sessions.entrySet().iterator();
        while (it.hasNext()) {
            VoiceSession session = it.next().getValue();
            // Unbound sessions are never timed out here; they remain until disconnect, replacement
            // or stop.
            if (session.isBound() && (now - session.lastSeenNanos()) > timeoutNanos) {
                DorlaLix.LOGGER.debug("[Voice] Session {} timed out", session.playerUuid());
                it.remove();
            }
        }
    }

    // ── UDP receive loop ─────────────────────────────────────────────────────

    private void receiveLoop() {
        // 2048 bytes exceeds MAX_PACKET_BYTES (1200); a larger datagram is truncated to the buffer
        // length.
        byte[] buffer = new byte[2048];
        DatagramPacket packet = new DatagramPacket(buffer, buffer.length);

        while (running) {
            try {
                // The packet object is reused; receive resets its length to the data actually
                // read.
                socket.receive(packet);
                handlePacket(packet);
            } catch (Exception e) {
                if (running) {
                    // Errors after stop() (socket closed) are expected and not
                    // logged; otherwise log so the loop never fails silently.
                    DorlaLix.LOGGER.debug("[Voice] receive error: {}", e.getMessage());
                }
            }
        }
    }

    private void handlePacket(DatagramPacket packet) {
        byte[] data = packet.getData();
        int len = packet.getLength();

        VoiceWire.Header header = VoiceWire.parseHeader(data, len);
        if (header == null) return;

        // The UUID in the header only selects the key; a packet counts as from the player only if
        // it decrypts below.
        VoiceSession session = sessions.get(header.senderUuid());
        if (session == null) return;                       // unknown sender - no session

        byte[] body;
        try {
            body = VoiceWire.decryptBody(session.secret(), header, data);
        } catch (Exception e) {
            return;                                        // undecryptable datagram - drop silently
        }

        // Follow the sender's latest source address once a packet decrypts.
        InetSocketAddress from = new InetSocketAddress(packet.getAddress(), packet.getPort());
        // The address is learned only after decryption, so a forged header from another address
        // cannot redirect the session's traffic.
        if (!from.equals(session.remoteAddress())) {
            session.bind(from);
        }
        session.touch(System.nanoTime());

        switch (VoiceWire.bodyType(body)) {
            case VoiceProtocol.TYPE_AUTH -> send(session, VoiceProtocol.TYPE_AUTH_ACK, null);
            case VoiceProtocol.TYPE_MIC -> routeMic(session, body);
            case VoiceProtocol.TYPE_KEEPALIVE -> send(session, VoiceProtocol.TYPE_KEEPALIVE, null);
            case VoiceProtocol.TYPE_PING -> {
                // Everything after the type byte is echoed unchanged as the PONG payload.
                byte[] ts = new byte[body.length - 1];
                System.arraycopy(body, 1, ts, 0, ts.length);
                send(session, VoiceProtocol.TYPE_PONG, ts);
            }
            default -> { /* unknown inner type - drop */ }
        }
    }

    /**
     * Relays a decrypted mic payload to eligible recipients with speaker
     * context appended. The relayed datagram is re-encrypted per recipient
     * under that recipient's own secret.
     */
    private void routeMic(VoiceSession sender, byte[] body) {
        ProximityTracker proximity = DorlaLix.getInstance().getProximityTracker();
        if (proximity == null) return;

        byte mode = VoicePackets.micMode(body);
        long seq = VoicePackets.micSeq(body);
        int opusOff = VoicePackets.micOpusOffset();
        int opusLen = body.length - opusOff;
        // Counted before the recipient check, so frames nobody is in range for still show in the
        // mic total.
        micPacketsIn.incrementAndGet();

        // A stream-bound (mode 1) frame goes only to the sender's stream-bound recipients;
        // any other frame fans out to the proximity set.
        Set<UUID> recipients = mode == VoiceProtocol.MODE_STREAM_BOUND
                ? proximity.voiceStreamBoundRecipients(sender.playerUuid())
                : proximity.voiceProximityRecipients(sender.playerUuid());
        // Empty means nobody is in range: the frame is dropped silently, without the unroutable
        // warning.
        if (recipients.isEmpty()) return;

        // The speaker's position rides along so the receiving client can spatialise the voice;
        // unknown position falls back to the origin.
        float[] pos = proximity.voicePosition(sender.playerUuid());
        // Missing position is sent as 0,0,0.
        float x = pos != null ? pos[0] : 0, y = pos != null ? pos[1] : 0, z = pos != null ? pos[2] : 0;

        int delivered = 0;
        for (UUID recipientUuid : recipients) {
            // A recipient with a registered sink gets the raw Opus in-process instead of a
            // UDP send. Proximity frames only; the empty-map check keeps the common case cheap.
            if (mode == VoiceProtocol.MODE_PROXIMITY && VoiceInjection.hasListeners()) {
                VoiceInjection.VoiceFrameSink sink = VoiceInjection.listener(recipientUuid);
                if (sink != null) {
                    // Each sink gets its own copy, so one sink mutating the array cannot affect
                    // another recipient.
                    byte[] opus = new byte[opusLen];
                    System.arraycopy(body, opusOff, opus, 0, opusLen);
                    // Throwable is caught so a failing sink cannot kill the receive thread; that
                    // recipient still counts as an outgoing frame.
                    try { sink.accept(sender.playerUuid(), opus, seq, mode); }
                    catch (Throwable t) {
                        DorlaLix.LOGGER.debug("[Voice] virtual listener {} threw: {}",
                                recipientUuid, t.getMessage());
                    }
                    voicePacketsOut.incrementAndGet();
                    // A recipient with a sink gets no UDP copy and is not counted in delivered.
                    continue;
                }
            }
            VoiceSession recipient = sessions.get(recipientUuid);
            if (recipient == null || !recipient.isBound()) continue;
            // Built per recipient, although its contents are the same for every recipient.
            byte[] voicePayload = VoicePackets.voicePayload(sender.playerUuid(), seq, mode, x, y, z, body, opusOff, opusLen);
            send(recipient, VoiceProtocol.TYPE_VOICE, voicePayload);
            voicePacketsOut.incrementAndGet();
            delivered++;
        }

        // Recipients are in range but none has a bound session, so the speech is
        // discarded; warn, rate-limited so a continuous stream can't flood the log.
        if (delivered == 0) {
            long now = System.nanoTime();
            if (now - lastUnroutableWarnNanos
                    > UNROUTABLE_WARN_INTERVAL_NANOS) {
                // Volatile but not atomic, so two threads can both pass the check and log twice;
                // that only costs an extra line.
                lastUnroutableWarnNanos = now;
                DorlaLix.LOGGER.warn("[Voice] {} is talking and {} player(s) are in range, "
                                + "but none has a bound voice session - nobody can hear "
                                + "them. The listener(s) never reached the relay on UDP {}:{}.",
                        sender.playerUuid(), recipients.size(), getBindAddress(), port);
            }
        }

    }

    /**
     * Injects an externally-produced Opus frame as proximity voice from {@code speaker}.
     * Recipients are the speaker's proximity set, and each packet is encrypted per
     * recipient before send.
     */
    public void injectProximityFrame(UUID speaker, byte[] opus, long seq) {
        if (!running) return;
        ProximityTracker proximity = DorlaLix.getInstance().getProximityTracker();
        if (proximity == null) return;

        Set<UUID> recipients = proximity.voiceProximityRecipients(speaker);
        if (recipients.isEmpty()) return;

        // Same speaker-position context as routeMic.
        float[] pos = proximity.voicePosition(speaker);
        float x = pos != null ? pos[0] : 0, y = pos != null ? pos[1] : 0, z = pos != null ? pos[2] : 0;

        // Built once and shared by all recipients; encryption happens per recipient in send.
        byte[] voicePayload = VoicePackets.voicePayload(speaker, seq, VoiceProtocol.MODE_PROXIMITY,
                x, y, z, opus, 0, opus.length);

        // Injected frames skip the listener sinks, so a subscribed player also receives them over
        // UDP.
        for (UUID recipientUuid : recipients) {
            VoiceSession recipient = sessions.get(recipientUuid);
            if (recipient == null || !recipient.isBound()) continue;
            send(recipient, VoiceProtocol.TYPE_VOICE, voicePayload);
            voicePacketsOut.incrementAndGet();
        }
    }

    /** Encrypts {@code payload} under the session's secret and sends it to the session's bound address. */
    private void send(VoiceSession session, byte type, byte[] payload) {
        InetSocketAddress to = session.remoteAddress();
        // Sessions that have never sent a decryptable packet have no address and are skipped.
        if (to == null) return;
        try {
            byte[] datagram = VoiceWire.encode(session.playerUuid(), session.secret(), type, payload);
            socket.send(new DatagramPacket(datagram, datagram.length, to));
        } catch (Exception e) {
            DorlaLix.LOGGER.debug("[Voice] send failed to {}: {}", session.playerUuid(), e.getMessage());
        }
    }
}
