package com.dorlalix.client.capture;

import com.dorlalix.client.DorlaLixClient;
import com.dorlalix.client.config.DorlaLixClientConfig;
import com.sun.jna.Memory;

import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.atomic.AtomicInteger;

/**
 * {@link ScreenCapture} backed by the libstreamcraft_capture screen engine.
 * The dylib delivers <b>BGRA frames</b>, so the raw bytes are passed on
 * as-is (see {@link #getPixelFormat()}).
 *
 * <p>One screen stream at a time is owned by this engine; switching between
 * a display and a window target (or between targets) stops the running
 * capture first.
 *
 * <p>Settings changes bump {@link #settingsGeneration}; the engine restarts
 * itself on the next frame after a change.
 */
public class SCScreenCapture implements ScreenCapture {

    /**
     * Frames are capped at 2560×1440; both display and window streams are started with these as
     * the maximum size, and the drain buffer is sized from them.
     */
    private static final int MAX_W = 2560;
    private static final int MAX_H = 1440;
    /** MAX_W * MAX_H * 4 (BGRA). */
    private static final int DRAIN_BUFFER_BYTES = MAX_W * MAX_H * 4;
    /**
     * Title and app out-buffers handed to the dylib with their lengths; longer names come back cut
     * to fit.
     */
    private static final int TITLE_BUF_LEN = 512;
    private static final int APP_BUF_LEN = 256;

    /**
     * Allocated on the first successful start and dropped in close(), so they are non-null only
     * while a session is running.
     */
    private Memory drainBuffer;
    private Memory outWidthPtr;
    private Memory outHeightPtr;

    /**
     * Read through the public getters from other threads; the session bookkeeping itself is only
     * touched by the capturing thread.
     */
    private volatile boolean started;
    private volatile int lastWidth;
    private volatile int lastHeight;
    private volatile int requestedFpsCap = 30;
    private volatile CaptureFailureReason startFailure;

    /**
     * Filled by enumerateMonitors(); captureRegion() enumerates again only while this is still
     * empty.
     */
    private MonitorInfo[] cachedMonitors = new MonitorInfo[0];
    /** Active display id, or -1 when none is active. */
    private int activeDisplayId = -1;
    /** Active window id (0 when none / display capture active). */
    private long activeWindowId = 0L;
    /** Window id refused once this session (avoid re-prompting every frame). */
    private long refusedWindowId = 0L;
    private volatile String activeName = "Primary Display";

    /** Lazily probed: does the dylib export the window-sharing API? */
    private Boolean windowExportsPresent;

    // ---------- live-settings invalidation ----------

    /** Bumped via {@link #onCaptureSettingsChanged()} when a capture
     *  setting changes. A running session keeps the values it was started
     *  with, so it is restarted when this no longer matches. */
    private static final AtomicInteger settingsGeneration = new AtomicInteger();
    /**
     * Value of settingsGeneration when the current session started; a mismatch on the next frame
     * forces a close and restart.
     */
    private int startedGeneration;

    /** Lazily probed: does the dylib export the self-window exclusion
     *  switch? */
    private Boolean excludeExportPresent;
    /** Requested exclusion state, applied whenever a display stream starts. */
    private volatile boolean selfExclusionRequested;

    /** Call from anywhere that changes effective capture parameters
     *  (config save/cycle). Cheap; the capture engines restart themselves
     *  on their next frame. Works from any thread. */
    public static void onCaptureSettingsChanged() {
        // Only bumps a counter; the running session compares against it on its next capture call,
        // so no lock or native call happens here.
        settingsGeneration.incrementAndGet();
    }

