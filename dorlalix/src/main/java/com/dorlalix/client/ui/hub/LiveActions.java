package com.dorlalix.client.ui.hub;

import com.dorlalix.client.MultipartyGate;
import com.dorlalix.client.DorlaLixClientState;
import com.dorlalix.client.DorlaLixEntitlementState;
import com.dorlalix.client.capture.CaptureFailureReason;
import com.dorlalix.client.capture.CaptureStartResult;
import com.dorlalix.client.capture.PlatformUtil;
import com.dorlalix.client.config.DorlaLixClientConfig;
import com.dorlalix.client.consent.ConsentGate;
import com.dorlalix.client.gesture.GestureController;
import com.dorlalix.client.livekit.DorlaLixMedia;
import com.dorlalix.client.ui.kit.adapter.KitPlatform;
import com.dorlalix.license.Feature;
import com.dorlalix.loader.DorlaLixClientLoaderAdapter;
import com.dorlalix.network.payloads.RestreamC2S;
import com.dorlalix.network.payloads.RevokeShareC2S;
import com.dorlalix.network.payloads.StreamUpdateC2S;
import com.dorlalix.network.payloads.SupportClickC2S;
import com.dorlalix.network.payloads.YoutubeInterestC2S;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.TimeUnit;

import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.screens.Screen;
import net.minecraft.network.chat.Component;
import net.minecraft.network.chat.MutableComponent;

/**
 * UI-layer actions for live streaming: capture start/stop, web sharing, restreaming and the
 * consent-gated toggles.
 *
 * <p>Capture start runs on a single dedicated daemon thread and the result marshals back to the
 * render thread.
 */
public final class LiveActions {

    private LiveActions() {
    }

    /**
     * ONE dedicated daemon thread serializes capture startup so it never runs on the render thread,
     * and concurrent starts queue instead of running in parallel. Daemon so it never blocks JVM exit.
     */
    private static final ExecutorService CAPTURE_START = Executors.newSingleThreadExecutor(r -> {
        Thread t = new Thread(r, "DorlaLix-CaptureStart");
        t.setDaemon(true);
        return t;
    });
    /**
     * True while a camera/screen start is in flight; further toggles are ignored until it finishes.
     */
    private static volatile boolean cameraStarting;
    private static volatile boolean screenStarting;
    private static final long ANNOUNCE_DELAY_MS = 1000L;

    /** Whether a camera / screen capture start is in flight. */
    public static boolean isCameraStarting() {
        return cameraStarting;
    }

    public static boolean isScreenStarting() {
        return screenStarting;
    }

    /**
     * Capture state just changed: the server's view is updated and the multiparty gate is told.
     */
    private static void localStreamChanged() {
        sendStreamUpdate();
        MultipartyGate.onLocalStreamChanged();
    }

    /**
     * Announce a live-state flip to screen readers, deferred by one second. A local mirror never
     * announces.
     */
    private static void announceLive(boolean wasLive) {
        boolean live = DorlaLixClientState.isStreaming();
        if (live == wasLive || DorlaLixClientState.isLocalMirror()) {
            return;
        }
        Component message = Component.translatable(
                live ? "dorlalix.ui.live.announce.live" : "dorlalix.ui.live.announce.ended");
        // The delay runs on the common pool; narration is bounced back to the client thread before
        // touching UI state.
        CompletableFuture.delayedExecutor(ANNOUNCE_DELAY_MS, java.util.concurrent.TimeUnit.MILLISECONDS).execute(
                () -> Minecraft.getInstance().execute(() -> {
                    // Re-checks state: a start+stop inside the delay must not announce a flip
                    // that never happened.
                    if (DorlaLixClientState.isStreaming() == live) {
                        KitPlatform.narrateNow(message);
                    }
                }));
    }

    /**
     * Toggle the local camera track. Same shape as {@link #toggleScreenShare}: turning ON goes
     * through the consent gate, turning OFF is always immediate.
     */
    public static void toggleCamera(Screen parent) {
        if (!DorlaLixClientState.isCameraOn()) {
            // Only turning on needs consent; the gate calls the toggle once it is satisfied.
            ConsentGate.requireTransmit(parent, LiveActions::doToggleCamera);
            return;
        }
        doToggleCamera();
    }

