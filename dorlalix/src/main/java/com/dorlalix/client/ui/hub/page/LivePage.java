/*
 * Builds the Live hub page: camera device choice, gesture toggle, screen share source, desktop
 * audio and start/stop buttons. Whether each control is active is decided from media readiness,
 * the handshake state, capture support and the under-13 consent flag. prepare() initializes the
 * media stack and native libraries lazily, once per showing, and only inside a world with native
 * setup done; onShow() clears the flag so it runs again. build() lays out the controls and stores
 * a signature string of the state it read. tick() compares a fresh signature with it and asks the
 * hub to relayout when they differ, or on every tick until prepare() has run.
 */
package com.dorlalix.client.ui.hub.page;

import com.dorlalix.client.DorlaLixClientState;
import com.dorlalix.client.capture.CaptureFactory;
import com.dorlalix.client.capture.CaptureFailureReason;
import com.dorlalix.client.capture.CaptureStartResult;
import com.dorlalix.client.capture.JavaCvNativeLoader;
import com.dorlalix.client.capture.NativeDownloadState;
import com.dorlalix.client.capture.PlatformUtil;
import com.dorlalix.client.capture.PublisherState;
import com.dorlalix.client.consent.ConsentGate;
import com.dorlalix.client.gesture.GestureController;
import com.dorlalix.client.livekit.DorlaLixMedia;
import com.dorlalix.client.ui.hub.GateResolver;
import com.dorlalix.client.ui.hub.HubHeader;
import com.dorlalix.client.ui.hub.HubPage;
import com.dorlalix.client.ui.hub.HubScreen;
import com.dorlalix.client.ui.hub.LiveActions;
import com.dorlalix.client.ui.hub.LiveStatus;
import com.dorlalix.client.ui.hub.modal.ShareSourceModal;
import com.dorlalix.client.ui.kit.adapter.KitPlatform;
import com.dorlalix.client.ui.kit.container.Column;
import com.dorlalix.client.ui.kit.paint.Glyph;
import com.dorlalix.client.ui.kit.widget.KitButton;
import com.dorlalix.client.ui.kit.widget.KitDropdown;
import com.dorlalix.client.ui.kit.widget.KitToggle;

import java.util.ArrayList;
import java.util.List;

import net.minecraft.network.chat.Component;
import net.minecraft.network.chat.MutableComponent;

/**
 * "Live" — camera, screen share and gesture controls.
 */
public final class LivePage extends HubPage {

    /** Whether prepare() has run since the page was last shown. */
    private boolean prepared;

    /** Whether the media stack initialized successfully. */
    private boolean mediaReady;

    /**
     * Signature recorded by the last build(). It starts empty, so the first comparison in tick()
     * differs from any real signature.
     */
    private String signature = "";

    public LivePage(HubScreen hub) {
        super(hub);
    }

    @Override
    public HubScreen.PageId id() {
        return HubScreen.PageId.LIVE;
    }

    @Override
    public Component title() {
        return Component.translatable("dorlalix.ui.page.live");
    }

    @Override
    public void onShow() {
        // mediaReady keeps its previous value until the next prepare() call replaces it.
        prepared = false;
    }

    private void prepare() {
        if (prepared) {
            return;
        }
        if (!KitPlatform.inWorld() || GateResolver.nativeSetupNeeded()) {
            // Not marked prepared, so this runs again once a world is loaded and setup is done.
            mediaReady = false;
            return;
        }
        // Marked before initialization, so a failed ensureInitialized() is not retried until the
        // page is shown again; mediaReady records that outcome.
        prepared = true;
        mediaReady = DorlaLixMedia.ensureInitialized();

        // On macOS 13+ and non-Windows/non-macOS systems only the JNA library path is primed;
        // on older macOS the JavaCV natives are loaded directly; Windows needs neither.
        String bundleVersion = NativeDownloadState.getBundleVersion();
        // With no bundle version the native step is skipped, but devices are still initialized
        // below.
        if (bundleVersion != null) {
            // && binds tighter than ||, so this reads (macOS and major version at least 13) or
            // (neither Windows nor macOS). On macOS 12 it is false and not Windows, so
            // ensureLoaded runs; on Windows both branches are skipped.
            boolean nativeOnly = PlatformUtil.isMacOS() && PlatformUtil.getMacOSMajorVersion() >= 13
                    || !PlatformUtil.isWindows() && !PlatformUtil.isMacOS();
            if (nativeOnly) {
                JavaCvNativeLoader.primeJnaLibraryPath(bundleVersion);
            } else if (!PlatformUtil.isWindows()) {
                JavaCvNativeLoader.ensureLoaded(bundleVersion);
            }
        }
        // Runs after the natives are loaded or their path primed, whether or not mediaReady came
        // back true.
        DorlaLixMedia.ensureDevicesInitialized();
    }

