package com.dorlalix.client.voice;

import com.dorlalix.client.DorlaLixClient;
import com.dorlalix.client.capture.CaptureStartResult;
import com.dorlalix.client.config.DorlaLixClientConfig;
import com.dorlalix.client.voice.playback.VoiceMixer;
import com.dorlalix.voice.common.VoiceLinkState;
import com.dorlalix.voice.common.VoicePackets;
import com.dorlalix.voice.common.VoiceProtocol;
import com.dorlalix.voice.common.VoiceWire;

import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.InetSocketAddress;
import java.util.UUID;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.atomic.AtomicLong;

/**
 * Client-side relay connection: handshake, keep-alive, the receive loop that
 * demuxes downstream audio into the {@link VoiceMixer}, and the
 * {@link MicTransmitter} that sends the local microphone up.
 *
 * <p>All socket IO and audio DSP happen on dedicated daemon threads.
 *
 * <p>Mic/mixer transitions requested through this class are serialized through
 * a single {@code deviceExec} executor and guarded by a monotonically increasing
 * {@code deviceGen} generation. Callers bump the generation and enqueue an op;
 * a queued op whose generation is stale is dropped, so stale commands can't
 * reorder against newer ones.
 */
public final class VoiceClient {

    private final UUID playerUuid;
    private final byte[] secret;
    private final InetSocketAddress relayAddress;
    private final int keepAliveMs;
    private final int proximityRange;

    private volatile DatagramSocket socket;
    private volatile boolean running;
    private volatile VoiceLinkState linkState = VoiceLinkState.IDLE;
    /** System.nanoTime() of the last authentic datagram received from the relay (any
     *  type, keep-alive included). The watchdog's liveness oracle. */
    private volatile long lastInboundNanos;
    // Periodic one-line diagnostic: mic frames we transmit vs downstream voice
    // frames we receive, round-trip.
    private final java.util.concurrent.atomic.AtomicLong micFramesSent = new java.util.concurrent.atomic.AtomicLong();
    private final java.util.concurrent.atomic.AtomicLong voiceFramesReceived = new java.util.concurrent.atomic.AtomicLong();
    /**
     * These fields are touched only by the keep-alive thread and hold the last logged totals, so
     * each stats line shows deltas.
     */
    private long lastStatTx, lastStatRx, lastStatPlc, lastStatUnderruns, lastStatLate, lastStatOverflow;
    private volatile long lastRttMs = -1;   // -1 until the first ping answers
    private int kaCounter;

    private volatile MicTransmitter micTransmitter;
    private volatile com.dorlalix.client.voice.playback.VoiceMixer mixer;
    private volatile byte routingMode = VoiceProtocol.MODE_PROXIMITY;
    // Mute state applied to any live or newly started mic transmitter.
    private volatile boolean micMuted;
    // Latest mic state requested through setMicEnabled.
    private volatile boolean micWanted;

    // Single-threaded executor dedicated to mic/mixer device transitions.
    private final ExecutorService deviceExec = Executors.newSingleThreadExecutor(r -> {
        Thread t = new Thread(r, "dorlalix-voice-device");
        t.setDaemon(true);
        return t;
    });
    // Monotonically increasing request generation. The device thread runs an op
    // only if <code>gen == deviceGen.get()</code> — i.e. nothing newer was
    // requested since. Rejected ops are no-ops.
    private final AtomicLong deviceGen = new AtomicLong();

    /** Max wait for the mic capture thread to produce its first data during
     *  a start handshake. */
    private static final long MIC_START_TIMEOUT_MS = 2000L;

    public VoiceClient(final UUID playerUuid, final byte[] secret, final String host, final int port,
                       final int keepAliveMs, final int proximityRange) {
        this.playerUuid = playerUuid;
        this.secret = secret;
        this.relayAddress = new InetSocketAddress(host, port);
        // Non-positive intervals fall back to 1000 ms; zero would make the keep-alive loop spin
        // and the stale threshold zero.
        this.keepAliveMs = keepAliveMs > 0 ? keepAliveMs : VoiceProtocol.DEFAULT_KEEPALIVE_MS;
        this.proximityRange = proximityRange;
        this.routingMode = "STREAM_BOUND".equals(DorlaLixClientConfig.getVoiceRoutingMode())
                ? VoiceProtocol.MODE_STREAM_BOUND : VoiceProtocol.MODE_PROXIMITY;
    }

    public VoiceLinkState getLinkState() { return linkState; }
    public long getRttMs() { return lastRttMs; }