    private static void doToggleCamera() {
        Minecraft mc = Minecraft.getInstance();
        // A second toggle while a start is in flight is dropped, not queued, so the start cannot
        // be cancelled mid-flight from here.
        if (mc.player == null || cameraStarting) {
            return; // no world to stream; or a start already in flight
        }
        if (DorlaLixClientState.isCameraOn()) {
            // The off-switch is never a dead end: unpublish, then update the server's view.
            boolean wasLive = DorlaLixClientState.isStreaming();
            // Unpublish comes before clearing state so the update sent to the server already
            // reflects the camera as off.
            DorlaLixMedia.unpublishCamera();
            DorlaLixClientState.setCameraOn(false);
            DorlaLixClientState.setLocalCameraTrackId(null);
            localStreamChanged();
            announceLive(wasLive);
            return;
        }
        // A local mirror or an unlicensed client shows the capture locally without telling the server.
        boolean localOnly = DorlaLixClientState.isLocalMirror() || !DorlaLixClientState.isLicenseValid();
        cameraStarting = true;
        CAPTURE_START.execute(() -> {
            // Pre-filled failure result: if the start throws, the finally block still hands back a
            // failure so the starting flag is always cleared.
            CaptureStartResult result = CaptureStartResult.fail(
                    CaptureFailureReason.UNKNOWN, "camera start threw");
            try {
                result = DorlaLixMedia.startLocalCameraCapture();
            } finally {
                CaptureStartResult done = result;
                // Continuation runs on the render thread; the capture thread never touches client
                // state directly.
                mc.execute(() -> onCameraStarted(done, localOnly));
            }
        });
    }

    /** Render-thread continuation of {@link #doToggleCamera}. */
    private static void onCameraStarted(CaptureStartResult result, boolean localOnly) {
        // Cleared before any early return so a failed start leaves the toggle usable again.
        cameraStarting = false;
        if (!result.success()) {
            return;
        }
        Minecraft mc = Minecraft.getInstance();
        if (mc.player == null) {
            DorlaLixMedia.unpublishCamera(); // world left while the capture came up
            return;
        }
        boolean wasLive = DorlaLixClientState.isStreaming();
        DorlaLixClientState.setCameraOn(true);
        // Track id is derived from the player UUID, e.g. "camera-" followed by that UUID.
        DorlaLixClientState.setLocalCameraTrackId("camera-" + mc.player.getUUID());
        if (!localOnly) {
            localStreamChanged();
        }
        // Announced even when local-only; announceLive itself skips a local mirror.
        announceLive(wasLive);
    }

    /**
     * Toggle the local screen-share track. Turning ON goes through the consent gate, turning OFF is
     * always immediate.
     */
    public static void toggleScreenShare(Screen parent) {
        if (!DorlaLixClientState.isScreenSharing()) {
            ConsentGate.requireTransmit(parent, LiveActions::doToggleScreenShare);
            return;
        }
        doToggleScreenShare();
    }

    private static void doToggleScreenShare() {
        Minecraft mc = Minecraft.getInstance();
        if (mc.player == null || screenStarting) {
            return; // no world to stream; or a start already in flight
        }
        if (DorlaLixClientState.isScreenSharing()) {
            boolean wasLive = DorlaLixClientState.isStreaming();
            DorlaLixMedia.unpublishScreen();
            DorlaLixClientState.setScreenSharing(false);
            DorlaLixClientState.setLocalScreenTrackId(null);
            localStreamChanged();
            announceLive(wasLive);
            return;
        }
        // A local mirror or an unlicensed client shows the capture locally without telling the server.
        boolean localOnly = DorlaLixClientState.isLocalMirror() || !DorlaLixClientState.isLicenseValid();
        // Same in-flight rule as the camera, with its own flag so camera and screen starts do not
        // block each other's toggles; the single thread still runs them one after another.
        screenStarting = true;
        CAPTURE_START.execute(() -> {
            CaptureStartResult result = CaptureStartResult.fail(
                    CaptureFailureReason.UNKNOWN, "screen start threw");
            try {
                result = DorlaLixMedia.startLocalScreenCapture();
            } finally {
                CaptureStartResult done = result;
                mc.execute(() -> onScreenStarted(done, localOnly));
            }
        });
    }