    @Override
    public void header(HubHeader header) {
        header.title(title());
        LiveStatus.header(header);
    }

    @Override
    public void build(Column col) {
        // Outside a world only this notice is drawn and prepare() is not called, so nothing is
        // initialized.
        if (!KitPlatform.inWorld()) {
            col.notice(Column.Tone.BODY, Component.translatable("dorlalix.ui.live.no_world"), null);
            return;
        }
        prepare();
        // Taken after prepare(), so it holds the updated mediaReady and matches the value tick()
        // computes on the next tick.
        signature = signature();
        // The support check loads the capture library once per process (a failed load is never
        // retried), so it waits until the native setup gate has put the bundle in place.
        boolean available = !GateResolver.nativeSetupNeeded() && CaptureFactory.isCaptureSupported();
        // Connected only once the handshake is RECEIVED; ready needs both this and an initialized
        // media stack.
        boolean connected = DorlaLixClientState.getHandshakeState()
                == DorlaLixClientState.HandshakeState.RECEIVED;
        boolean ready = mediaReady && connected;
        boolean under13 = ConsentGate.isUnder13();

        // At most one blocking notice is shown; the platform mismatch and under-13 notices can
        // appear alongside it.
        Component blocked = blockedReason(available);
        if (blocked != null) {
            col.notice(Column.Tone.WARN, blocked, null);
        }
        if (DorlaLixClientState.isPlatformMismatched()) {
            col.notice(Column.Tone.WARN, Component.translatable("dorlalix.ui.live.wrong_platform"), null);
        }
        if (under13) {
            col.notice(Column.Tone.BODY, Component.translatable("dorlalix.consent.under13_tooltip"), null);
        }

        camera(col, ready, available, under13);
        col.gap(4);
        screen(col, ready, available, under13);
    }

