package com.dorlalix.client.capture;

/**
 * Picks the dimensions for a frame drained from a native capture library when the
 * library's reported width/height may not match the buffer length.
 *
 * <p>The rule:</p>
 * <ol>
 *   <li><b>Primary</b>: if the frame's dims fit the buffer at the requested
 *       bytes-per-pixel, use them.</li>
 *   <li><b>Fallback</b>: if the primary fails but discovered dims fit, use them.</li>
 *   <li>If neither fits, <b>skip the frame</b> — callers receive {@code null}.</li>
 * </ol>
 */
public final class FrameGeometry {

    private FrameGeometry() {}

    /**
     * Resolve the effective {@code {width, height}} for a BGR (3 bytes / pixel) frame.
     *
     * @param bytes        frame byte count
     * @param assumedW     driver-reported width (0 if unknown)
     * @param assumedH     driver-reported height (0 if unknown)
     * @param discovered   discovered device dims (nullable) — the fallback when the
     *                     reported dims don't fit
     * @return [w, h] if a valid geometry was found, or {@code null} if no
     *         (w, h) pair fits the buffer — callers should skip the frame.
     */
    public static int[] resolveBgr(int bytes, int assumedW, int assumedH,
                                   MonitorInfo discovered) {
        // An empty or negative length never has a geometry, so the frame is skipped.
        if (bytes <= 0) return null;

        // Primary: driver's own claimed dims match the buffer.
        if (fits(bytes, assumedW, assumedH, 3)) {
            return new int[]{assumedW, assumedH};
        }

        // Cross-check against the dims discovered at enumerate time.
        if (discovered != null && fits(bytes, discovered.width(), discovered.height(), 3)) {
            return new int[]{discovered.width(), discovered.height()};
        }

        // No valid geometry; the caller should skip this frame.
        return null;
    }

    /**
     * @return true if a frame buffer of {@code bytes} bytes holds at least
     *         {@code w * h} pixels at 4 bytes/pixel (BGRA).
     */
    public static boolean fitsBgra(int bytes, int w, int h) {
        if (w <= 0 || h <= 0) return false;
        // Uses at-least rather than exact, so buffers with trailing padding still pass.
        return (long) bytes >= (long) w * h * 4L;
    }

    // ── dim helpers ─────────────────────────────────────────────────────────

    private static boolean fits(int bytes, int w, int h, int bytesPerPixel) {
        if (w <= 0 || h <= 0) return false;
        // Widened to long so large dimensions cannot overflow an int before comparing.
        return (long) w * h * bytesPerPixel == bytes;
    }
}