    @Override
    public MonitorInfo[] enumerateMonitors() {
        if (!SCCaptureLib.available()) {
            return new MonitorInfo[0];
        }
        // A count of zero or less, including an error code, yields an empty array rather than an
        // exception.
        int count = SCCaptureLib.get().dorlalix_screen_get_display_count();
        if (count <= 0) {
            return new MonitorInfo[0];
        }
        MonitorInfo[] out = new MonitorInfo[count];
        // One 4-byte out-slot per field, reused across every display index.
        Memory idP = new Memory(4);
        Memory xP = new Memory(4);
        Memory yP = new Memory(4);
        Memory wP = new Memory(4);
        Memory hP = new Memory(4);
        int filled = 0;
        for (int i = 0; i < count; i++) {
            int rc = SCCaptureLib.get().dorlalix_screen_get_display_info(
                    i, idP, xP, yP, wP, hP);
            // Displays the dylib fails to describe are skipped; the array is trimmed afterwards so
            // it never holds null entries.
            if (rc != 0) {
                continue;
            }
            int id = idP.getInt(0);
            int x = xP.getInt(0);
            int y = yP.getInt(0);
            int w = wP.getInt(0);
            int h = hP.getInt(0);
            /* No display name comes back from the dylib, so synthesize
             * "Display N". The `index` field of MonitorInfo carries the
             * native display id. */
            String name = "Display " + (i + 1);
            out[filled++] = new MonitorInfo(id, name, x, y, w, h);
        }
        // For example, 3 displays with one failing lookup give filled=2 and a 2-element result.
        if (filled < count) {
            MonitorInfo[] trimmed = new MonitorInfo[filled];
            System.arraycopy(out, 0, trimmed, 0, filled);
            out = trimmed;
        }
        // Cached so captureRegion() can map a rectangle to a native display id without asking the
        // dylib again.
        this.cachedMonitors = out;
        return out;
    }

    /** {@inheritDoc} — a dylib without the window exports shows up as an
     *  {@link UnsatisfiedLinkError} on the first probe call, which we catch
     *  once and cache. */
    @Override
    public boolean supportsWindowCapture() {
        if (!SCCaptureLib.available()) {
            return false;
        }
        // Probed once per instance; the result is cached whether the call succeeds or fails.
        if (windowExportsPresent == null) {
            try {
                SCCaptureLib.get().dorlalix_window_get_count();
                windowExportsPresent = Boolean.TRUE;
            } catch (UnsatisfiedLinkError e) {
                windowExportsPresent = Boolean.FALSE;
                DorlaLixClient.LOGGER.warn(
                        "[SCScreen] capture dylib predates window sharing — "
                                + "only displays can be shared");
            } catch (Throwable t) {
                windowExportsPresent = Boolean.FALSE;
                DorlaLixClient.LOGGER.warn(
                        "[SCScreen] window probe threw: {}", t.getMessage());
            }
        }
        // Auto-unboxed; never null at this point because both branches of the probe assign it.
        return windowExportsPresent;
    }

    @Override
    public WindowInfo[] enumerateWindows() {
        if (!supportsWindowCapture()) {
            return new WindowInfo[0];
        }
        SCCaptureLib lib = SCCaptureLib.get();
        int count;
        try {
            count = lib.dorlalix_window_get_count();
        } catch (Throwable t) {
            DorlaLixClient.LOGGER.warn(
                    "[SCScreen] window enumeration threw: {}", t.getMessage());
            return new WindowInfo[0];
        }
        if (count <= 0) {
            return new WindowInfo[0];
        }
        // The window id is 64-bit, so it needs 8 bytes, unlike the 4-byte int slots.
        Memory idP = new Memory(8);
        Memory wP = new Memory(4);
        Memory hP = new Memory(4);
        Memory flagsP = new Memory(4);
        byte[] titleBuf = new byte[TITLE_BUF_LEN];
        byte[] appBuf = new byte[APP_BUF_LEN];
        /* The dylib fills NUL-terminated byte buffers; they are decoded as
         * UTF-8 here. */
        List<WindowInfo> out = new ArrayList<>(count);
        for (int i = 0; i < count; i++) {
            // Clearing both buffers before each call keeps text left over from the previous window
            // out of this entry.
            Arrays.fill(titleBuf, (byte) 0);
            Arrays.fill(appBuf, (byte) 0);
            int rc = lib.dorlalix_window_get_info(i, idP, titleBuf,
                    titleBuf.length, appBuf, appBuf.length, wP, hP, flagsP);
            // A failed lookup skips only this index; the rest of the list is still collected.
            if (rc != 0) {
                continue;
            }
            WindowInfo info = new WindowInfo(
                    idP.getLong(0),
                    cstring(titleBuf),
                    cstring(appBuf),
                    wP.getInt(0),
                    hP.getInt(0),
                    flagsP.getInt(0));
            /* Skip entries that are not usable capture targets. */
            if (info.isShareable()) {
                out.add(info);
            }
        }
        // Can come back shorter than count, or empty, after skipped and unshareable entries.
        return out.toArray(new WindowInfo[0]);
    }