    /** Render-thread continuation of {@link #doToggleScreenShare}. */
    private static void onScreenStarted(CaptureStartResult result, boolean localOnly) {
        screenStarting = false;
        if (!result.success()) {
            return;
        }
        Minecraft mc = Minecraft.getInstance();
        if (mc.player == null) {
            DorlaLixMedia.unpublishScreen(); // world left while the capture came up
            return;
        }
        boolean wasLive = DorlaLixClientState.isStreaming();
        DorlaLixClientState.setScreenSharing(true);
        DorlaLixClientState.setLocalScreenTrackId("screen-" + mc.player.getUUID());
        if (!localOnly) {
            localStreamChanged();
        }
        announceLive(wasLive);
    }

    /**
     * Set the camera-in-the-world billboard preference. While the camera is on and the stream is not
     * local-only, the stream state is re-sent to the server.
     */
    public static void setCameraBillboard(boolean on) {
        DorlaLixClientConfig.setCameraBillboard(on);
        // Same local-only rule as capture start, so a local-only session never sends a stream
        // update.
        boolean localOnly = DorlaLixClientState.isLocalMirror() || !DorlaLixClientState.isLicenseValid();
        if (DorlaLixClientState.isCameraOn() && !localOnly) {
            sendStreamUpdate();
        }
    }

    /**
     * Send the current stream state (live flag, active track types, OS details) to the server.
     */
    private static void sendStreamUpdate() {
        DorlaLixClientLoaderAdapter.INSTANCE.sendToServer(new StreamUpdateC2S(
                DorlaLixClientState.isStreaming(),
                DorlaLixClientState.getActiveTrackTypes(),
                PlatformUtil.getOsFamily(), PlatformUtil.getOsVersion(), PlatformUtil.getOsArch()));
    }

    /**
     * Whether the web watch-link can be shared right now: the account {@code canUseFeatures}, the
     * license is valid, the learner is currently live and not under 13.
     */
    public static boolean canShareWeb(boolean canUseFeatures) {
        return canUseFeatures
                && DorlaLixClientState.isLicenseValid()
                && DorlaLixClientState.isStreaming()
                && !ConsentGate.isUnder13();
    }

    /**
     * Open or close the web watch-link. Opening goes through the consent gate; closing is immediate.
     */
    public static void toggleShareWeb(Screen parent) {
        if (!DorlaLixClientState.isWebSharingActive()) {
            ConsentGate.requireTransmit(parent, LiveActions::doToggleShareWeb);
            return;
        }
        doToggleShareWeb();
    }

    private static void doToggleShareWeb() {
        Minecraft mc = Minecraft.getInstance();
        if (mc.player == null) {
            return;
        }
        if (!DorlaLixClientState.isWebSharingActive()) {
            // These kinds are only checked for emptiness; sharing needs at least one track on air.
            java.util.List<String> kinds = new java.util.ArrayList<>();
            if (DorlaLixClientState.isCameraOn()) {
                kinds.add("WEBCAM");
            }
            if (DorlaLixClientState.isScreenSharing()) {
                kinds.add("SCREEN");
            }
            if (kinds.isEmpty()) {
                return; // nothing on-air to share
            }
            // Marked active locally before the multiparty gate is told about the request.
            DorlaLixClientState.setWebSharingActive(true);
            MultipartyGate.onWebShareRequested();
        } else {
            // Close: revoke the active share code on the server, then clear locally.
            String code = DorlaLixClientState.getActiveShareCode();
            // No code yet means nothing to revoke server-side; local state is still cleared.
            if (code != null) {
                DorlaLixClientLoaderAdapter.INSTANCE.sendToServer(new RevokeShareC2S(code));
            }
            DorlaLixClientState.clearActiveShare();
            MultipartyGate.onWebShareChanged(false);
        }
    }

    // --- YouTube restream ---

