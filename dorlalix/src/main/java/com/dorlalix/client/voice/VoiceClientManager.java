package com.dorlalix.client.voice;

import com.dorlalix.client.DorlaLixClient;
import com.dorlalix.client.DorlaLixClientState;
import com.dorlalix.client.capture.CaptureFactory;
import com.dorlalix.client.capture.CaptureStartResult;
import com.dorlalix.client.capture.MicDevice;
import com.dorlalix.client.capture.SpeakerDevice;
import com.dorlalix.client.capture.SpeakerDevices;
import com.dorlalix.client.config.DorlaLixClientConfig;
import com.dorlalix.client.consent.ConsentGate;
import com.dorlalix.client.ui.hub.modal.TermsModal;
import com.dorlalix.client.ui.kit.core.KitModals;
import com.dorlalix.loader.DorlaLixClientLoaderAdapter;
import com.dorlalix.network.payloads.VoiceConnectC2S;
import com.dorlalix.network.payloads.VoiceConnectS2C;
import com.dorlalix.voice.common.VoiceHosts;
import com.dorlalix.voice.common.VoiceLinkState;
import com.dorlalix.voice.common.VoiceProtocol;

import java.net.SocketAddress;
import java.util.ArrayList;
import java.util.List;
import java.util.UUID;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import net.minecraft.client.Minecraft;
import net.minecraft.network.chat.Component;

/**
 * Client voice runtime singleton: owns the mic state ({@code OFF|LIVE|MUTED})
 * and at most one {@link VoiceClient} for the current session.
 *
 * <p>"Voice enabled" is server-authoritative and decided by the
 * {@code VoiceConnectC2S}/{@code VoiceConnectS2C} handshake: the server sends
 * the grant for an eligible player and the refusal reason otherwise. A grant
 * brings the transport up without opening the mic.
 */
public final class VoiceClientManager {

    private VoiceClientManager() {}

    public enum MicState {
        OFF, LIVE, MUTED
    }

    private static volatile VoiceClient active;
    private static volatile MicState micState = MicState.OFF;

    /**
     * Refusal reason from the last {@code VoiceConnectS2C} deny, or {@code null}
     * if none. Cleared when a new grant is applied and on {@link #reset}.
     */
    private static volatile String refusalReason;

    /**
     * Link state reported while no voice session exists. Once a {@link VoiceClient}
     * is active, its own link state is reported instead.
     */
    private static volatile VoiceLinkState sessionlessState = VoiceLinkState.IDLE;

    // ─── Relay idle-bounce ────────────────────────────────────────────────────
    //
    // When the relay stops replying, the session is re-requested with an
    // exponential backoff so a silent relay is not hammered.
    /** First re-request after a confirmed stall, then exponential backoff up to {@link #RECONNECT_MAX_MS}. */
    private static final long RECONNECT_BASE_MS = 6_000L;
    private static final long RECONNECT_MAX_MS = 60_000L;
    private static volatile int reconnectAttempts;
    // Whether the one-shot chat notice telling the player nobody can hear them
    // has already been shown.
    private static volatile boolean unreachableNoticeShown;
    // The relay port from the most recent grant, so the one-shot "can't reach the
    // voice relay" notice can name the exact UDP port the host must forward.
    private static volatile int lastRelayPort = VoiceProtocol.DEFAULT_RELAY_PORT;
    /** Backoff gate: don't re-request before this (System.nanoTime) deadline. */
    private static volatile long nextReconnectAtNanos;
    /** Single serial session worker; keeps session setup and teardown off the network thread. */
    private static final ExecutorService sessionExec =
            Executors.newSingleThreadExecutor(r -> {
                Thread t = new Thread(r, "dorlalix-voice-session");
                t.setDaemon(true);
                return t;
            });

    /** Current mic state (OFF / LIVE / MUTED). */
    public static MicState getMicState() { return micState; }