    @Override
    public byte[] captureWindow(WindowInfo window) {
        if (window == null || !supportsWindowCapture()) {
            return null;
        }
        // Restarts only on a settings change; a session with no changes keeps running across
        // frames.
        if (started && startedGeneration != settingsGeneration.get()) {
            DorlaLixClient.LOGGER.info(
                    "[SCScreen] capture settings changed — restarting capture");
            close();
        }
        // Changing to a different window, or coming from display capture where activeWindowId is
        // 0, tears down the current stream first.
        if (started && activeWindowId != window.id()) {
            close();
        }
        if (!started) {
            // Stops a refused window from being retried every frame. The memory is cleared by
            // close() or a later successful start.
            if (refusedWindowId == window.id()) {
                return null; // already refused this session — don't re-prompt
            }
            if (!startWindow(window)) {
                return null;
            }
        }
        return drainLatest(true);
    }

    /** Starts a window stream. A window the dylib refuses is remembered so
     *  it isn't retried on every frame. */
    private boolean startWindow(WindowInfo window) {
        // The generation is recorded before the options are applied, so a change made during
        // start-up forces one more restart.
        startedGeneration = settingsGeneration.get();
        applyMenuBarOption();
        int rc;
        try {
            rc = SCCaptureLib.get().dorlalix_screen_start_window(
                    window.id(), MAX_W, MAX_H, requestedFpsCap);
        } catch (Throwable t) {
            DorlaLixClient.LOGGER.warn(
                    "[SCScreen] start_window threw: {}", t.getMessage());
            return false;
        }
        if (rc != 0) {
            DorlaLixClient.LOGGER.warn(
                    "[SCScreen] start_window(\"{}\") returned {} — window unavailable",
                    window.title(), rc);
            // Remembered so captureWindow() returns null without calling the dylib again for the
            // same window.
            refusedWindowId = window.id();
            startFailure = CaptureFailureReason.fromRc(rc);
            return false;
        }
        startFailure = null;

        // Allocated only after the dylib accepts the start, so a failed start leaves no buffers
        // behind.
        allocateDrainBuffers();
        started = true;
        activeWindowId = window.id();
        activeDisplayId = -1;
        // A successful start clears any earlier refusal, letting a different window that was
        // refused be tried again.
        refusedWindowId = 0L;
        activeName = window.title();
        // Reset so getDiscoveredMonitor() returns null until the first frame of this stream has
        // been drained.
        lastWidth = 0;
        lastHeight = 0;
        DorlaLixClient.LOGGER.info(
                "[SCScreen] window capture started (\"{}\" / {}, max {}×{} @ {}fps cap)",
                window.title(), window.app(), MAX_W, MAX_H, requestedFpsCap);
        return true;
    }

    @Override
    public byte[] captureRegion(int x, int y, int width, int height) {
        if (!SCCaptureLib.available()) {
            return null;
        }
        if (cachedMonitors.length == 0) {
            enumerateMonitors();
        }
        // An unmatched rectangle falls back to display id 0 under the name "Primary Display".
        int idx = MonitorInfo.indexOfRect(cachedMonitors, x, y, width, height);
        int displayId = idx >= 0 ? cachedMonitors[idx].index() : 0;
        String name = idx >= 0 ? cachedMonitors[idx].name() : "Primary Display";
        /* Any settings change since this session started → tear down so the
         * restart below re-reads current menu-bar/cap values. */
        if (started && startedGeneration != settingsGeneration.get()) {
            DorlaLixClient.LOGGER.info(
                    "[SCScreen] capture settings changed — restarting capture");
            close();
        }
        /* Switching between window and display capture (or target display)
         * requires tearing down the active session first. */
        if (started && (activeWindowId != 0L || activeDisplayId != displayId)) {
            close();
        }
        if (!started) {
            if (!startDisplay(displayId, name, width, height)) {
                return null; /* almost always permission on first attempt */
            }
        }
        return drainLatest(false);
    }