    /** Open the socket, spawn the receive + keep-alive threads, and begin the relay handshake. */
    public void start() {
        try {
            linkState = VoiceLinkState.CONNECTING;
            socket = new DatagramSocket();
            socket.connect(relayAddress);
            running = true;
            // Seeding here makes the watchdog count silence from the connect, not from process
            // start, which would report unreachable right away.
            lastInboundNanos = System.nanoTime(); // the watchdog measures from connect

            Thread rx = new Thread(this::receiveLoop, "dorlalix-voice-client-rx");
            rx.setDaemon(true);
            rx.start();

            Thread ka = new Thread(this::keepAliveLoop, "dorlalix-voice-client-ka");
            ka.setDaemon(true);
            ka.start();

            // Kick the handshake + a first ping so the round-trip time shows up fast.
            send(VoiceProtocol.TYPE_AUTH, null);
            sendPing();

            DorlaLixClient.LOGGER.info("[Voice] Connecting to relay {}", relayAddress);
        } catch (Exception e) {
            running = false;
            DorlaLixClient.LOGGER.error("[Voice] Failed to open client socket: {}", e.getMessage());
        }
    }

    /** Tear down everything. {@link VoiceClientManager} owns lifecycle. */
    public void stop() {
        running = false;
        // Shut down the device executor first so no new mixer/mic op can be
        // queued after this point. mt.stop() may block here (MicTransmitter.stop
        // joins its capture thread); that wait is bounded.
        deviceExec.shutdownNow();
        MicTransmitter mt = micTransmitter;
        if (mt != null) { mt.stop(); micTransmitter = null; }
        VoiceMixer m = mixer;
        if (m != null) { m.close(); mixer = null; }
        DatagramSocket s = socket;
        if (s != null) s.close();
        linkState = VoiceLinkState.IDLE;
    }

    /** Enqueue a reconcile of the mic to the requested state on the device thread.
     *  The generation bump invalidates any older queued op before it ever
     *  touches the device. */
    public void setMicEnabled(boolean on) {
        // Bumping the generation before queuing makes every earlier queued mic or mixer op a no-op
        // when it runs.
        this.micWanted = on;
        final long gen = deviceGen.incrementAndGet();
        deviceExec.execute(() -> reconcileMic(on, gen, /*forceRestart=*/false));
    }

    /** True while a successfully started mic transmitter is live; a refused or
     *  failed start doesn't count. */
    public boolean isMicEnabled() { return micTransmitter != null; }

    /** Mute/unmute the live capture thread and remember the state for later starts. */
    public void setMuted(boolean muted) {
        this.micMuted = muted;
        MicTransmitter mt = micTransmitter;
        if (mt != null) mt.setMuted(muted);
    }
    public boolean isMuted() { return micMuted; }

    /** Runs on the device thread: stops the mic when disabled, or starts (or
     *  restarts, when forced) it when enabled. A start waits for the first
     *  captured data; a start that fails or is superseded by a newer request
     *  is stopped again. */
    private void reconcileMic(final boolean enable, final long gen, final boolean forceRestart) {
        // Only the device thread writes micTransmitter, so these check-and-replace steps need no
        // extra locking.
        if (gen != deviceGen.get()) return;
        if (!enable) {
            MicTransmitter mt = micTransmitter;
            if (mt != null) { mt.stop(); micTransmitter = null; }
            return;
        }
        if (forceRestart && micTransmitter != null) {
            micTransmitter.stop();
            micTransmitter = null;
        }
        if (micTransmitter == null) {
            if (!running) return;
            MicTransmitter mt = new MicTransmitter(this::sendMicFrame);
            // Mute is applied before start so no frame leaves unmuted, and again after the wait
            // because setMuted may have run in between.
            mt.setMuted(micMuted);
            mt.start();
            CaptureStartResult r = mt.awaitStarted(MIC_START_TIMEOUT_MS);
            // A newer request arrived during the up to 2 s wait, so this transmitter is thrown
            // away and the newer op decides the state.
            if (gen != deviceGen.get()) {
                mt.stop();
                return;
            }
            if (!r.success()) {
                mt.stop();
                VoiceClientManager.onMicStartFailed(r);
                return;
            }
            mt.setMuted(micMuted);
            micTransmitter = mt;
        } else {
            micTransmitter.setMuted(micMuted);
        }
    }