    /** Link state of the active session, or the session-less state when there is none. */
    public static VoiceLinkState getLinkState() {
        VoiceClient c = active;
        return c != null ? c.getLinkState() : sessionlessState;
    }

    /** Reason the server gave for refusing voice, or {@code null}. */
    public static String getRefusalReason() { return refusalReason; }

    /** Round-trip time of the active session in ms, or -1 without a session. */
    public static long getRttMs() {
        VoiceClient c = active;
        return c != null ? c.getRttMs() : -1L;
    }

    /** Human-readable link status: the refusal reason, or the state plus RTT when connected. */
    public static String describeLink() {
        VoiceLinkState state = getLinkState();
        if (state == VoiceLinkState.REFUSED && refusalReason != null) return refusalReason;
        long rtt = getRttMs();
        if (state == VoiceLinkState.CONNECTED && rtt >= 0L) {
            return state.describe() + " (" + rtt + " ms)";
        }
        return state.describe();
    }

    /** Called once the relay answers: clears the backoff and any refusal. */
    static synchronized void onLinkEstablished() {
        reconnectAttempts = 0;
        nextReconnectAtNanos = 0L;
        refusalReason = null;
    }

    private static void notifyUnreachableOnce() {
        // The flag is set before the message is queued, so repeated stalls never queue a second
        // notice. Only reset() clears it.
        if (unreachableNoticeShown) return;
        unreachableNoticeShown = true;
        Minecraft mc = Minecraft.getInstance();
        mc.execute(() -> {
            // The lambda runs later on the client thread. The player may have left by then, so it
            // is checked again there.
            if (mc.player == null) return;
            mc.player.sendSystemMessage(Component.literal(
                    "\u00a7e[DorlaLix] Voice chat could not reach this server's voice relay. \u00a77Others will not hear you. If you host this world, check that UDP port "
                            + lastRelayPort + " is open."));
        });
    }

    /** Called when the relay stays silent: re-requests the session, backing off exponentially. */
    static synchronized void onRelaySilent() {
        long now = System.nanoTime();
        // Calls that land inside the backoff window are ignored, so a relay that keeps reporting
        // silence sends at most one re-request per window.
        if (now < nextReconnectAtNanos) return;
        // Only the first silent report of a streak logs and notifies. onLinkEstablished resets the
        // count to zero, so a later stall warns again in the log, but the chat notice stays
        // one-shot until reset().
        if (reconnectAttempts == 0) {
            DorlaLixClient.LOGGER.warn(
                    "[Voice] Relay silent - no reply on the voice port. Re-requesting the session; backing off if it stays quiet.");
            notifyUnreachableOnce();
        }
        // Doubling stops after four steps: 6 s, 12 s, 24 s, 48 s, then every later attempt is
        // capped at 60 s. Clamping the shift count to 4 also keeps the shift from overflowing
        // however many attempts pile up.
        long delayMs = Math.min(RECONNECT_MAX_MS, RECONNECT_BASE_MS << Math.min(reconnectAttempts, 4));
        reconnectAttempts++;
        nextReconnectAtNanos = now + delayMs * 1_000_000L;
        requestConnect();
    }

    /**
     * Result of the most recent mic start failure reported via
     * {@link #onMicStartFailed}, or {@code null} if none has been reported.
     */
    private static volatile CaptureStartResult lastMicFailure;

    /**
     * Most recent mic start failure, or {@code null} if none has been reported.
     */
    public static CaptureStartResult getLastMicFailure() {
        return lastMicFailure;
    }

    /** Invoked when the mic capture fails to start. Caches the result and sets the mic OFF. */
    public static synchronized void onMicStartFailed(
            CaptureStartResult result) {
        lastMicFailure = result;
        micState = MicState.OFF;
        DorlaLixClient.LOGGER.warn(
                "[Voice] Mic failed to start ({}): {} — mic set to OFF",
                result.reason(), result.details());
    }