    private void camera(Column col, boolean ready, boolean available, boolean under13) {
        col.section(Component.translatable("dorlalix.ui.live.camera"));
        int count = DorlaLixMedia.getWebcamCount();

        List<Integer> indices = new ArrayList<>();
        // At least one index is always added, so the dropdown has an entry when count is 0; the
        // label function then shows the no-camera text for it.
        for (int i = 0; i < Math.max(1, count); i++) {
            indices.add(i);
        }
        // The stored selection is clamped into range: selected index 3 with 2 cameras shows index
        // 1, and with 0 cameras it shows index 0.
        KitDropdown<Integer> device = new KitDropdown<>(Component.translatable("dorlalix.ui.live.device"),
                140, indices, Math.min(DorlaLixMedia.getSelectedWebcamIndex(), Math.max(0, count - 1)),
                i -> count == 0
                        ? Component.translatable("dorlalix.ui.live.no_camera")
                        : Component.literal(DorlaLixMedia.getWebcamName(i)),
                DorlaLixMedia::selectWebcam)
                .icon(Glyph.PERSON);
        boolean starting = LiveActions.isCameraStarting();
        // With a single camera there is nothing to switch to, so the dropdown is active only when
        // count exceeds 1.
        device.active = ready && available && count > 1 && !starting;
        col.row(Component.translatable("dorlalix.ui.live.device"), device);

        if (!GestureController.isUnavailable()) {
            KitToggle gesture = new KitToggle(Component.translatable("dorlalix.ui.live.gesture"),
                    GestureController.isEnabled(), this::setGesture);
            // Unlike the other controls, the gesture toggle does not require ready, only capture
            // support and no camera start in progress.
            gesture.active = available && !starting;
            col.row(Component.translatable("dorlalix.ui.live.gesture"),
                    Component.translatable("dorlalix.ui.tag.beta"), Column.TagKind.NEUTRAL, gesture);
        }

        boolean on = DorlaLixClientState.isCameraOn();
        // A failed webcam that is neither on nor starting gets an error notice with a retry button
        // in place of the main button; the return skips that button.
        if (DorlaLixMedia.getWebcamState() == PublisherState.FAILED && !on && !starting) {
            KitButton retry = KitButton.secondary(Component.translatable("dorlalix.ui.common.retry"),
                    () -> LiveActions.toggleCamera(hub)).compact();
            retry.active = ready && available && !under13;
            CaptureFailureReason reason = DorlaLixMedia.getWebcamFailureReason();
            col.notice(Column.Tone.ERR,
                    Component.translatable("dorlalix.ui.live.camera_failed",
                            LiveActions.failureReason(reason)), retry);
            return;
        }

        KitButton button;
        if (starting) {
            button = KitButton.primary(Component.translatable("dorlalix.ui.live.enabling"), () -> {});
            button.active = false;
        } else if (DorlaLixClientState.isPendingCameraStart()) {
            // A camera start has been requested but not yet answered.
            button = KitButton.secondary(Component.translatable("dorlalix.ui.live.camera_requesting"), () -> {});
            button.active = false;
        } else if (on) {
            button = KitButton.secondary(Component.translatable("dorlalix.ui.live.camera_off"),
                    () -> LiveActions.toggleCamera(hub))
                    .icon(Glyph.STOP, 0xFFEF4444);
        } else {
            button = KitButton.primary(Component.translatable("dorlalix.ui.live.camera_on"),
                    () -> LiveActions.toggleCamera(hub));
        }
        // Only an off camera is gated here; the stop button keeps its own active state, so a
        // running camera can still be turned off when ready, available or under-13 would forbid a
        // start. For the starting and pending buttons the AND keeps false.
        if (!on) {
            button.active = button.active && ready && available && !under13;
        }
        col.full(button);
    }

    private void screen(Column col, boolean ready, boolean available, boolean under13) {
        col.section(Component.translatable("dorlalix.ui.live.screen"));
        boolean on = DorlaLixClientState.isScreenSharing();
        boolean starting = LiveActions.isScreenStarting();

        KitButton source = new KitButton(Component.literal(sourceLabel()), KitButton.Style.SECONDARY,
                b -> hub.pushModal(new ShareSourceModal()))
                .icon(Glyph.MONITOR).trailing(Glyph.CARET_DOWN)
                .width(140).compact();
        // The source picker opens ShareSourceModal and is locked while a share is starting.
        source.active = ready && available && !starting;
        // The row label switches to the sharing text while a share is running.
        col.row(Component.translatable(on ? "dorlalix.ui.live.sharing" : "dorlalix.ui.live.source"), source);

        // Desktop audio is not offered in local mirror mode.
        if (!DorlaLixClientState.isLocalMirror()) {
            KitToggle audio = new KitToggle(Component.translatable("dorlalix.ui.live.desktop_audio"),
                    DorlaLixMedia.isDesktopAudioEnabled(), DorlaLixMedia::setDesktopAudioEnabled);
            // The desktop audio toggle needs both ready and capture support, but not the under-13
            // check.
            audio.active = ready && available;
            col.row(Component.translatable("dorlalix.ui.live.desktop_audio"), audio);
        }

        CaptureFailureReason screenFailure = DorlaLixMedia.getScreenFailureReason();
        // A recorded screen failure with no share running or starting replaces the main button
        // with an error notice and retry.
        if (screenFailure != null && !on && !starting) {
            KitButton retry = KitButton.secondary(Component.translatable("dorlalix.ui.common.retry"),
                    () -> LiveActions.toggleScreenShare(hub)).compact();
            retry.active = ready && available && !under13;
            col.notice(Column.Tone.ERR, LiveActions.screenFailure(screenFailure), retry);
            return;
        }
        KitButton button;
        if (starting) {
            button = KitButton.primary(Component.translatable("dorlalix.ui.live.enabling"), () -> {});
            button.active = false;
        } else if (DorlaLixClientState.isPendingScreenStart()) {
            // A screen share start has been requested but not yet answered.
            button = KitButton.secondary(Component.translatable("dorlalix.ui.live.screen_requesting"), () -> {});
            button.active = false;
        } else if (on) {
            button = KitButton.secondary(Component.translatable("dorlalix.ui.live.stop_sharing"),
                    () -> LiveActions.toggleScreenShare(hub))
                    .icon(Glyph.STOP, 0xFFEF4444);
        } else {
            button = KitButton.primary(Component.translatable("dorlalix.ui.live.share_screen"),
                    () -> LiveActions.toggleScreenShare(hub));
            // Only the start button is gated; the stop and in-progress buttons are not given these
            // conditions.
            button.active = ready && available && !under13;
        }
        col.full(button);
    }