    /** Speaking right now (UI indicator). False while muted, before the first
     *  frame, and after the hold-over expires. */
    public boolean isMicSpeaking() {
        MicTransmitter mt = micTransmitter;
        return mt != null && mt.isSpeaking();
    }

    /** Routing mode stamped on outgoing mic frames. */
    public void setRoutingMode(final byte mode) { this.routingMode = mode; }

    /** Rebuild the live mic transmitter so it picks up a new configuration.
     *  No-op if the mic isn't currently live. Enqueued so it serializes against
     *  other device ops. */
    public void restartMic() {
        final long gen = deviceGen.incrementAndGet();
        deviceExec.execute(() -> {
            if (gen != deviceGen.get()) return;
            // A restart never turns on a mic that is off.
            if (micTransmitter == null) return;
            reconcileMic(micWanted, gen, /*forceRestart=*/true);
        });
    }

    /** Rebuild the live playback mixer so it picks up a new configuration.
     *  No-op if no mixer exists. Same enqueue discipline as {@link #restartMic}. */
    public void restartMixer() {
        final long gen = deviceGen.incrementAndGet();
        deviceExec.execute(() -> {
            if (gen != deviceGen.get()) return;
            VoiceMixer m = mixer;
            if (m != null) {
                m.close();
                mixer = null;
                // ensureMixer is called directly, not queued, because this already runs on the
                // device thread.
                ensureMixer();
            }
            // A mic turn-off that this newer op made stale still takes effect.
            if (!micWanted) reconcileMic(false, gen, false);
        });
    }

    /** Send one encoded mic frame to the relay. */
    private void sendMicFrame(final long seq, final byte[] opus) {
        send(VoiceProtocol.TYPE_MIC, VoicePackets.micPayload(routingMode, seq, opus, opus.length));
        micFramesSent.incrementAndGet();
    }

    // The one and only mixer creation path; runs on the device thread.
    private void ensureMixer() {
        if (mixer == null) {
            try {
                // Feed played-out audio to the echo canceller as its reverse
                // (far-end) stream so it can subtract it from the mic.
                com.dorlalix.client.voice.playback.VoiceMixer.ReverseSink reverse = block -> {
                    // This runs on the mixer's playback thread, so micTransmitter and the DSP are
                    // read once into locals; either may become null at any moment.
                    MicTransmitter mt = micTransmitter;
                    if (mt != null) {
                        com.dorlalix.client.voice.dsp.VoiceDsp d = mt.getDsp();
                        if (d != null) d.processReverse(block);
                    }
                };
                mixer = new VoiceMixer(proximityRange, reverse);
            } catch (Exception e) {
                DorlaLixClient.LOGGER.error("[Voice] Failed to open playback mixer: {}", e.getMessage());
            }
        }
    }

    private void send(final byte type, final byte[] payload) {
        final DatagramSocket s = socket;
        if (s == null || !running) {
            return;
        }
        try {
            final byte[] datagram = VoiceWire.encode(playerUuid, secret, type, payload);
            s.send(new DatagramPacket(datagram, datagram.length, relayAddress));
        } catch (Exception e) {
            DorlaLixClient.LOGGER.debug("[Voice] client send failed: {}", e.getMessage());
        }
    }

    private void sendPing() {
        final byte[] ts = java.nio.ByteBuffer.allocate(8).putLong(System.nanoTime()).array();
        send(VoiceProtocol.TYPE_PING, ts);
    }