    /** True while the mic is LIVE and the active session reports speech. */
    public static boolean isMicSpeaking() {
        VoiceClient c = active;
        return micState == MicState.LIVE && c != null && c.isMicSpeaking();
    }

    private static void applyMicState() {
        VoiceClient c = active;
        // With no session, micState is only stored. applyGrant applies it once a client exists.
        if (c == null) return;
        // Consent gate: any state that would transmit voice is downgraded to OFF
        // when the user has not accepted the terms.
        if (micState != MicState.OFF && !ConsentGate.isTransmittingAllowed()) {
            micState = MicState.OFF;
            c.setMicEnabled(false);
            return;
        }
        switch (micState) {
            case OFF     -> c.setMicEnabled(false);
            case LIVE    -> { c.setMicEnabled(true); c.setMuted(false); }
            case MUTED   -> { c.setMicEnabled(true); c.setMuted(true); }
        }
    }

    /**
     * Consent gate before raising the mic. Returns true if the caller may
     * proceed (consent already granted), false if a prompt has been shown
     * (or, for under-13, a blocked notice). {@code requested} is the state
     * applied once the terms modal is accepted.
     */
    private static boolean gateMicEnable(MicState requested) {
        if (ConsentGate.isTransmittingAllowed()) return true;
        if (ConsentGate.isUnder13()) {
            ConsentGate.notifyBlocked();
        } else {
            // The callback re-enters setMicState, which passes the gate because consent is granted
            // by then.
            KitModals.show(new TermsModal(() -> setMicState(requested)));
        }
        return false;
    }

    /**
     * Cycle OFF -> LIVE, LIVE <-> MUTED. The first leg (OFF -> LIVE) routes
     * through the consent gate; the other legs do not.
     */
    public static synchronized void toggleMute() {
        // Only the OFF leg waits for consent. When the gate shows a modal, the state stays OFF,
        // and accepting the modal calls setMicState(LIVE) later.
        if (micState == MicState.OFF && !gateMicEnable(MicState.LIVE)) return;
        micState = switch (micState) {
            case OFF, MUTED -> MicState.LIVE;
            case LIVE -> MicState.MUTED;
        };
        applyMicState();
    }

    /** Cycle OFF → LIVE → MUTED → OFF. Gated like {@link #toggleMute}. */
    public static synchronized void cycleMicState() {
        if (micState == MicState.OFF && !gateMicEnable(MicState.LIVE)) return;
        micState = switch (micState) {
            case OFF -> MicState.LIVE;
            case LIVE -> MicState.MUTED;
            case MUTED -> MicState.OFF;
        };
        applyMicState();
    }

    /** Set the mic state directly. An OFF -> live transition routes through
     * the consent gate (a paused/live -> different-live move is allowed). */
    public static synchronized void setMicState(MicState state) {
        // Moves between LIVE and MUTED skip the gate. Only leaving OFF needs consent, and a
        // refused gate leaves micState unchanged.
        if (micState == MicState.OFF && state != MicState.OFF && !gateMicEnable(state)) return;
        micState = state;
        applyMicState();
    }

    /**
     * Push-to-talk edge. Key-down opens the gate; key-up closes it. Ignored when
     * the user hasn't consented or when the active transport's mic is not enabled.
     */
    public static synchronized void setPushToTalkActive(boolean active) {
        // Same consent gate as applyMicState: a held PTT key must not open the
        // transport gate either.
        if (!ConsentGate.isTransmittingAllowed()) return;
        VoiceClient c = VoiceClientManager.active;
        // Push-to-talk only toggles mute on an already enabled mic. It never turns a mic that is
        // OFF on.
        if (c != null && c.isMicEnabled()) {
            c.setMuted(!active); // active=true → not muted; key-up → muted
        }
    }

    /** Asks the server for a voice session. */
    public static void requestConnect() {
        Minecraft mc = Minecraft.getInstance();
        if (mc.player == null) return;
        DorlaLixClientLoaderAdapter.INSTANCE
                .sendToServer(new VoiceConnectC2S(mc.player.getUUID()));
    }


