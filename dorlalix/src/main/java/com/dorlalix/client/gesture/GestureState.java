package com.dorlalix.client.gesture;

import java.util.Iterator;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.atomic.AtomicLong;

/**
 * Per-player <b>interpolated</b> remote gesture pose.
 *
 * <p>{@link #put} records the latest pose <em>target</em>; {@link
 * #getInterpolated} eases the <em>current</em> pose toward it with an exponential
 * filter in real time, so the avatar moves continuously between sparse pose
 * packets instead of snapping.
 *
 * <p>{@link #blendWeight} and {@link #armWeight} fade the gesture pose out once
 * packets (or an arm's valid data) stop arriving.
 */
public final class GestureState {

    /** Full blend until the last pose packet is this old (fade starts). */
    private static final long STALE_MS = 500L;
    /** Fade-out duration after {@link #STALE_MS}. */
    private static final long FADE_MS = 400L;
    /** Evict a player entirely after this many ms of silence. */
    private static final long EVICT_MS = 5000L;
    /**
     * Exponential ease time-constant (seconds). Smaller = snappier; larger =
     * smoother.
     */
    private static final float EASE_TAU_SECS = 0.06f;

    /** An arm holds full weight this long after its last valid value before fading. */
    private static final long ARM_HOLD_MS = 150L;
    /** Arm fade-out duration after {@link #ARM_HOLD_MS}. */
    private static final long ARM_FADE_MS = 300L;

    private static final class Entry {
        /** Latest received pose (the source of truth). */
        final GesturePose target = new GesturePose();
        /** Eased render pose. */
        final GesturePose current = new GesturePose();
        volatile long lastUpdateMs;
        long lastEaseMs;
        boolean primed;
        /** Last time each arm produced a valid value (per-limb hold anchor). */
        volatile long rightGoodMs;
        volatile long leftGoodMs;
    }

    private static final Map<UUID, Entry> ENTRIES = new ConcurrentHashMap<>();
    /** Count of received remote poses, e.g. for a debug display. */
    private static final AtomicLong REMOTE_RECEIVED = new AtomicLong();

    public static long remoteReceived() {
        return REMOTE_RECEIVED.get();
    }

    public static void countRemoteReceived() {
        REMOTE_RECEIVED.incrementAndGet();
    }

    public static int trackedCount() {
        return ENTRIES.size();
    }

    private GestureState() {
    }

    /**
     * Record the latest pose for {@code uuid}. The new target is copied so the
     * caller's decoded object can be reused.
     */
    public static void put(UUID uuid, GesturePose pose) {
        // An entry is created on a player's first packet and lives until remove, clear or
        // eviction.
        Entry e = ENTRIES.computeIfAbsent(uuid, k -> new Entry());
        long now = System.currentTimeMillis();
        // When an arm isn't valid in this pose, carry the previous target's raise
        // forward; each arm's own last-good time lets it fade out via armWeight.
        float heldRight = e.target.rightArmRaise;
        float heldLeft  = e.target.leftArmRaise;
        e.target.copyFrom(pose);
        if      (pose.has(GesturePose.FLAG_RIGHT_ARM)) e.rightGoodMs = now;
        else                  e.target.rightArmRaise = heldRight;
        if      (pose.has(GesturePose.FLAG_LEFT_ARM)) e.leftGoodMs  = now;
        else                  e.target.leftArmRaise  = heldLeft;
        e.lastUpdateMs = now;
        // Only the first put snaps. Later puts move only the target, and getInterpolated eases
        // toward it.
        if (!e.primed) {
            // snap the first pose so a gesture doesn't ease in from zero
            e.current.copyFrom(pose);
            e.primed = true;
            e.lastEaseMs = now;
        }
    }