    private void keepAliveLoop() {
        // Until the link is authenticated keep re-sending the handshake; once
        // CONNECTED send keep-alives. Every relay datagram refreshes
        // lastInboundNanos, so six silent keep-alive periods mark the relay
        // as unreachable.
        final long staleThresholdNanos = 6L * keepAliveMs * 1_000_000L;
        while (running) {
            try {
                Thread.sleep(keepAliveMs);
            } catch (InterruptedException e) {
                Thread.currentThread().interrupt();
                return;
            }
            // lastInboundNanos may be updated by the receive thread during this check; a slightly
            // stale read only delays detection by one period.
            final long silentNanos = System.nanoTime() - lastInboundNanos;
            if (silentNanos > staleThresholdNanos) {
                linkState = VoiceLinkState.UNREACHABLE;
                // This fires on every period while silence lasts, not only once.
                VoiceClientManager.onRelaySilent();
            }
            if (linkState != VoiceLinkState.CONNECTED) {
                // After unreachable the state is no longer CONNECTED, so the handshake is resent
                // until a session-accepted reply returns.
                send(VoiceProtocol.TYPE_AUTH, null); // keep retrying until authed
                continue;
            }
            send(VoiceProtocol.TYPE_KEEPALIVE, null);
            // With a 1000 ms interval this is a ping and a stats line every 5 s.
            if (++kaCounter % 5 == 0) { // every 5th keep-alive: ping + one diagnostic line
                sendPing();
                final long tx = micFramesSent.get();
                final long rx = voiceFramesReceived.get();
                final com.dorlalix.client.voice.playback.VoiceMixer m = mixer;
                if (m != null) {
                    final long plc = m.plcConcealed();
                    final long under = m.underruns();
                    final long late = m.lateDrops();
                    final long over = m.overflowDrops();
                    DorlaLixClient.LOGGER.info(
                        "[Voice] stats: mic sent +{}, rx +{} from {} sender(s) | rtt {}ms | jitter depth {}f target {}f | underruns +{} conceal(PLC) +{} late +{} overflow +{}",
                        tx - lastStatTx, rx - lastStatRx, m.activeSenderCount(),
                        lastRttMs >= 0 ? lastRttMs : -1,
                        m.bufferedFrames(), m.maxTargetFrames(),
                        under - lastStatUnderruns, plc - lastStatPlc,
                        late - lastStatLate, over - lastStatOverflow);
                    lastStatPlc = plc;
                    lastStatUnderruns = under;
                    lastStatLate = late;
                    lastStatOverflow = over;
                } else {
                    DorlaLixClient.LOGGER.info(
                        "[Voice] stats: mic sent +{} (={}), no playback mixer yet",
                        tx - lastStatTx, tx);
                }
                lastStatTx = tx;
                lastStatRx = rx;
            }
        }
    }

    private void receiveLoop() {
        byte[] buffer = new byte[2048];
        DatagramPacket packet = new DatagramPacket(buffer, buffer.length);
        while (running) {
            try {
                socket.receive(packet);
                VoiceWire.Header header = VoiceWire.parseHeader(packet.getData(), packet.getLength());
                // Datagrams that fail header parsing or carry another UUID are dropped before
                // decryption and do not count as proof of life.
                if (header == null || !header.senderUuid().equals(playerUuid)) {
                    continue;
                }
                byte[] body = VoiceWire.decryptBody(secret, header, packet.getData());
                // Any authentic inbound datagram is proof of life for the watchdog.
                lastInboundNanos = System.nanoTime();
                switch (VoiceWire.bodyType(body)) {
                    case VoiceProtocol.TYPE_AUTH_ACK -> { // session accepted
                        final boolean first = linkState != VoiceLinkState.CONNECTED;
                        linkState = VoiceLinkState.CONNECTED;
                        if (first) {
                            DorlaLixClient.LOGGER.info("[Voice] Relay session authenticated");
                            VoiceClientManager.onLinkEstablished();
                        }
                        // Mixer creation runs on the device thread.
                        if (!deviceExec.isShutdown()) {
                            deviceExec.execute(this::ensureMixer);
                        }
                    }
                    case VoiceProtocol.TYPE_VOICE -> { // downstream voice frame
                        VoiceMixer m = mixer;
                        if (m != null) {
                            int off = VoicePackets.voiceOpusOffset();
                            // Frames arriving before the mixer exists are dropped and not counted
                            // as received.
                            m.offer(VoicePackets.voiceSender(body), VoicePackets.voiceSeq(body),
                                VoicePackets.voiceMode(body), VoicePackets.voicePos(body),
                                body, off, body.length - off);
                            voiceFramesReceived.incrementAndGet();
                        }
                    }
                    case VoiceProtocol.TYPE_PONG -> { // ping answer carrying our send timestamp
                        // The timestamp starts after the one-byte type, and it is the client's own
                        // nanoTime, so only the difference on this machine is meaningful.
                        final long sent = java.nio.ByteBuffer.wrap(body, 1, 8).getLong();
                        final long rttMs = (System.nanoTime() - sent) / 1_000_000;
                        if (lastRttMs < 0) {
                            DorlaLixClient.LOGGER.info("[Voice] Relay round-trip OK ({} ms)", rttMs);
                        }
                        lastRttMs = rttMs;
                    }
                    default -> { /* unknown type, ignore */ }
                }
            } catch (Exception e) {
                // Receive errors after stop are expected from the closed socket and are not
                // logged.
                if (running) DorlaLixClient.LOGGER.debug("[Voice] client receive error: {}", e.getMessage());
            }
        }
    }
}
