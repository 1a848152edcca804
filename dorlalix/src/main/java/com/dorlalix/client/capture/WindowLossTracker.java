package com.dorlalix.client.capture;

/**
 * Consecutive-miss counter for window sources. After
 * {@code DEFAULT_THRESHOLD} missed frames (~3 s at 30 fps) the trip fires
 * once so the owner can swap to its no-signal fallback. Any delivered frame
 * resets the counter, arming the next loss.
 */
public final class WindowLossTracker {

    /**
     * 90 ticks is about 3 s at 30 fps.
     */
    public static final int DEFAULT_THRESHOLD = 90;

    private final int threshold;
    private int misses;
    private boolean tripped;

    public WindowLossTracker() {
        this(DEFAULT_THRESHOLD);
    }

    public WindowLossTracker(int threshold) {
        // A threshold of zero or less would trip at once or never make sense, so it is rejected.
        if (threshold <= 0) {
            throw new IllegalArgumentException("threshold must be > 0");
        }
        this.threshold = threshold;
    }

    /**
     * Records one pipe tick. Returns true exactly once per loss — on the
     * tick where the consecutive-miss streak reaches the threshold.
     */
    public boolean onFrame(boolean gotFrame) {
        if (gotFrame) {
            misses = 0;
            tripped = false;
            return false;
        }
        // After tripping, further misses are ignored and don't count, so the trip fires only once
        // per loss.
        if (tripped) {
            return false;
        }
        misses++;
        // With the default, the 90th consecutive miss returns true, and the 91st onward return
        // false.
        if (misses >= threshold) {
            tripped = true;
            return true;
        }
        return false;
    }

    /** Current consecutive-miss count (0 after a delivered frame). */
    public int misses() {
        return misses;
    }

    /** Re-arm: a new source (or a recovered window) starts a fresh streak. */
    public void reset() {
        misses = 0;
        tripped = false;
    }
}
