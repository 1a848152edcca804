package com.dorlalix.client.ui.kit.core;

import com.dorlalix.client.ui.kit.theme.Theme;

/** Shared motion clock. All kit animation derives from one monotonic time base so easing curves
 *  agree across components. */
public final class KitClock {

    private KitClock() {
    }

    /** Monotonic milliseconds since an arbitrary origin. */
    public static long nowMs() {
        // Dividing nanoTime keeps the base monotonic, so wall-clock jumps never rewind an
        // animation.
        return System.nanoTime() / 1_000_000L;
    }

    /**
     * Eased progress from startMs to startMs + durationMs, clamped to [0,1].
     * Returns 1.0 immediately when reduced motion is on or duration <= 0.
     */
    public static float progress(long startMs, int durationMs) {
        if (Theme.reduceMotion() || durationMs <= 0) {
            return 1.0f;
        }
        // Example: 150 ms into a 300 ms run gives p = 0.5, eased to 1 - 0.25 = 0.75, so motion
        // starts fast and settles.
        float p = (float) (nowMs() - startMs) / durationMs;
        if (p >= 1.0f) {
            return 1.0f;
        }
        if (p <= 0.0f) {
            return 0.0f;
        }
        return 1.0f - (1.0f - p) * (1.0f - p); // easeOutQuad
    }
}
