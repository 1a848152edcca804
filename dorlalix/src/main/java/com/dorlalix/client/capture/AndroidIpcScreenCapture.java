package com.dorlalix.client.capture;

/**
 * {@link ScreenCapture} backed by the Android host-app bridge. The bridge exposes one monitor sized
 * to the latest received frame.
 */
public final class AndroidIpcScreenCapture implements ScreenCapture {

    private static final int TARGET_FPS = 30;

    private volatile boolean started;

    @Override public MonitorInfo[] enumerateMonitors() {
        // Always exactly one monitor; its size comes from the last frame received.
        return new MonitorInfo[]{ currentMonitor() };
    }

    @Override public byte[] captureRegion(int x, int y, int width, int height) {
        AndroidCaptureBridge b = AndroidCaptureBridge.get();
        if (!started) {
            // Capture starts on the first frame request; the region offset is not used.
            b.start(AndroidCaptureBridge.SOURCE_SCREEN, width, height, TARGET_FPS);
            started = true;
        }
        // Can be null before the first frame arrives, and again after a disconnect.
        return b.frame(AndroidCaptureBridge.SOURCE_SCREEN);
    }

    @Override public int getPixelFormat() { return AndroidCaptureBridge.FORMAT_BGRA; }

    @Override public MonitorInfo getDiscoveredMonitor() {
        AndroidCaptureBridge b = AndroidCaptureBridge.get();
        int w = b.width(AndroidCaptureBridge.SOURCE_SCREEN);
        int h = b.height(AndroidCaptureBridge.SOURCE_SCREEN);
        // Null until a screen frame with positive dimensions has arrived, unlike currentMonitor's
        // 1920x1080 default.
        return (w > 0 && h > 0) ? new MonitorInfo(0, "Android Screen", 0, 0, w, h) : null;
    }

    @Override public void close() {
        AndroidCaptureBridge.get().stop(AndroidCaptureBridge.SOURCE_SCREEN);
        started = false;
    }

    /** A single Android display, sized to the most recent frame (or a 1080p nominal until one arrives). */
    private MonitorInfo currentMonitor() {
        AndroidCaptureBridge b = AndroidCaptureBridge.get();
        int w = b.width(AndroidCaptureBridge.SOURCE_SCREEN);
        int h = b.height(AndroidCaptureBridge.SOURCE_SCREEN);
        // Until any frame arrives, a 1920x1080 size stands in so callers get positive dimensions.
        if (w <= 0 || h <= 0) { w = 1920; h = 1080; }
        return new MonitorInfo(0, "Android Screen", 0, 0, w, h);
    }
}
