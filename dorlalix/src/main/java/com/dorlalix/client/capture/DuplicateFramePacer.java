package com.dorlalix.client.capture;

/**
 * Pure duplicate-frame pacing policy for webcam and desktop stream worker threads.
 *
 * <p>The pacer is deliberately independent from capture APIs and threads. Workers provide the
 * current frame hash and monotonic timestamp; callers read pixels only when {@link #shouldPush}
 * returns {@code true}.
 *
 * <p>At a 30 fps source, duplicate pushes are forced every 30 duplicate ticks, approximately
 * once per second. After {@link #restartWarmup} a six-second warmup (by default) pushes every
 * frame, duplicates included.
 */
public final class DuplicateFramePacer {
    public static final int FORCE_PUSH_EVERY = 30;
    public static final long DEFAULT_WARMUP_NANOS = 6_000_000_000L;

    private final int forcePushEvery;
    private final long warmupNanos;

    private boolean hasPrevious;
    private long previousHash;
    private int duplicates;
    private boolean warmupArmed;
    private long warmupUntilNanos;

    public DuplicateFramePacer() {
        this(FORCE_PUSH_EVERY, DEFAULT_WARMUP_NANOS);
    }

    public DuplicateFramePacer(int forcePushEvery, long warmupNanos) {
        if (forcePushEvery <= 0) {
            throw new IllegalArgumentException("forcePushEvery must be > 0");
        }
        if (warmupNanos < 0) {
            throw new IllegalArgumentException("warmupNanos must be >= 0");
        }
        this.forcePushEvery = forcePushEvery;
        this.warmupNanos = warmupNanos;
    }

    /**
     * Record the current frame hash and return whether the caller should convert and publish it.
     *
     * @param hash      hash of the current source frame
     * @param nowNanos monotonic timestamp such as {@link System#nanoTime()}
     */
    public boolean shouldPush(long hash, long nowNanos) {
        // The first frame after construction or reset always pushes, whatever its hash.
        if (!hasPrevious || hash != previousHash) {
            hasPrevious = true;
            previousHash = hash;
            duplicates = 0;
            return true;
        }

        // During warmup every duplicate is pushed.
        if (inWarmup(nowNanos)) {
            duplicates = 0;
            return true;
        }

        duplicates++;
        // With forcePushEvery 30, the 30th consecutive duplicate pushes, then counting starts
        // over.
        if (duplicates < forcePushEvery) {
            return false;
        }
        duplicates = 0;
        return true;
    }

    /** Re-arm the startup warmup for a newly enabled webcam or desktop source. */
    public void restartWarmup(long nowNanos) {
        warmupArmed = true;
        // Re-arming replaces any earlier deadline; the warmup always runs warmupNanos from
        // nowNanos.
        warmupUntilNanos = nowNanos + warmupNanos;
    }

    public boolean inWarmup(long nowNanos) {
        // Compared by subtraction so it stays correct if nanoTime wraps around.
        return warmupArmed && nowNanos - warmupUntilNanos < 0;
    }

    /** Clear all state ahead of a replacement source. The next frame will always push. */
    public void reset() {
        hasPrevious = false;
        previousHash = 0;
        duplicates = 0;
        // warmupUntilNanos is left as is; inWarmup ignores it while unarmed.
        warmupArmed = false;
    }
}
