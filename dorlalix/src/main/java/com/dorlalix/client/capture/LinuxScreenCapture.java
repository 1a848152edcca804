package com.dorlalix.client.capture;

import com.dorlalix.client.DorlaLixClient;
import com.dorlalix.client.config.DorlaLixClientConfig;
import com.sun.jna.Memory;
import com.sun.jna.ptr.IntByReference;

import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Paths;

import net.minecraft.client.Minecraft;
import net.minecraft.network.chat.Component;

/**
 * Linux implementation of {@link ScreenCapture} backed by {@link LinuxNativeLib}.
 *
 * <p><b>Important:</b> unlike macOS / Windows, Linux screen capture is
 * <b>compositor-mediated</b>. The first {@link #captureRegion} call opens an
 * {@code xdg-desktop-portal.ScreenCast} session and the user picks what
 * to share in the system's portal picker. Frames are then drained from
 * the native layer.
 *
 * <p>This class is a lightweight wrapper that:
 * <ul>
 *   <li>seeds the native side with any persisted {@code restore_token}
 *       from {@link DorlaLixClientConfig} so repeat starts skip the picker,</li>
 *   <li>opens the session lazily on first {@link #captureRegion} call,</li>
 *   <li>proxies frame-drains between session start and stop.</li>
 * </ul>
 *
 * <p>Multi-monitor selection is owned by the portal dialog — we report
 * a single-monitor list. If frames never arrive after the session starts,
 * we emit a one-time log and system-chat warning.
 */
public class LinuxScreenCapture implements ScreenCapture {

    /** 2880x2160 BGRA8888 worst-case size. */
    private static final int MAX_FRAME_BYTES = 2880 * 2160 * 4;

    /**
     * Allocated once per started session at MAX_FRAME_BYTES and dropped by close(); a null value
     * here means no session is open and captureRegion returns null.
     */
    private Memory drainBuffer;
    private final IntByReference outWidth = new IntByReference();
    private final IntByReference outHeight = new IntByReference();

    // Geometry of the shared source, taken from the most recent drained frame.
    private MonitorInfo discovered;

    /**
     * started means the portal session is open. startAttempted stops a failed start from being
     * retried every tick; both are reset only by close().
     */
    private boolean started;
    private boolean startAttempted;

    /**
     * Counts drains in a row that gave no frame while no frame has ever arrived; it is reset by
     * any real frame and by close().
     */
    private int consecutiveNullDrains;
    /**
     * At 30 FPS, 150 empty drains is about 5 seconds, the delay the warning text refers to.
     */
    private static final int NULL_DRAIN_WARN_THRESHOLD = 150;
    private boolean diagnosticReported;

    /** Last frame drained from the native layer, re-served while no new one has arrived. */
    private byte[] lastFrame;

    /* Cached once per instance: whether the native library exports
       dorlalix_screen_is_running; null until first checked. */
    private Boolean isRunningExportPresent;

    /** Set once the portal stream is known to have ended; cleared by {@link #close()}. */
    private boolean ended;

    /** Why the portal start failed (e.g. the picker was cancelled); cleared by {@link #close()}. */
    private CaptureFailureReason startFailure;

    /**
     * Seeds the token before the first start so the portal can skip its picker. A failed seed is
     * only logged, and the session then opens the picker as usual.
     */
    public LinuxScreenCapture() {
        // Pre-seed the native side with whatever restore token we
        // persisted on a previous run.
        String token = DorlaLixClientConfig.getLinuxScreenCastRestoreToken();
        // A null or empty token is never sent to the native side; clearing it is left to
        // clearRestoreToken.
        if (LinuxNativeLib.available() && token != null && !token.isEmpty()) {
            try {
                LinuxNativeLib.get().dorlalix_screen_set_restore_token(token);
            } catch (Throwable t) {
                DorlaLixClient.LOGGER.warn(
                        "[LinuxScreen] could not seed restore_token: {}", t.getMessage());
            }
        }
    }

    /**
     * Forgets the remembered ScreenCast screen selection so the next
     * share reopens the OS picker instead of silently reusing the old
     * restore token. Clears both the persisted config entry and the
     * copy cached in the native library.
     */
    public static void clearRestoreToken() {
        // The config is cleared even when the native library is unavailable, so the next run does
        // not re-seed the old token from the constructor.
        DorlaLixClientConfig.setLinuxScreenCastRestoreToken("");
        if (LinuxNativeLib.available()) {
            try {
                LinuxNativeLib.get().dorlalix_screen_set_restore_token("");
            } catch (Throwable t) {
                DorlaLixClient.LOGGER.warn(
                        "[LinuxScreen] could not clear restore_token: {}", t.getMessage());
            }
        }
        DorlaLixClient.LOGGER.info(
                "[LinuxScreen] restore token cleared — the system picker will open on the next share");
    }

