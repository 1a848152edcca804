/*
 * Static holder for the client's session state: handshake progress, license and trial figures,
 * server versions, camera and screen flags, local track ids, LiveKit connection details, viewers,
 * web-share details and nearby streamers. Other client code reads and writes it only through
 * static getters and setters, since the class cannot be instantiated. Some fields are volatile and
 * the streamer map is concurrent, while the rest are plain statics. reset() returns everything
 * except the platform-mismatch latch to its defaults, while revokeStreaming() clears only
 * licensing, pending starts, LiveKit details, viewers and streamers. Both also reset
 * DorlaLixEntitlementState.
 */
package com.dorlalix.client;

import com.dorlalix.DorlaLixConstants;
import com.dorlalix.client.config.DorlaLixClientConfig;
import com.dorlalix.client.livekit.TrackIds;

import java.util.ArrayList;
import java.util.Collection;
import java.util.List;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;

import net.minecraft.client.Minecraft;
import net.minecraft.client.server.IntegratedServer;

/**
 * Central state manager for DorlaLix client-side.
 */
public final class DorlaLixClientState {

    /**
     * Starts as NOT_SENT and returns to it on reset; setHandshakeSent moves it to PENDING,
     * checkHandshakeTimeout moves PENDING to TIMEOUT, and RECEIVED comes only from
     * setHandshakeState, which isProtocolMismatch then requires.
     */
    public enum HandshakeState { NOT_SENT, PENDING, RECEIVED, TIMEOUT }

    /**
     * True in a singleplayer world that is not opened to LAN while no license
     * is valid.
     */
    public static boolean isLocalMirror() {
        // Null when connected to a remote server, so a multiplayer session is never a local mirror
        // whatever the license says.
        IntegratedServer sp = Minecraft.getInstance().getSingleplayerServer();
        return sp != null && !sp.isPublished() && !isLicenseValid();
    }

    /**
     * Same check as isLocalMirror without the license test, so it stays true in an unpublished
     * world even with a valid license.
     */
    public static boolean isPureSingleplayer() {
        IntegratedServer sp = Minecraft.getInstance().getSingleplayerServer();
        return sp != null && !sp.isPublished();
    }

    /**
     * Compared with a strict greater-than: a handshake sent at tick 1000 is still pending at 1100
     * and times out at 1101.
     */
    public static final int HANDSHAKE_TIMEOUT_TICKS = 100; // ~5 seconds

    private static HandshakeState handshakeState = HandshakeState.NOT_SENT;
    /**
     * Only meaningful while the state is PENDING; setHandshakeSent writes it and
     * checkHandshakeTimeout measures from it.
     */
    private static long handshakeSentTick = 0;

    /**
     * Read by isLocalMirror as well as by callers of isLicenseValid; both reset and
     * revokeStreaming set it back to false.
     */
    private static boolean licenseValid = false;

    private static String serverModVersion = null;
    /**
     * Zero means no version has been received; isProtocolMismatch never reports a mismatch for it.
     */
    private static int serverProtocolVersion = 0;

    /**
     * Kept equal to cameraOn || screenSharing by their setters, but setStreaming can overwrite it
     * directly.
     */
    private static boolean streaming = false;
    private static boolean cameraOn = false;
    private static boolean screenSharing = false;

    /** Grace flag for the camera toggle while its start is still pending. */
    private static volatile boolean pendingCameraStart = false;

    /** Screen-share equivalent of {@link #pendingCameraStart}. */
    private static volatile boolean pendingScreenStart = false;

    /** Track ids for this client's own camera and screen publications (null when
     *  not publishing). */
    private static String localCameraTrackId = null;
    private static String localScreenTrackId = null;

    /**
     * The three LiveKit values are set separately and cleared together by both revokeStreaming and
     * reset.
     */
    private static String liveKitToken = null;
    private static String liveKitServerUrl = null;
    private static String liveKitRoomName = null;

    /** True while an async token fetch is in flight — prevents duplicate requests. */
    private static volatile boolean tokenRequestInFlight = false;

    /**
     * Latched platform mismatch between the jar and the runtime. Survives
     * {@link #reset()} — it is a property of the current runtime, not of any
     * one server session.
     */
    private static volatile boolean platformMismatch = false;
    private static volatile String jarPlatform = null;
    private static volatile String runtimePlatform = null;

