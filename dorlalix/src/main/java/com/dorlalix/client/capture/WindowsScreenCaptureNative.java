package com.dorlalix.client.capture;

import com.dorlalix.client.DorlaLixClient;
import com.sun.jna.Memory;
import com.sun.jna.ptr.IntByReference;
import com.sun.jna.ptr.LongByReference;

import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

/**
 * {@link ScreenCapture} on the Windows capture library ({@link WindowsNativeLib}): displays,
 * single windows and hiding the game's own window. Frames arrive as <b>BGRA</b> and are passed on
 * as they are. One stream at a time: switching between a display and a window, or between
 * targets, stops the running stream first. Modelled on {@link SCScreenCapture}.
 *
 * <p>The library reports no desktop position for a display, so the monitors are laid out left to
 * right in enumeration order; the positions only need to tell the displays apart for
 * {@link MonitorInfo#indexOfRect}.
 */
public class WindowsScreenCaptureNative implements ScreenCapture {

    private static final int MAX_W = 2560;
    private static final int MAX_H = 1440;
    private static final int DRAIN_BUFFER_BYTES = MAX_W * MAX_H * 4;
    private static final int NAME_BUF_LEN = 256;
    private static final int TITLE_BUF_LEN = 512;
    private static final int APP_BUF_LEN = 256;
    private static final int FPS = 30;

    private Memory drainBuffer;
    private final IntByReference outW = new IntByReference();
    private final IntByReference outH = new IntByReference();

    private volatile boolean started;
    private volatile int lastWidth;
    private volatile int lastHeight;
    private volatile CaptureFailureReason startFailure;
    private volatile boolean ended;

    private MonitorInfo[] cachedMonitors = new MonitorInfo[0];
    private int activeDisplayId = -1;
    private long activeWindowId;
    /** A window the library refused this session, not retried every frame. */
    private long refusedWindowId;
    private String activeName = "Primary Display";
    private volatile boolean selfExclusionRequested;

    @Override
    public MonitorInfo[] enumerateMonitors() {
        if (!WindowsNativeLib.available()) return new MonitorInfo[0];
        WindowsNativeLib lib = WindowsNativeLib.get();
        int count = lib.dorlalix_screen_get_display_count();
        if (count <= 0) return new MonitorInfo[0];
        IntByReference id = new IntByReference();
        IntByReference w = new IntByReference();
        IntByReference h = new IntByReference();
        IntByReference flags = new IntByReference();
        byte[] name = new byte[NAME_BUF_LEN];
        List<MonitorInfo> out = new ArrayList<>(count);
        int nextX = 0;
        for (int i = 0; i < count; i++) {
            Arrays.fill(name, (byte) 0);
            if (lib.dorlalix_screen_get_display_info(i, id, w, h, flags, name, name.length) != 0) continue;
            String label = cstring(name);
            if (label.isEmpty()) label = "Display " + (i + 1);
            // The index carries the native display id, as on macOS.
            out.add(new MonitorInfo(id.getValue(), label, nextX, 0, w.getValue(), h.getValue()));
            nextX += Math.max(0, w.getValue());
        }
        cachedMonitors = out.toArray(new MonitorInfo[0]);
        return cachedMonitors;
    }

    @Override
    public boolean supportsWindowCapture() {
        return WindowsNativeLib.available();
    }

    @Override
    public WindowInfo[] enumerateWindows() {
        if (!WindowsNativeLib.available()) return new WindowInfo[0];
        WindowsNativeLib lib = WindowsNativeLib.get();
        int count = lib.dorlalix_window_get_count();
        if (count <= 0) return new WindowInfo[0];
        LongByReference id = new LongByReference();
        IntByReference w = new IntByReference();
        IntByReference h = new IntByReference();
        IntByReference flags = new IntByReference();
        byte[] title = new byte[TITLE_BUF_LEN];
        byte[] app = new byte[APP_BUF_LEN];
        List<WindowInfo> out = new ArrayList<>(count);
        for (int i = 0; i < count; i++) {
            Arrays.fill(title, (byte) 0);
            Arrays.fill(app, (byte) 0);
            if (lib.dorlalix_window_get_info(i, id, title, title.length, app, app.length, w, h, flags) != 0) continue;
            WindowInfo info = new WindowInfo(id.getValue(), cstring(title), cstring(app),
                    w.getValue(), h.getValue(), flags.getValue());
            if (info.isShareable()) out.add(info);
        }
        return out.toArray(new WindowInfo[0]);
    }