    @Override
    public MonitorInfo[] enumerateMonitors() {
        if (!LinuxNativeLib.available()) return new MonitorInfo[0];
        // Once a frame has arrived, the real shared size replaces the placeholder 1920x1080 entry.
        if (discovered != null) return new MonitorInfo[]{ discovered };
        // Expose a synthetic entry so the source picker shows "Screen Share"
        // as an option. The actual chosen geometry is dictated by
        // whatever the user picks in the portal dialog.
        return new MonitorInfo[]{ new MonitorInfo(0, "Screen Share", 0, 0, 1920, 1080) };
    }

    @Override
    public MonitorInfo getDiscoveredMonitor() {
        return discovered;
    }

    @Override
    public byte[] captureRegion(int x, int y, int width, int height) {
        if (!LinuxNativeLib.available()) return null;
        LinuxNativeLib lib = LinuxNativeLib.get();

        // Only the first call after construction or close() tries to start; after a failed start
        // every later call returns null until close().
        if (!started && !startAttempted) {
            // First call kicks off the portal session. If it fails, we
            // don't retry until close().
            startAttempted = true;
            // Monitor index 0 is passed because the portal picker, not this index, selects the
            // source. The request is fixed at 30 FPS, which matches the 150-drain warning
            // threshold.
            int rc = lib.dorlalix_screen_start(0, width, height, 30);
            if (rc != 0) {
                startFailure = CaptureFailureReason.fromRc(rc);
                DorlaLixClient.LOGGER.warn(
                        "[LinuxScreen] portal start returned {} — {}",
                        rc,
                        explainRc(rc));
                return null;
            }
            started = true;
            // One buffer sized for the largest frame is reused for every drain, so drains do not
            // allocate native memory.
            drainBuffer = new Memory(MAX_FRAME_BYTES);
            // Persist any fresh restore token so the next session skips
            // the picker.
            byte[] tokBuf = new byte[512];
            int n = lib.dorlalix_screen_get_restore_token(tokBuf, tokBuf.length);
            // A zero or negative n keeps the token already stored, so a session that returns no
            // token does not erase the saved one.
            if (n > 0) {
                String tok = new String(tokBuf, 0, n, StandardCharsets.UTF_8);
                if (!tok.isEmpty()) {
                    DorlaLixClientConfig.setLinuxScreenCastRestoreToken(tok);
                }
            }
            DorlaLixClient.LOGGER.info(
                    "[LinuxScreen] portal session started — native-side diagnostics being written "
                    + "to /tmp/dorlalix-linux-debug.log (share this file if screen capture fails)");
        }

        // This also covers the tick on which a start attempt failed earlier, and any call after
        // close().
        if (!started || drainBuffer == null) return null;

        int n = lib.dorlalix_screen_drain_frame(drainBuffer, MAX_FRAME_BYTES, outWidth, outHeight);
        // With no new frame, a session that has produced at least one frame repeats the last one.
        // A session that has never produced a frame counts toward the silent-failure warning.
        if (n <= 0) {
            if (lastFrame != null) {
                // Nothing new this tick: keep serving the last frame.
                // Only a stream the native layer confirms stopped is
                // "ended"; a library without the liveness export never
                // confirms it, so those keep the frame too.
                if (nativeReportsStopped(lib)) {
                    ended = true;
                    lastFrame = null;
                    DorlaLixClient.LOGGER.info(
                            "[LinuxScreen] portal stream ended — the shared screen or window is gone");
                    return null;
                }
                return lastFrame;
            }
            // This count goes up only before the first frame, so empty drains after frames have
            // started never trigger the warning.
            consecutiveNullDrains++;
            // Silent-failure detection: if we've been started but
            // following ~5 seconds of null drains (at 30 FPS = ~150
            // ticks) nothing has arrived, report a likely cause once
            // so we don't spam the log. Distinguish the Flatpak case
            // so other installs see generic guidance instead of
            // Flatpak-specific noise.
            if (!diagnosticReported && consecutiveNullDrains > NULL_DRAIN_WARN_THRESHOLD) {
                reportSilentFailure();
                diagnosticReported = true;
            }
            return null;
        }
        consecutiveNullDrains = 0;
        int w = outWidth.getValue();
        int h = outHeight.getValue();
        // A frame with bad dimensions is dropped and lastFrame is kept as it was, but the
        // empty-drain counter has already been reset.
        if (w <= 0 || h <= 0) return null;

        // A new MonitorInfo is made only when the size changes, so callers can compare against a
        // stable instance.
        if (discovered == null || discovered.width() != w || discovered.height() != h) {
            discovered = new MonitorInfo(0, "Screen Share", 0, 0, w, h);
        }
        // The frame is copied out of the reused native buffer, so the next drain cannot overwrite
        // an array that was already returned.
        lastFrame = drainBuffer.getByteArray(0, n);
        return lastFrame;
    }