    /**
     * Always an immutable list; setViewerNames stores a List.copyOf copy, which throws on a null
     * list or null names.
     */
    private static List<String> currentViewers = List.of();

    // Trial tracking
    private static volatile double trialMinutesRemaining = -1;
    /**
     * Both trial fields start at -1 and go back to -1 on reset, so -1 is the value before any
     * setTrialMinutes call.
     */
    private static volatile double trialMinutesTotal = -1;
    private static volatile boolean extensionRequestPending = false;

    // Web watch page sharing
    private static boolean serverAllowsWebSharing = false;
    /**
     * Cleared together by clearActiveShare; serverAllowsWebSharing is not part of that group and
     * is cleared only by reset.
     */
    private static boolean webSharingActive = false;
    private static String activeShareCode = null;
    private static String activeShareUrl = null;
    private static long activeShareExpiresAt = 0L;
    private static int webViewerCount = 0;

    // Visible streamers — players broadcasting video visible to this client
    public record VisibleStreamer(UUID uuid, String name, List<String> trackTypes) {}

    // Unified stream entry for the video feeds overlay (includes self)
    public record StreamEntry(String playerName, String trackType, UUID streamerUuid) {}
    /**
     * Keyed by player UUID, so adding the same player again replaces the earlier entry;
     * ConcurrentHashMap rejects null keys and values.
     */
    private static final Map<UUID, VisibleStreamer> visibleStreamers = new ConcurrentHashMap<>();

    private DorlaLixClientState() {}

    // ---- Handshake state ----

    public static HandshakeState getHandshakeState() {
        return handshakeState;
    }

    /**
     * Overwrites the state only; the sent tick is left as it was.
     */
    public static void setHandshakeState(HandshakeState state) {
        handshakeState = state;
    }

    /**
     * Must be called when the handshake goes out so the timeout check has a start tick to measure
     * from.
     */
    public static void setHandshakeSent(long currentTick) {
        handshakeState = HandshakeState.PENDING;
        handshakeSentTick = currentTick;
    }

    public static long getHandshakeSentTick() {
        return handshakeSentTick;
    }

    public static boolean checkHandshakeTimeout(long currentTick) {
        // Only a PENDING handshake can time out, and the state then becomes TIMEOUT, so this
        // returns true once per sent handshake.
        if (handshakeState == HandshakeState.PENDING && (currentTick - handshakeSentTick) > HANDSHAKE_TIMEOUT_TICKS) {
            handshakeState = HandshakeState.TIMEOUT;
            return true;
        }
        return false;
    }

    // ---- Platform mismatch ----

    /** Latch the platform-mismatch state. */
    public static void markPlatformMismatch(String jar, String runtime) {
        // Nothing here clears the flag again; a later call only overwrites the two platform
        // strings.
        platformMismatch = true;
        jarPlatform = jar;
        runtimePlatform = runtime;
    }

    public static boolean isPlatformMismatched() { return platformMismatch; }
    public static String getJarPlatform()       { return jarPlatform; }
    public static String getRuntimePlatform()   { return runtimePlatform; }

    // ---- License state ----

    public static boolean isLicenseValid() {
        return licenseValid;
    }

    public static void setLicenseValid(boolean valid) {
        licenseValid = valid;
    }

    public static void setTrialMinutes(double remaining, double total) {
        trialMinutesRemaining = remaining;
        trialMinutesTotal = total;
    }

    public static double getTrialMinutesRemaining() {
        return trialMinutesRemaining;
    }

    public static double getTrialMinutesTotal() {
        return trialMinutesTotal;
    }

    public static void setExtensionRequestPending(boolean pending) {
        extensionRequestPending = pending;
    }

    public static boolean isExtensionRequestPending() {
        return extensionRequestPending;
    }

    // ---- Server info ----

    public static String getServerModVersion() {
        return serverModVersion;
    }

    public static void setServerModVersion(String version) {
        serverModVersion = version;
    }

    public static int getServerProtocolVersion() {
        return serverProtocolVersion;
    }

    public static void setServerProtocolVersion(int protocol) {
        serverProtocolVersion = protocol;
    }