    /**
     * Per-limb blend weight 0..1 for one arm of {@code uuid}'s avatar: 1 inside
     * the hold window, ramps to 0 over the fade, 0 afterwards (or if never tracked).
     */
    public static float armWeight(UUID uuid, boolean rightSide) {
        Entry e = ENTRIES.get(uuid);
        if (e == null) return 0f;
        long good = rightSide ? e.rightGoodMs : e.leftGoodMs;
        // A value of 0 means the arm has never been valid for this entry.
        if (good == 0L) return 0f;
        long age = System.currentTimeMillis() - good;
        if (age <= ARM_HOLD_MS) return 1f;
        if (age >= ARM_HOLD_MS + ARM_FADE_MS) return 0f;
        // Example: an age of 300 ms gives 1 − 150/300 = 0.5.
        return 1f - (age - ARM_HOLD_MS) / (float) ARM_FADE_MS;
    }

    public static void remove(UUID uuid) {
        ENTRIES.remove(uuid);
    }

    public static void clear() {
        ENTRIES.clear();
    }

    /**
     * Advance the eased pose for {@code uuid} toward its latest target using
     * real elapsed time, then return the eased pose. Returns {@code null} once
     * the player has gone silent for {@link #EVICT_MS} (and evicts the entry).
     *
     * <p>Time-based easing keeps motion smooth even if this is invoked a
     * variable number of times per second.
     */
    public static GesturePose getInterpolated(UUID uuid) {
        Entry e = ENTRIES.get(uuid);
        if (e == null) return null;
        long now = System.currentTimeMillis();
        // Eviction also happens here, so callers must handle null for a player that was present a
        // moment ago.
        if (now - e.lastUpdateMs > EVICT_MS) {
            ENTRIES.remove(uuid);
            return null;
        }
        // The max() stops a backward clock step from making dt negative. A negative dt would give
        // k < 0 and push the pose away from the target.
        float dt = Math.max(0f, (now - e.lastEaseMs) / 1000f);
        e.lastEaseMs = now;
        // frame-rate-independent exponential approach toward the target
        float k = 1f - (float) Math.exp(-dt / EASE_TAU_SECS);
        GesturePose c = e.current, t = e.target;
        // Flags are copied, not eased, so a limb's flag flips on the next call while its angles
        // still ease.
        c.flags = t.flags;
        c.rightArmRaise   += (t.rightArmRaise   - c.rightArmRaise)   * k;
        c.rightArmForward += (t.rightArmForward - c.rightArmForward) * k;
        c.leftArmRaise    += (t.leftArmRaise    - c.leftArmRaise)    * k;
        c.leftArmForward  += (t.leftArmForward  - c.leftArmForward)  * k;
        c.headYaw         += (t.headYaw         - c.headYaw)         * k;
        c.headPitch       += (t.headPitch       - c.headPitch)       * k;
        return c;
    }

    /**
     * Blend weight 0..1 for {@code uuid}'s gesture blending as a whole: 1 while
     * pose packets are fresh, then a fade to 0 once they stop.
     */
    public static float blendWeight(UUID uuid) {
        Entry e = ENTRIES.get(uuid);
        if (e == null) return 0f;
        long age = System.currentTimeMillis() - e.lastUpdateMs;
        if (age <= STALE_MS) return 1f;
        if (age >= STALE_MS + FADE_MS) return 0f;
        // Example: an age of 700 ms gives 1 − 200/400 = 0.5. From 900 ms on the weight is 0.
        return 1f - (age - STALE_MS) / (float) FADE_MS;
    }

    /** Drop entries silent past {@link #EVICT_MS}. */
    public static void evictStale() {
        long now = System.currentTimeMillis();
        Iterator<Map.Entry<UUID, Entry>> it = ENTRIES.entrySet().iterator();
        while (it.hasNext()) {
            // ConcurrentHashMap's iterator supports remove and doesn't throw
            // ConcurrentModificationException while other threads put.
            if (now - it.next().getValue().lastUpdateMs > EVICT_MS) {
                it.remove();
            }
        }
    }
}