    private boolean startDisplay(int displayId, String name, int width, int height) {
        // Non-positive sizes mean "use the maximum"; anything larger is clamped. For example,
        // width 3840 becomes 2560, and width 0 becomes 2560.
        int w = Math.min(width > 0 ? width : MAX_W, MAX_W);
        int h = Math.min(height > 0 ? height : MAX_H, MAX_H);
        startedGeneration = settingsGeneration.get();
        applyMenuBarOption();
        // Applied before every display start so the requested exclusion mode takes effect for the
        // new stream.
        applySelfExclusionOption();
        // Unlike start_window, this call is not wrapped in a try, and a failed display start is
        // not remembered, so it is retried on every frame.
        int rc = SCCaptureLib.get().dorlalix_screen_start(displayId, w, h, requestedFpsCap);
        if (rc != 0) {
            DorlaLixClient.LOGGER.warn(
                    "[SCScreen] start returned {} — likely Screen Recording permission denied",
                    rc);
            startFailure = CaptureFailureReason.fromRc(rc);
            return false;
        }
        startFailure = null;

        allocateDrainBuffers();
        started = true;
        activeDisplayId = displayId;
        activeWindowId = 0L;
        activeName = name;
        lastWidth = 0;
        lastHeight = 0;
        DorlaLixClient.LOGGER.info(
                "[SCScreen] capture started (display {}, max {}×{} @ {}fps cap, menuBar={}, hideOwnWindow={})",
                displayId, w, h, requestedFpsCap,
                DorlaLixClientConfig.isScreenShareMenuBar(),
                selfExclusionRequested);
        return true;
    }

    @Override
    public boolean supportsSelfExclusion() {
        if (!SCCaptureLib.available()) {
            return false;
        }
        if (excludeExportPresent == null) {
            try {
                // The probe pushes the current requested state, so a successful probe also applies
                // it.
                SCCaptureLib.get().dorlalix_screen_set_exclude_self(
                        selfExclusionRequested ? 1 : 0);
                excludeExportPresent = Boolean.TRUE;
            } catch (UnsatisfiedLinkError e) {
                excludeExportPresent = Boolean.FALSE;
                DorlaLixClient.LOGGER.warn(
                        "[SCScreen] capture dylib predates self-window exclusion — "
                                + "the game stays visible in screen shares");
            } catch (Throwable t) {
                excludeExportPresent = Boolean.FALSE;
                DorlaLixClient.LOGGER.warn(
                        "[SCScreen] exclusion probe threw: {}", t.getMessage());
            }
        }
        // Never null here, because the probe's success and failure branches both assign it.
        return excludeExportPresent;
    }

    @Override
    public void setSelfExclusion(boolean exclude) {
        // Stored before the support check, so the request survives even when the dylib cannot act
        // on it.
        selfExclusionRequested = exclude;
        if (!supportsSelfExclusion()) {
            return;
        }
        try {
            SCCaptureLib.get().dorlalix_screen_set_exclude_self(exclude ? 1 : 0);
            DorlaLixClient.LOGGER.info(
                    "[SCScreen] self-window exclusion {}", exclude ? "enabled" : "cleared");
            /* The next frame restarts the active stream with the new mode. */
            onCaptureSettingsChanged();
        } catch (Throwable t) {
            DorlaLixClient.LOGGER.warn(
                    "[SCScreen] set_exclude_self threw: {}", t.getMessage());
        }
    }

    /** Pushes the requested self-exclusion state to the dylib before a
     *  display stream starts. No-op when the dylib lacks the export. */
    private void applySelfExclusionOption() {
        if (!supportsSelfExclusion()) {
            return;
        }
        try {
            SCCaptureLib.get().dorlalix_screen_set_exclude_self(
                    selfExclusionRequested ? 1 : 0);
        } catch (Throwable t) {
            DorlaLixClient.LOGGER.warn(
                    "[SCScreen] set_exclude_self threw: {}", t.getMessage());
        }
    }

    /**
     * Missing export is caught per call and logged each time; other throwables propagate to the
     * start path.
     */
    private void applyMenuBarOption() {
        boolean menuBar = DorlaLixClientConfig.isScreenShareMenuBar();
        try {
            SCCaptureLib.get().dorlalix_screen_set_include_menu_bar(menuBar ? 1 : 0);
        } catch (UnsatisfiedLinkError e) {
            /* Old dylib without the option symbol: the menu-bar item simply
             * isn't available until the dylib is upgraded. */
            DorlaLixClient.LOGGER.warn(
                    "[SCScreen] capture dylib predates the menu-bar option — menu bar stays hidden");
        }
    }