    @Override
    public byte[] captureWindow(WindowInfo window) {
        if (window == null || !WindowsNativeLib.available()) return null;
        if (started && activeWindowId != window.id()) close();
        if (!started) {
            if (refusedWindowId == window.id()) return null;
            int rc = WindowsNativeLib.get().dorlalix_screen_start_window(window.id(), MAX_W, MAX_H, FPS);
            if (rc != 0) {
                DorlaLixClient.LOGGER.warn("[WindowsScreen] start_window(\"{}\") returned {}", window.title(), rc);
                refusedWindowId = window.id();
                startFailure = CaptureFailureReason.fromRc(rc);
                return null;
            }
            onStarted(-1, window.id(), window.title());
        }
        return drainLatest(true);
    }

    @Override
    public byte[] captureRegion(int x, int y, int width, int height) {
        if (!WindowsNativeLib.available()) return null;
        if (cachedMonitors.length == 0) enumerateMonitors();
        int idx = MonitorInfo.indexOfRect(cachedMonitors, x, y, width, height);
        int displayId = idx >= 0 ? cachedMonitors[idx].index() : 0;
        String name = idx >= 0 ? cachedMonitors[idx].name() : "Primary Display";
        if (started && (activeWindowId != 0L || activeDisplayId != displayId)) close();
        if (!started) {
            int w = Math.min(width > 0 ? width : MAX_W, MAX_W);
            int h = Math.min(height > 0 ? height : MAX_H, MAX_H);
            applySelfExclusion();
            int rc = WindowsNativeLib.get().dorlalix_screen_start(displayId, w, h, FPS);
            if (rc != 0) {
                DorlaLixClient.LOGGER.warn("[WindowsScreen] screen_start({}) returned {}", displayId, rc);
                startFailure = CaptureFailureReason.fromRc(rc);
                return null;
            }
            onStarted(displayId, 0L, name);
        }
        return drainLatest(false);
    }

    private void onStarted(int displayId, long windowId, String name) {
        startFailure = null;
        ended = false;
        if (drainBuffer == null) drainBuffer = new Memory(DRAIN_BUFFER_BYTES);
        started = true;
        activeDisplayId = displayId;
        activeWindowId = windowId;
        refusedWindowId = 0L;
        activeName = name;
        lastWidth = 0;
        lastHeight = 0;
        DorlaLixClient.LOGGER.info("[WindowsScreen] capture started ({})", name);
    }

    private byte[] drainLatest(boolean windowMode) {
        int n = WindowsNativeLib.get().dorlalix_screen_drain_frame(drainBuffer, DRAIN_BUFFER_BYTES, outW, outH);
        if (n <= 0) {
            // A window stream stops on its own when the window closes; a display stream does not.
            if (windowMode && WindowsNativeLib.get().dorlalix_screen_is_running() == 0) {
                DorlaLixClient.LOGGER.info("[WindowsScreen] window stream ended (target closed)");
                close();
                ended = true;
            }
            return null;
        }
        lastWidth = outW.getValue();
        lastHeight = outH.getValue();
        return drainBuffer.getByteArray(0, n);
    }

    @Override
    public boolean supportsSelfExclusion() {
        return WindowsNativeLib.available();
    }

    @Override
    public void setSelfExclusion(boolean exclude) {
        selfExclusionRequested = exclude;
        if (!WindowsNativeLib.available()) return;
        applySelfExclusion();
        // A running display stream is restarted so the new mode takes effect on its next frame.
        if (started && activeWindowId == 0L) close();
    }

    private void applySelfExclusion() {
        try {
            WindowsNativeLib.get().dorlalix_screen_set_exclude_self(selfExclusionRequested ? 1 : 0);
        } catch (Throwable t) {
            DorlaLixClient.LOGGER.warn("[WindowsScreen] set_exclude_self threw: {}", t.getMessage());
        }
    }

    @Override
    public int getPixelFormat() {
        return PIXEL_FORMAT_BGRA;
    }

    @Override
    public MonitorInfo getDiscoveredMonitor() {
        if (lastWidth <= 0 || lastHeight <= 0) return null;
        int index = activeWindowId != 0L ? -1 : activeDisplayId;
        return new MonitorInfo(index, activeName, 0, 0, lastWidth, lastHeight);
    }

    @Override
    public boolean sourceEnded() {
        return ended;
    }

    @Override
    public CaptureFailureReason startFailure() {
        return startFailure;
    }

    @Override
    public void close() {
        if (!started) return;
        try {
            WindowsNativeLib.get().dorlalix_screen_stop();
        } catch (Throwable t) {
            DorlaLixClient.LOGGER.warn("[WindowsScreen] stop threw: {}", t.getMessage());
        }
        started = false;
        ended = false;
        activeDisplayId = -1;
        activeWindowId = 0L;
        refusedWindowId = 0L;
        lastWidth = 0;
        lastHeight = 0;
        drainBuffer = null;
        DorlaLixClient.LOGGER.info("[WindowsScreen] capture stopped");
    }

    private static String cstring(byte[] buf) {
        int len = 0;
        while (len < buf.length && buf[len] != 0) len++;
        return new String(buf, 0, len, StandardCharsets.UTF_8);
    }
}
