package com.dorlalix.client.capture;

/**
 * Throttle for periodically checking whether a captured window still
 * exists, plus the check itself ({@link #isGone}).
 */
public final class WindowPresenceCheck {

    /** One probe per second. */
    public static final long DEFAULT_INTERVAL_NANOS = 1_000_000_000L;

    private final long intervalNanos;
    private boolean armed;
    private long lastCheckNanos;

    public WindowPresenceCheck() {
        this(DEFAULT_INTERVAL_NANOS);
    }

    public WindowPresenceCheck(long intervalNanos) {
        // Zero or negative would make every call due, so it is rejected.
        if (intervalNanos <= 0) {
            throw new IllegalArgumentException("intervalNanos must be > 0");
        }
        this.intervalNanos = intervalNanos;
    }

    /**
     * True once per {@code intervalNanos} while armed. The first call after
     * {@link #reset} primes the clock and returns false — we never probe on
     * the same tick a target was selected.
     */
    public boolean due(long nowNanos) {
        if (!armed) {
            armed = true;
            lastCheckNanos = nowNanos;
            return false;
        }
        // The subtraction of nanoTime values stays correct across wraparound, as long as the two
        // calls are less than about 292 years apart.
        if (nowNanos - lastCheckNanos < intervalNanos) {
            return false;
        }
        lastCheckNanos = nowNanos;
        return true;
    }

    /** Disarm: a new window target starts a fresh interval. */
    public void reset() {
        armed = false;
    }

    /**
     * True when {@code id} belongs to none of {@code windows}, i.e. the
     * window is closed. An empty or null list never counts as gone.
     */
    public static boolean isGone(WindowInfo[] windows, long id) {
        // An empty list counts as "not gone", so a failed enumeration is not read as the window
        // having closed.
        if (windows == null || windows.length == 0) {
            return false;
        }
        for (WindowInfo w : windows) {
            // Only the id is compared; a changed title or size is still the same window.
            if (w != null && w.id() == id) {
                return false;
            }
        }
        return true;
    }
}