    private void allocateDrainBuffers() {
        // Reuses buffers that already exist; close() nulls them, so each new session allocates
        // fresh ones.
        if (this.drainBuffer == null) {
            this.drainBuffer = new Memory(DRAIN_BUFFER_BYTES);
        }
        if (this.outWidthPtr == null) {
            this.outWidthPtr = new Memory(4);
        }
        if (this.outHeightPtr == null) {
            this.outHeightPtr = new Memory(4);
        }
    }

    /** Drains the freshest frame. In window mode, an empty drain also
     *  checks whether the stream ended (target window closed) and tears
     *  the session down so the next selection restarts clean. */
    private byte[] drainLatest(boolean windowMode) {
        // Returns the number of bytes written; zero or less means no frame is ready.
        int n = SCCaptureLib.get().dorlalix_screen_drain_frame(
                this.drainBuffer, DRAIN_BUFFER_BYTES, this.outWidthPtr, this.outHeightPtr);
        if (n <= 0) {
            // Only window mode checks for the end of the stream. An empty display drain just
            // returns null until the next tick.
            if (windowMode && !streamStillRunning()) {
                DorlaLixClient.LOGGER.info(
                        "[SCScreen] window stream ended (target closed)");
                close();
            }
            return null;
        }
        this.lastWidth = this.outWidthPtr.getInt(0);
        this.lastHeight = this.outHeightPtr.getInt(0);
        // Copies exactly n bytes, which for BGRA is width × height × 4 (1920×1080 gives
        // 8,294,400).
        return this.drainBuffer.getByteArray(0, n);
    }

    private boolean streamStillRunning() {
        try {
            return SCCaptureLib.get().dorlalix_screen_is_running() != 0;
        } catch (Throwable t) {
            // If the probe fails, the stream is assumed to be alive so a transient error doesn't
            // tear down the session.
            return true; /* probe unavailable: keep draining */
        }
    }

    @Override
    public void close() {
        // Safe to call repeatedly; calls after the first do nothing.
        if (!started) {
            return;
        }
        try {
            if (SCCaptureLib.available()) {
                SCCaptureLib.get().dorlalix_screen_stop();
            }
        } catch (Throwable t) {
            DorlaLixClient.LOGGER.warn("[SCScreen] stop threw: {}", t.getMessage());
        }
        this.started = false;
        this.activeDisplayId = -1;
        this.activeWindowId = 0L;
        // Clearing the refusal lets a window refused before this stop be offered again.
        this.refusedWindowId = 0L;
        this.lastWidth = 0;
        this.lastHeight = 0;
        // Releasing the references lets the native memory be freed; the next start allocates new
        // buffers.
        this.drainBuffer = null;
        this.outWidthPtr = null;
        this.outHeightPtr = null;
        DorlaLixClient.LOGGER.info("[SCScreen] capture stopped");
    }

    @Override
    public MonitorInfo getDiscoveredMonitor() {
        // Null until a frame has actually been drained, since the size comes from drained frames
        // and not from the request.
        if (this.lastWidth <= 0 || this.lastHeight <= 0) {
            return null;
        }
        /* Window targets report index -1. */
        int index = (this.activeWindowId != 0L) ? -1 : this.activeDisplayId;
        // The origin is always reported as 0,0; only the size is meaningful here.
        return new MonitorInfo(index, this.activeName, 0, 0, this.lastWidth, this.lastHeight);
    }

    @Override
    public int getPixelFormat() {
        return ScreenCapture.PIXEL_FORMAT_BGRA;
    }

    @Override
    public CaptureFailureReason startFailure() {
        return this.startFailure;
    }

    /** Stream restarts reported by the capture library. 0 when the library
     *  is unavailable or the call fails. */
    @Override
    public int getCaptureRestarts() {
        if (!SCCaptureLib.available()) {
            return 0;
        }
        try {
            // A dylib without this export throws and falls back to 0.
            return SCCaptureLib.get().dorlalix_screen_restart_count();
        } catch (Throwable t) {
            return 0;
        }
    }

    public int getLastFrameWidth() {
        return this.lastWidth;
    }

    public int getLastFrameHeight() {
        return this.lastHeight;
    }

    /** NUL-terminated out-buffer → String (UTF-8). */
    private static String cstring(byte[] buf) {
        int len = 0;
        // Stops at the first NUL, or at the end of the buffer if the dylib wrote none.
        while (len < buf.length && buf[len] != 0) {
            len++;
        }
        return new String(buf, 0, len, StandardCharsets.UTF_8);
    }
}