    /** Whether the account holds the RESTREAM entitlement. */
    public static boolean restreamEntitled() {
        return DorlaLixEntitlementState.hasEntitlement(
                com.dorlalix.license.Feature.RESTREAM.name());
    }

    /** "Notify me when this ships": recorded server-side. */
    public static void recordRestreamInterest() {
        DorlaLixClientLoaderAdapter.INSTANCE.sendToServer(new YoutubeInterestC2S());
    }

    /**
     * Start the egress: ingest URL + stream key are sent to the server and not stored here.
     */
    public static void startRestream(String ingestUrl, String streamKey) {
        DorlaLixClientLoaderAdapter.INSTANCE.sendToServer(new RestreamC2S(true, ingestUrl, streamKey));
        // Optimistic UI status until the server reports back.
        DorlaLixEntitlementState.setRestreamStatus("STARTING");
    }

    /** Stop the egress now. */
    public static void stopRestream() {
        // Stop sends empty URL and key strings rather than null.
        DorlaLixClientLoaderAdapter.INSTANCE.sendToServer(new RestreamC2S(false, "", ""));
        DorlaLixEntitlementState.setRestreamStatus("STOPPED");
    }

    // --- Gesture live-toggle ---

    /**
     * Turn local gesture control on or off; returns the controller's capture start result.
     */
    public static CaptureStartResult setGesture(boolean enabled) {
        return GestureController.setEnabled(enabled);
    }

    /** Debounce for support-open reports. */
    private static long lastSupportClickSent = 0L;
    private static final long SUPPORT_CLICK_DEBOUNCE_MS = 10_000L;

    /**
     * Report a support open to the server at most once per {@value #SUPPORT_CLICK_DEBOUNCE_MS}ms,
     * with the active track types and whether any streamer is visible. Returns whether it was sent.
     */
    public static boolean reportSupportOpened() {
        long now = System.currentTimeMillis();
        // Compares wall-clock time, so a clock moved backwards makes the difference negative and
        // suppresses reports until it passes again.
        if (now - lastSupportClickSent < SUPPORT_CLICK_DEBOUNCE_MS) {
            return false;
        }
        // Stamped before sending, so a failed send still starts the 10 s debounce window.
        lastSupportClickSent = now;
        try {
            DorlaLixClientLoaderAdapter.INSTANCE.sendToServer(new SupportClickC2S(
                    new java.util.ArrayList<>(DorlaLixClientState.getActiveTrackTypes()),
                    DorlaLixClientState.getVisibleStreamerCount() > 0));
            return true;
        } catch (Throwable t) {
            return false;
        }
    }

    /**
     * Learner-facing, localized explanation of a {@link CaptureFailureReason}; null reads as unknown.
     */
    public static Component failureReason(CaptureFailureReason reason) {
        if (reason == null) {
            return Component.translatable("dorlalix.ui.capture.fail.unknown");
        }
        // Exhaustive switch over the enum; a new constant fails compilation until it is mapped
        // here.
        return switch (reason) {
            case PERMISSION_DENIED -> Component.translatable("dorlalix.ui.capture.fail.permission");
            case DEVICE_BUSY -> Component.translatable("dorlalix.ui.capture.fail.busy");
            case DEVICE_NOT_FOUND -> Component.translatable("dorlalix.ui.capture.fail.not_found");
            case FORMAT_UNAVAILABLE -> Component.translatable("dorlalix.ui.capture.fail.format");
            case DECODER_MISSING -> Component.translatable("dorlalix.ui.capture.fail.decoder");
            case UNKNOWN -> Component.translatable("dorlalix.ui.capture.fail.unknown");
        };
    }

    /**
     * Learner-facing, localized explanation of a SCREEN-share failure: a denied permission has its
     * own message, anything else wraps {@link #failureReason}.
     */
    public static Component screenFailure(CaptureFailureReason reason) {
        if (reason == CaptureFailureReason.PERMISSION_DENIED) {
            return Component.translatable("dorlalix.ui.live.screen_blocked");
        }
        return Component.translatable("dorlalix.ui.live.screen_failed", failureReason(reason));
    }
}