    /**
     * Requires a RECEIVED handshake, so a version stored before the handshake completes, or a
     * server reporting 0, never counts as a mismatch.
     */
    public static boolean isProtocolMismatch() {
        return handshakeState == HandshakeState.RECEIVED && serverProtocolVersion != 0
                && serverProtocolVersion != DorlaLixConstants.PROTOCOL_VERSION;
    }

    // ---- Streaming state ----

    public static boolean isStreaming() {
        return streaming;
    }

    public static void setStreaming(boolean value) {
        // Leaves cameraOn and screenSharing untouched; the next call to either of their setters
        // recomputes and replaces this value.
        streaming = value;
    }

    public static boolean isCameraOn() {
        return cameraOn;
    }

    public static void setCameraOn(boolean value) {
        cameraOn = value;
        // Turning the camera off while screen sharing keeps streaming true, because streaming is
        // the OR of both flows.
        streaming = cameraOn || screenSharing;
    }

    public static boolean isScreenSharing() {
        return screenSharing;
    }

    public static void setScreenSharing(boolean value) {
        screenSharing = value;
        streaming = cameraOn || screenSharing;
    }

    public static boolean isPendingCameraStart() {
        return pendingCameraStart;
    }

    public static void setPendingCameraStart(boolean value) {
        // Volatile so a write from another thread is seen by the toggle logic; reset and
        // revokeStreaming both clear it.
        pendingCameraStart = value;
    }

    public static boolean isPendingScreenStart() {
        return pendingScreenStart;
    }

    public static void setPendingScreenStart(boolean value) {
        pendingScreenStart = value;
    }

    // ---- Local track state ----

    public static String getLocalCameraTrackId() {
        return localCameraTrackId;
    }

    public static void setLocalCameraTrackId(String id) {
        localCameraTrackId = id;
    }

    public static String getLocalScreenTrackId() {
        return localScreenTrackId;
    }

    public static void setLocalScreenTrackId(String id) {
        localScreenTrackId = id;
    }

    /** First non-null of the two flows — the "I'm live somewhere" convenience seed. */
    public static String getLocalTrackId() {
        // When both tracks are published the camera id is returned.
        return localCameraTrackId != null ? localCameraTrackId : localScreenTrackId;
    }

    // ---- LiveKit state ----

    public static String getLiveKitToken() { return liveKitToken; }
    public static void setLiveKitToken(String token) { liveKitToken = token; }

    public static String getLiveKitServerUrl() { return liveKitServerUrl; }
    public static void setLiveKitServerUrl(String url) { liveKitServerUrl = url; }

    public static String getLiveKitRoomName() { return liveKitRoomName; }
    public static void setLiveKitRoomName(String room) { liveKitRoomName = room; }

    public static boolean isTokenRequestInFlight() { return tokenRequestInFlight; }
    /**
     * Cleared by reset but not by revokeStreaming.
     */
    public static void setTokenRequestInFlight(boolean inFlight) { tokenRequestInFlight = inFlight; }

    // ---- Visible streamers (nearby video broadcasts) ----

    public static void addVisibleStreamer(UUID uuid, String name, List<String> trackTypes) {
        // The track-type list is stored as passed, without copying.
        visibleStreamers.put(uuid, new VisibleStreamer(uuid, name, trackTypes));
    }

    public static void removeVisibleStreamer(UUID uuid) {
        visibleStreamers.remove(uuid);
    }

    public static Collection<VisibleStreamer> getVisibleStreamers() {
        // A live view of the map: later additions and removals show through, and iterating it
        // while the map changes does not throw.
        return visibleStreamers.values();
    }

    public static int getVisibleStreamerCount() {
        return visibleStreamers.size();
    }