    /**
     * {@code VoiceConnectS2C} handler. A deny carries only the refusal reason.
     * A grant hands off to {@link #sessionExec}, so the heavy teardown/rebuild
     * never blocks the network thread.
     */
    public static void onGrant(VoiceConnectS2C payload) {
        // A non-null error marks a deny. Grant fields are not read on this path.
        if (payload.error() != null) {
            // Deny-only payload: record the reason and tear down any existing session.
            DorlaLixClient.LOGGER.info(
                    "[Voice] Server declined a voice session: {}", payload.error());
            refusalReason = payload.error();
            sessionlessState = VoiceLinkState.REFUSED;
            // Tear the transport down off the network thread like any other grant.
            sessionExec.execute(VoiceClientManager::stop);
            return;
        }
        Minecraft mc = Minecraft.getInstance();
        // The grant is dropped if there is no player, because the session needs its UUID.
        if (mc.player == null) return;
        // Dial destination + transport secret arrive in-band; the relay host is
        // resolved against the address of the current server connection.
        String host = VoiceHosts.resolve(
                payload.relayHost(), peerAddress());
        // Snapshot the identity for the session worker while still on the
        // network thread.
        UUID uuid = mc.player.getUUID();
        // The port is recorded before the session starts, so a stall notice on this grant names
        // the new port.
        lastRelayPort = payload.relayPort();
        sessionExec.execute(() -> applyGrant(payload, host, uuid));
    }

    /**
     * The session body — runs on {@link #sessionExec}, off the network thread.
     * Stops the old transport, then constructs and starts the new
     * {@link VoiceClient}. Does nothing if the connection went away while the
     * grant was queued.
     */
    private static synchronized void applyGrant(
            VoiceConnectS2C payload,
            String host, UUID uuid) {
        Minecraft mc = Minecraft.getInstance();
        // The grant may have been queued just before a disconnect. Building a transport then would
        // leave it running with no server.
        if (mc.getConnection() == null) return; // disconnected while queued
        refusalReason = null;
        // The link reads CONNECTING while the old transport stops and the new one starts, because
        // active is null during that gap.
        sessionlessState = VoiceLinkState.CONNECTING;
        // The old transport is stopped before the new one is built. At most one VoiceClient is
        // ever live.
        stop(); // stop any old transport first
        VoiceClient client = new VoiceClient(uuid, payload.secret(), host,
                payload.relayPort(), payload.keepAliveMs(), payload.proximityRange());
        client.start(); // kept alive for the session
        // active is published only after start(), so readers never see a client that has not
        // started.
        active = client;
        applyMicState(); // honour the current mic state (LIVE = capture on)
    }

    // ─── Routing mode + mic/speaker device selection ───

    /** Switch routing mode (proximity / stream-bound) both live on the active
     * session (if any) AND in {@link DorlaLixClientConfig} so the chosen mode
     * persists across world joins. The config stores any non-1 input as proximity. */
    public static void setRoutingMode(byte mode) {
        VoiceClient c = active;
        if (c != null) c.setRoutingMode(mode);
        DorlaLixClientConfig.setVoiceRoutingMode(
                mode == VoiceProtocol.MODE_STREAM_BOUND
                        ? "STREAM_BOUND"
                        : "PROXIMITY");
    }

    /** Current routing mode byte (0 = proximity, 1 = stream-bound) read from config. */
    public static byte getRoutingMode() {
        return "STREAM_BOUND"
                .equals(DorlaLixClientConfig.getVoiceRoutingMode())
                ? VoiceProtocol.MODE_STREAM_BOUND : VoiceProtocol.MODE_PROXIMITY;
    }

