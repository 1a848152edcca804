package com.dorlalix.client.capture;

/**
 * Source-agnostic screen capture: a display region via
 * {@link #captureRegion}, or a single shareable window via
 * {@link #captureWindow}.
 */
public interface ScreenCapture {

    /** Sampled bytes are BGR with no alpha (3 bytes/pixel). */
    int PIXEL_FORMAT_BGR = 0;
    /** Sampled bytes are BGRA with alpha (4 bytes/pixel). */
    int PIXEL_FORMAT_BGRA = 1;

    /**
     * Enumeration of the available displays. Implementations may cache;
     * callers should not assume freshness and should call {@link #close}
     * when done.
     */
    MonitorInfo[] enumerateMonitors();

    /**
     * Capture a region of the captured source into a byte buffer laid out
     * as {@link #getPixelFormat()} describes. May return null if no frame is
     * available yet — caller should keep its previous frame and try again
     * next tick.
     */
    byte[] captureRegion(int x, int y, int width, int height);

    /** Convenience: capture a discovered monitor's full bounds. */
    default byte[] captureMonitor(MonitorInfo monitor) {
        // Delegates to captureRegion, so the monitor's rectangle is what picks the display.
        return captureRegion(monitor.x(), monitor.y(), monitor.width(), monitor.height());
    }

    /** True when this engine can share individual windows. */
    default boolean supportsWindowCapture() {
        // Engines without window support report false, and the window list and captureWindow then
        // return empty results.
        return false;
    }

    /** Snapshot of the capture-eligible windows. */
    default WindowInfo[] enumerateWindows() {
        return new WindowInfo[0];
    }

    /**
     * Capture a single window. Same null-on-no-frame contract as
     * {@link #captureRegion}. Switches the active source to this window —
     * the next display capture switches back.
     */
    default byte[] captureWindow(WindowInfo window) {
        // The default has no window support, so callers always get "no frame".
        return null;
    }

    /** True when display captures can exclude the game's own window. */
    default boolean supportsSelfExclusion() {
        return false;
    }

    /** Toggles hiding the game's own window in subsequent display
     *  captures. No-op by default. */
    default void setSelfExclusion(boolean exclude) {
        /* no-op default */
    }

    /** Pixel layout of the buffers {@link #captureRegion}/{@link #captureWindow}
     *  return. Defaults to BGR. */
    default int getPixelFormat() {
        // Callers must check this value before reading buffers, because bytes per pixel differ: 3
        // for BGR, 4 for BGRA.
        return PIXEL_FORMAT_BGR;
    }

    /**
     * Optional report of the resolution this source actually produces.
     * Null when unknown.
     */
    default MonitorInfo getDiscoveredMonitor() {
        // Reports the size of the frames actually delivered, which may differ from the size
        // requested.
        return null;
    }

    /**
     * Number of capture-engine restarts reported by the underlying capture
     * library. 0 by default.
     */
    default int getCaptureRestarts() {
        return 0;
    }

    /**
     * True when the capture source has permanently ended (e.g. the
     * configured window was closed), as opposed to transient per-frame
     * misses. False by default.
     */
    default boolean sourceEnded() {
        // Separate from a null frame, which only means no frame is ready this tick.
        return false;
    }

    /** Why the most recent capture start failed. Null until a start has
     *  failed. */
    default CaptureFailureReason startFailure() {
        // Engines that never start a native stream always return null.
        return null;
    }

    /**
     * Frees any OS-side handles, threads, or native resources. Safe to
     * call multiple times.
     */
    default void close() {
        /* no-op default */
    }
}