    /**
     * Build a list of nearby video feeds for the video panels overlay: this
     * player's own screen and camera, plus other players' screen shares.
     */
    public static List<StreamEntry> getNearbyVideoSources() {
        // Example: with own camera and screen on and one remote streamer advertising camera and
        // screen, the result is own screen, own camera, then the remote screen, three entries.
        List<StreamEntry> entries = new ArrayList<>();

        // Self — screen share and camera
        if (screenSharing || cameraOn) {
            Minecraft mc = Minecraft.getInstance();
            // Without a local player no self entries are added, even if the camera or screen flag
            // is set.
            if (mc.player != null) {
                if (screenSharing) {
                    entries.add(new StreamEntry(mc.player.getGameProfile().name(), "screen", mc.player.getUUID()));
                }
                if (cameraOn) {
                    entries.add(new StreamEntry(mc.player.getGameProfile().name(), "camera", mc.player.getUUID()));
                }
            }
        }

        // Other players — screen only
        for (VisibleStreamer streamer : visibleStreamers.values()) {
            // Remote camera tracks are skipped; each "screen" entry in a streamer's list adds one
            // feed, so a repeated type yields repeated feeds.
            for (String trackType : streamer.trackTypes()) {
                if ("screen".equals(trackType)) {
                    entries.add(new StreamEntry(streamer.name(), trackType, streamer.uuid()));
                }
            }
        }

        return entries;
    }

    // ---- Viewers ----

    public static List<String> getViewerNames() { return currentViewers; }
    public static void setViewerNames(List<String> names) { currentViewers = List.copyOf(names); }
    public static int getViewerCount() { return currentViewers.size(); }

    // ---- Web watch page sharing ----

    public static boolean isServerAllowsWebSharing() { return serverAllowsWebSharing; }
    public static void setServerAllowsWebSharing(boolean allow) { serverAllowsWebSharing = allow; }

    public static boolean isWebSharingActive() { return webSharingActive; }
    public static void setWebSharingActive(boolean active) { webSharingActive = active; }

    public static String getActiveShareCode() { return activeShareCode; }
    public static void setActiveShareCode(String code) { activeShareCode = code; }

    public static String getActiveShareUrl() { return activeShareUrl; }
    public static void setActiveShareUrl(String url) { activeShareUrl = url; }

    public static long getActiveShareExpiresAt() { return activeShareExpiresAt; }
    public static void setActiveShareExpiresAt(long epochMillis) { activeShareExpiresAt = epochMillis; }

    public static int getWebViewerCount() { return webViewerCount; }
    public static void setWebViewerCount(int n) { webViewerCount = n; }

    /**
     * Leaves serverAllowsWebSharing as it was, so a new share can start without the server
     * permission being resent.
     */
    public static void clearActiveShare() {
        webSharingActive = false;
        activeShareCode = null;
        activeShareUrl = null;
        activeShareExpiresAt = 0;
        webViewerCount = 0;
    }

    // ---- Bulk operations ----

    public static void revokeStreaming() {
        // Leaves the camera, screen and streaming flags, local track ids, the token-in-flight
        // flag, handshake, server info and web-share state untouched.
        licenseValid = false;
        pendingCameraStart = false;
        pendingScreenStart = false;
        liveKitToken = null;
        liveKitServerUrl = null;
        liveKitRoomName = null;
        currentViewers = List.of();
        visibleStreamers.clear();
        DorlaLixEntitlementState.reset();
    }

    public static void reset() {
        // Resets every field except the platform-mismatch latch and its two platform strings.
        handshakeState = HandshakeState.NOT_SENT;
        handshakeSentTick = 0;
        licenseValid = false;
        serverModVersion = null;
        serverProtocolVersion = 0;
        streaming = false;
        cameraOn = false;
        screenSharing = false;
        pendingCameraStart = false;
        pendingScreenStart = false;
        tokenRequestInFlight = false;
        localCameraTrackId = null;
        localScreenTrackId = null;
        liveKitToken = null;
        liveKitServerUrl = null;
        liveKitRoomName = null;
        currentViewers = List.of();
        visibleStreamers.clear();
        serverAllowsWebSharing = false;
        trialMinutesRemaining = -1;
        trialMinutesTotal = -1;
        extensionRequestPending = false;
        clearActiveShare();
        DorlaLixEntitlementState.reset();
    }

    public static List<String> getActiveTrackTypes() {
        // Returns a fresh mutable list built from the current camera and screen flags and the
        // billboard setting, so callers may change it without affecting the source.
        return new ArrayList<>(TrackIds.advertised(
                cameraOn, screenSharing, DorlaLixClientConfig.isCameraBillboard()));
    }
}