    /**
     * True once the portal stream ended. Goes true only when the native
     * layer itself confirms the stream stopped.
     */
    @Override
    public boolean sourceEnded() {
        return ended;
    }

    @Override
    public CaptureFailureReason startFailure() {
        return startFailure;
    }

    /**
     * Asks the native layer whether its stream is still alive.
     * Returns false when the export is missing — an old library ships
     * without stream-end detection, and its sources keep serving their
     * last frame.
     */
    private boolean nativeReportsStopped(LinuxNativeLib lib) {
        // Once the export is known to be missing, the link failure is not provoked again; the
        // check repeats only while the result is null or TRUE.
        if (isRunningExportPresent == Boolean.FALSE) return false;
        try {
            int running = lib.dorlalix_screen_is_running();
            isRunningExportPresent = Boolean.TRUE;
            return running == 0;
        } catch (UnsatisfiedLinkError e) {
            isRunningExportPresent = Boolean.FALSE;
            DorlaLixClient.LOGGER.info(
                    "[LinuxScreen] native library predates stream liveness — "
                            + "an ended source keeps its last frame");
            return false;
        }
    }

    @Override
    public void close() {
        if (LinuxNativeLib.available()) {
            try {
                // A failure to stop is logged and the Java state is reset anyway, so the next
                // captureRegion tries a fresh start.
                LinuxNativeLib.get().dorlalix_screen_stop();
            } catch (Throwable t) {
                DorlaLixClient.LOGGER.warn("[LinuxScreen] stop threw: {}", t.getMessage());
            }
        }
        // discovered and the restore token are kept across close(), so the picker keeps the last
        // known geometry.
        drainBuffer = null;
        lastFrame = null;
        ended = false;
        startFailure = null;
        started = false;
        startAttempted = false;
        consecutiveNullDrains = 0;
        diagnosticReported = false;
        DorlaLixClient.LOGGER.info("[LinuxScreen] capture stopped");
    }

    /** Emit the "portal session started but frames never arrived" warning. */
    private void reportSilentFailure() {
        boolean flatpak = isFlatpakSandbox();
        if (flatpak) {
            DorlaLixClient.LOGGER.warn(
                    "[LinuxScreen] portal session started but no frames received after ~5s. "
                    + "Flatpak sandbox detected (/.flatpak-info present) — most likely the host "
                    + "lacks `--filesystem=xdg-run/pipewire-0`, which xdg-desktop-portal "
                    + "ScreenCast needs to deliver PipeWire frames into the sandbox. Workaround: "
                    + "`flatpak override --user --filesystem=xdg-run/pipewire-0 "
                    + "org.prismlauncher.PrismLauncher` then restart Minecraft. Alternatively "
                    + "use a non-Flatpak Prism Launcher install.");
        } else {
            DorlaLixClient.LOGGER.warn(
                    "[LinuxScreen] portal session started but no frames received after ~5s. "
                    + "Not in a Flatpak sandbox; possible causes: PipeWire daemon down, "
                    + "compositor stopped feeding the portal stream, or the user closed the "
                    + "source mid-share.");
        }

        Minecraft mc = Minecraft.getInstance();
        if (mc != null) {
            String chat = flatpak
                    ? "§cDorlaLix: screen sharing has no frames. Flatpak Prism Launcher "
                      + "blocks PipeWire socket access; run §f`flatpak override --user "
                      + "--filesystem=xdg-run/pipewire-0 org.prismlauncher.PrismLauncher`§c "
                      + "and restart, or use a non-Flatpak install."
                    : "§cDorlaLix: screen sharing started but no frames are arriving. "
                      + "Check your log for [LinuxScreen] details.";
            // The chat message is posted to the client thread, and it is skipped when no player is
            // in a world.
            mc.execute(() -> {
                if (mc.player != null) mc.player.sendSystemMessage(Component.literal(chat));
            });
        }
    }

    /** Returns true when running under a Flatpak runtime — indicated by the presence of /.flatpak-info. */
    private static boolean isFlatpakSandbox() {
        try {
            // Any error while checking the path counts as not sandboxed, which leads to the
            // generic warning.
            return Files.exists(Paths.get("/.flatpak-info"));
        } catch (Throwable t) {
            return false;
        }
    }

    private static String explainRc(int rc) {
        return switch (rc) {
            case LinuxNativeLib.RC_UNAVAILABLE -> "libdbus or libpipewire missing on host";
            case LinuxNativeLib.RC_PERMISSION -> "compositor denied screen-share permission";
            case LinuxNativeLib.RC_USER_DECLINED -> "user cancelled the portal picker";
            case LinuxNativeLib.RC_NO_DBUS -> "no D-Bus session bus (headless?)";
            // Codes without a known meaning are shown as plain numbers.
            default -> "rc=" + rc;
        };
    }
}