    /**
     * Enumerate microphone capture devices. Index 0 is a synthetic "Default"
     * entry (id {@code ""} = use OS default); subsequent entries come from the
     * platform mic capture. Enumeration failures are logged and leave only the
     * default entry.
     */
    public static MicDevice[] enumerateMics() {
        List<MicDevice> list = new ArrayList<>();
        // The default entry has index 0 and an empty id. Real devices are renumbered from 1
        // upwards by list position, and their enumeration indices are ignored.
        list.add(new MicDevice(0, "Default", ""));
        try {
            for (MicDevice d : CaptureFactory.createMicCapture().enumerateMicDevices()) {
                list.add(new MicDevice(list.size(), d.name(), d.id()));
            }
        } catch (Throwable t) {
            DorlaLixClient.LOGGER.warn("[Voice] mic enumerate failed: {}", t.toString());
        }
        // A size of 1 means only the synthetic Default entry is present.
        if (list.size() == 1) {
            String why = micUnavailableReason();
            DorlaLixClient.LOGGER.warn(
                    "[Voice] no microphones enumerated - the picker will show only the synthetic \"Default\" entry. Reason: {}",
                    why != null ? why : "OS reported no input devices");
        }
        return list.toArray(new MicDevice[0]);
    }

    /** Why the mic can't be used on this machine, or {@code null} if nothing is known to be wrong. */
    public static String micUnavailableReason() {
        if (DorlaLixClientState.isPlatformMismatched()) {
            String runtime = DorlaLixClientState.getRuntimePlatform();
            return "This is the " + DorlaLixClientState.getJarPlatform()
                    + " build of DorlaLix, but this computer is " + runtime + ". Install the " + runtime
                    + " build to use your microphone.";
        }
        // When the platforms match, the capture layer's own support error is returned, which may
        // be null.
        return CaptureFactory.captureSupportError();
    }

    /** Enumerate speaker devices; index 0 is a synthetic "Default" entry. */
    public static SpeakerDevice[] enumerateSpeakers() {
        List<SpeakerDevice> list = new ArrayList<>();
        list.add(new SpeakerDevice(0, "Default", ""));
        for (SpeakerDevice d : SpeakerDevices.enumerate()) {
            list.add(new SpeakerDevice(list.size(), d.name(), d.mixerId()));
        }
        return list.toArray(new SpeakerDevice[0]);
    }

    /** Persist the mic choice and restart the active session's mic. */
    public static synchronized void setMicDevice(String id) {
        DorlaLixClientConfig.setVoiceInputDevice(id);
        VoiceClient c = active;
        if (c != null) c.restartMic();
    }

    /** Persist the speaker choice and restart the active session's mixer. */
    public static synchronized void setSpeakerDevice(String id) {
        DorlaLixClientConfig.setVoiceOutputDevice(id);
        VoiceClient c = active;
        if (c != null) c.restartMixer();
    }

    /** Restart the active mic so changed DSP settings take effect. */
    public static synchronized void applyDspChange() {
        VoiceClient c = active;
        if (c != null) c.restartMic();
    }

    /** Stop and drop the active transport, if any. */
    public static synchronized void stop() {
        VoiceClient c = active;
        if (c != null) {
            c.stop();
            // active is cleared after c.stop() returns. If stop throws, the reference stays set.
            active = null;
        }
    }

    /** Stop the session and return every piece of session state to its initial value. */
    public static synchronized void reset() {
        // unreachableNoticeShown is cleared here, so the next session can show its notice once
        // again.
        stop();
        micState = MicState.OFF;
        refusalReason = null;
        sessionlessState = VoiceLinkState.IDLE;
        reconnectAttempts = 0;
        nextReconnectAtNanos = 0L;
        unreachableNoticeShown = false;
    }

    public static VoiceClient active() {
        return active;
    }

    private static SocketAddress peerAddress() {
        Minecraft mc = Minecraft.getInstance();
        if (mc.getConnection() == null) return null;
        // This returns null without a connection. VoiceHosts.resolve receives that null.
        return mc.getConnection().getConnection().getRemoteAddress();
    }
}