    private void setGesture(boolean on) {
        // A failed toggle is announced through narration with its reason; the relayout runs either
        // way so the toggle is rebuilt from GestureController.isEnabled().
        CaptureStartResult result = LiveActions.setGesture(on);
        if (!result.success()) {
            KitPlatform.narrateNow(Component.translatable("dorlalix.ui.live.gesture_failed",
                    LiveActions.failureReason(result.reason())));
        }
        hub.relayout();
    }

    /** The share source label with the scope prefix removed, so the button names the target itself. */
    private static String sourceLabel() {
        String raw = DorlaLixMedia.getShareSourceLabel();
        // The scope prefix is an English literal.
        String prefix = "Entire Screen \u2014 ";
        // "Entire Screen — Display 1" becomes "Display 1"; labels without the prefix are returned
        // unchanged.
        return raw.startsWith(prefix) ? raw.substring(prefix.length()) : raw;
    }

    /**
     * The reason the live controls are locked, or null when they are not.
     */
    private Component blockedReason(boolean available) {
        // The initializing notice is shown only when media is not ready and native setup is not
        // pending; while setup is pending the handshake cases below decide.
        if (!mediaReady && !GateResolver.nativeSetupNeeded()) {
            return Component.translatable("dorlalix.ui.live.initializing");
        }
        // The switch covers all four handshake states. A RECEIVED handshake with capture supported
        // is the only case that returns null and leaves the controls unlocked.
        return switch (DorlaLixClientState.getHandshakeState()) {
            case NOT_SENT -> Component.translatable("dorlalix.status.not_connected");
            case PENDING -> Component.translatable("dorlalix.status.connecting");
            case TIMEOUT -> Component.translatable("dorlalix.status.timeout");
            // Handshake fine, platform unsupported.
            case RECEIVED -> available ? null : Component.translatable("dorlalix.error.platform_unsupported");
        };
    }

    private String signature() {
        // The values build() reads are joined with "|", so a change in any one of them yields a
        // different string and a relayout in tick().
        return DorlaLixClientState.isCameraOn() + "|" + DorlaLixClientState.isPendingCameraStart() + "|"
                + DorlaLixMedia.getWebcamState() + "|"
                + DorlaLixClientState.isScreenSharing() + "|"
                + DorlaLixClientState.isPendingScreenStart() + "|"
                + DorlaLixClientState.getHandshakeState() + "|"
                + DorlaLixMedia.getShareSourceLabel() + "|" + GestureController.isEnabled() + "|"
                + DorlaLixClientState.isLocalMirror() + "|" + ConsentGate.isUnder13() + "|" + mediaReady + "|"
                + LiveActions.isCameraStarting() + "|" + LiveActions.isScreenStarting() + "|"
                + DorlaLixMedia.getScreenFailureReason();
    }

    @Override
    public void tick() {
        // Outside a world build() shows only a fixed notice, so there is nothing to refresh.
        if (!KitPlatform.inWorld()) {
            return;
        }
        // Keep relayouting until prepare() has run; afterwards only when the state changed.
        if (prepared || GateResolver.nativeSetupNeeded()) {
            // A relayout runs build(), which stores the new signature, so the next tick compares
            // against it.
            if (!signature().equals(signature)) {
                hub.relayout();
            }
        } else {
            // Neither prepared nor waiting on native setup: relayout every tick so build() calls
            // prepare() as soon as it can run.
            hub.relayout();
        }
    }
}
