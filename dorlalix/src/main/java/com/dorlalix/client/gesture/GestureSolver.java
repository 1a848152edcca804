package com.dorlalix.client.gesture;

import com.dorlalix.client.config.DorlaLixClientConfig;

/**
 * Turns raw pose landmarks into rotation angles (in degrees) for the avatar:
 *
 * <pre>
 *   upper-arm raise  → arm-swing in the coronal plane (downward = 0)
 *   upper-arm fwd    → arm-swing in the sagittal plane, +forward / −back
 *   head yaw/pitch   → head rotation
 * </pre>
 *
 * <p>The horizontal sense can be mirrored (webcam-style) via {@link #setMirrored}.
 */
public final class GestureSolver {

    // Visibility gate. Hysteresis: needs MIN to START tracking a limb, but once
    // tracked keeps it until confidence drops below KEEP, so a landmark
    // flickering around the threshold can't toggle the limb on/off each frame.
    private static final float MIN_VISIBILITY = 0.45F;
    private static final float KEEP_VISIBILITY = 0.28F;
    private static final float TORSO_VISIBILITY = 0.5F;

    /** Grace window (ms) after a limb's landmarks go invisible, during which the
     * last pose is held instead of dropping the arm on the first dropout. */
    private static final long ARM_HOLD_MS = 400L;

    /**
     * Crossfade duration (secs) when the arm switches between the wrist chain
     * and the elbow-fallback chain, so the two chains' differing raise values
     * blend instead of snapping the arm.
     */
    private static final float SOURCE_FADE_SECS = 0.25F;

    /** Below this shoulder→hand extent (relative to shoulder span) the raise
     * angle is unreliable, so the arm is treated as untracked. */
    private static final float MIN_ARM_EXTENT = 0.25F;

    /**
     * How long (ms) after the wrist was last trackable its raise still serves as
     * the baseline the elbow fallback must agree with. Past this, the elbow is
     * accepted without comparison.
     */
    private static final long ELBOW_TAKEOVER_MS = 2000L;

    /**
     * The elbow fallback is only accepted when its raise is within this many
     * degrees of the arm's last raise while a recent wrist baseline exists, so
     * a noise-jumped elbow landmark can't whip the arm around.
     */
    private static final float ELBOW_AGREE_DEG = 70.0F;

    /** Forward/backward tilt clamp so lean can't fling the arm. */
    private static final float MAX_FORWARD_DEG = 45.0F;

    // 1€ filter tuning: minCutoff sets smoothing at rest (higher = more
    // responsive), beta sets how much the filter opens up with speed.
    private static final float ARM_MIN_CUTOFF = 0.6F, ARM_BETA = 0.020F, HEAD_MIN_CUTOFF = 1.0F, HEAD_BETA = 0.030F, D_CUTOFF = 1.0F;

    private static final class ArmState {
        final OneEuroFilter raise = new OneEuroFilter(ARM_MIN_CUTOFF, ARM_BETA, D_CUTOFF);
        final OneEuroFilter forward = new OneEuroFilter(ARM_MIN_CUTOFF, ARM_BETA, D_CUTOFF);
        boolean tracked;
        long lastGoodMs;
        /** Last emitted raise/forward — held during a brief dropout. */
        float lastRaiseDeg;
        float lastForwardDeg;
        /** Last time the WRIST (not elbow) drove the arm — the elbow-agreement baseline. */
        long lastWristMs;
        /** Whether the current chain is the wrist chain (true) or the elbow fallback (false). */
        boolean usingWrist = true;
        /** 0→1 crossfade blend between old-source and new-source values after a switch. */
        float sourceFade = 1f;

        void reset() {
            raise.reset();
            forward.reset();
            tracked = false;
            lastGoodMs = 0L;
            lastRaiseDeg = 0f;
            lastForwardDeg = 0f;
            lastWristMs = 0L;
            usingWrist = true;
            sourceFade = 1f;
        }

        /** Drop after the grace window; resets the filters but keeps the last
         * raise/forward and the wrist baseline time. */
        void softDrop() {
            raise.reset();
            forward.reset();
            tracked = false;
            lastGoodMs = 0L;
            usingWrist = true;
            sourceFade = 1f;
        }
    }

    private final ArmState right = new ArmState();
    private final ArmState left = new ArmState();
    /** Head yaw/pitch smoothed in degrees. */
    private final OneEuroFilter yawFilter = new OneEuroFilter(HEAD_MIN_CUTOFF, HEAD_BETA, D_CUTOFF);
    private final OneEuroFilter pitchFilter = new OneEuroFilter(HEAD_MIN_CUTOFF, HEAD_BETA, D_CUTOFF);
    private final TorsoFrame torso = new TorsoFrame();
    private boolean mirrored = false;

    /** Mirror toward the player (webcam-style). Resets smoothing on flip since
     * the horizontal convention changes. */
    public void setMirrored(boolean mirrored) {
        // Only an actual change resets, so repeated calls with the same value keep the filters and
        // any held arm pose.
        if (this.mirrored != mirrored) {
            this.mirrored = mirrored;
            reset();
        }
    }

    /** Drop all smoothing state (e.g. tracking was lost). */
    public void reset() {
        right.reset();
        left.reset();
        yawFilter.reset();
        pitchFilter.reset();
    }

    public TorsoFrame torsoFrame() {
        return torso;
    }

    /**
     * Compute this frame's pose into {@code out}. Returns {@code false} (and
     * resets smoothing) if the shoulders or the torso frame aren't tracked.
     */
    public boolean solve(float[] screen, float[] world, float dtSecs, GesturePose out) {
        out.clear();
        // both shoulders must be visible before anything else is solved
        if (vis(screen, Keypoints.LEFT_SHOULDER) < TORSO_VISIBILITY
                || vis(screen, Keypoints.RIGHT_SHOULDER) < TORSO_VISIBILITY) {
            // Resetting clears every arm's tracked flag, so no hold carries across the loss. The
            // next tracked frame primes the filters from its own sample.
            reset();
            return false;
        }
        torso.update(world, screen);
        if (!torso.isValid()) {
            reset();
            return false;
        }
        // Bit 8 marks a valid torso. Bits 1, 2 and 4 below mark the right arm, the left arm and
        // the head.
        out.flags |= GesturePose.FLAG_TRACKING;

        // Arms: wrist-first, with an elbow fallback that must agree with the
        // arm's recent wrist-driven raise (see solveArm / elbowAgrees).
        if (solveArm(screen, world, dtSecs, out, true)) out.flags |= GesturePose.FLAG_RIGHT_ARM;
        if (solveArm(screen, world, dtSecs, out, false)) out.flags |= GesturePose.FLAG_LEFT_ARM;

        if (solveHead(screen, dtSecs, out)) out.flags |= GesturePose.FLAG_HEAD;
        return true;
    }

    /**
     * Solve one arm: returns true if a wrist or elbow chain drove a valid pose,
     * or a recent pose is being held (written into {@code out}).
     */
    private boolean solveArm(float[] screen, float[] world, float dtSecs, GesturePose out, boolean rightSide) {
        ArmState s = rightSide ? right : left;
        // Hold and takeover windows use wall-clock milliseconds, not summed dtSecs, so they keep
        // running even if frames stall.
        long now = System.currentTimeMillis();
        int shoulder = rightSide ? Keypoints.RIGHT_SHOULDER : Keypoints.LEFT_SHOULDER;
        int elbow = rightSide ? Keypoints.RIGHT_ELBOW : Keypoints.LEFT_ELBOW;
        int wrist = rightSide ? Keypoints.RIGHT_WRIST : Keypoints.LEFT_WRIST;
        // The chain currently driving a tracked arm gets the lower (KEEP)
        // visibility bar; the other chain needs MIN to take over.
        float wristFloor = (s.tracked && s.usingWrist) ? KEEP_VISIBILITY : MIN_VISIBILITY;
        float elbowFloor = (s.tracked && !s.usingWrist) ? KEEP_VISIBILITY : MIN_VISIBILITY;
        boolean wristOk = vis(screen, wrist) >= wristFloor;
        boolean elbowOk = vis(screen, elbow) >= elbowFloor;
        int driver;
        boolean driverIsWrist;
        if (wristOk) {
            driver = wrist; driverIsWrist = true;
        } else if (elbowOk && elbowAgrees(screen, shoulder, elbow, s, rightSide, shoulderSpan(screen))) {
            driver = elbow; driverIsWrist = false;
        } else {
            return holdOrDrop(s, out, rightSide, now);
        }

        // Extent is measured in shoulder spans, so the threshold doesn't depend on distance from
        // the camera. Example: a span of 0.20 with the hand 0.04 from the shoulder gives extent
        // 0.2. That is below 0.25, so the arm is held or dropped.
        float span = screenDist(screen, Keypoints.LEFT_SHOULDER, Keypoints.RIGHT_SHOULDER);
        // The span is the divisor just below; a near-zero span would blow up the extent.
        if (span < 1e-4F) return holdOrDrop(s, out, rightSide, now);
        float dx = x(screen, driver) - x(screen, shoulder);
        float dy = y(screen, driver) - y(screen, shoulder);
        float extent = (float) Math.sqrt(dx * dx + dy * dy) / span;
        if (extent < MIN_ARM_EXTENT) return holdOrDrop(s, out, rightSide, now);

        // coronal raise: sign flipped per side so positive means outward
        float x = rightSide ? -dx : dx;
        if (mirrored) x = -x;
        // Raise is 0 with x = 0 and dy > 0, 90 with dy = 0 and x > 0, and 180 along −dy. Using
        // atan2 keeps overhead poses in range rather than folding them back.
        float raiseDeg = (float) Math.toDegrees(Math.atan2(x, dy));

        // sagittal forward/back via depth (toward camera = −back)
        float forwardDeg = 0f;
        // Depth tilt needs a real torso frame; on the hip fallback only the
        // raise is used.
        boolean realTorso = torso.isValid() && !torso.usedHipFallback();
        if (realTorso && DorlaLixClientConfig.isGestureForward()) {
            // The world array uses the same 3-float stride as screen, read here as three
            // coordinates.
            float ax = world[driver * 3] - world[shoulder * 3];
            float ay = world[driver * 3 + 1] - world[shoulder * 3 + 1];
            float az = world[driver * 3 + 2] - world[shoulder * 3 + 2];
            float back = torso.back(ax, ay, az);
            // tilt relative to the component perpendicular to the back axis
            float inPlane = (float) Math.sqrt(Math.max(1e-8F, ax * ax + ay * ay + az * az - back * back));
            // Example: back = −0.1 and inPlane = 0.1 give atan2(0.1, 0.1) = 45°, exactly the
            // limit. Steeper tilts are cut to ±45.
            forwardDeg = clamp((float) Math.toDegrees(Math.atan2(-back, inPlane)),
                    -MAX_FORWARD_DEG, MAX_FORWARD_DEG);
        }

        // Source just switched (wrist⇄elbow): start a short crossfade so the two
        // chains' different values blend in over a few frames instead of snapping.
        if (s.tracked && driverIsWrist != s.usingWrist) s.sourceFade = 0f;
        s.usingWrist = driverIsWrist;
        // While no switch is pending, sourceFade stays at 1. Example: at dt = 1/60 s each frame
        // adds about 0.067, so a switch blends over about 15 frames.
        s.sourceFade = Math.min(1f, s.sourceFade + dtSecs / SOURCE_FADE_SECS);

        // The filters are not reset on a source switch, so they keep smoothing across it. The
        // crossfade only shapes the first frames.
        float emitRaise = s.raise.filter(raiseDeg, dtSecs);
        float emitForward = s.forward.filter(forwardDeg, dtSecs);
        if (s.tracked && s.sourceFade < 1f) {
            // lastRaiseDeg is the previous blended output, so each frame moves a further
            // sourceFade fraction from there toward the filtered value.
            emitRaise = lerp(s.lastRaiseDeg, emitRaise, s.sourceFade);
            emitForward = lerp(s.lastForwardDeg, emitForward, s.sourceFade);
        }
        s.tracked = true;
        s.lastGoodMs = now;
        // Only wrist frames refresh the baseline, so a run of elbow frames can't extend the
        // agreement check past ELBOW_TAKEOVER_MS.
        if (driverIsWrist) s.lastWristMs = now;
        s.lastRaiseDeg = emitRaise;
        s.lastForwardDeg = emitForward;
        write(out, rightSide, emitRaise, emitForward);
        return true;
    }

    /** Whether the elbow fallback agrees with this arm's last raise well
     * enough to take over. True when there's no recent wrist baseline, or the
     * elbow's arc is within {@link #ELBOW_AGREE_DEG} of the held raise. */
    private boolean elbowAgrees(float[] screen, int s, int el, ArmState state, boolean rightSide, float span) {
        // lastWristMs is 0 only before any wrist frame or after a full reset. softDrop keeps it,
        // so agreement is still checked against the held raise.
        if (state.lastWristMs == 0L || System.currentTimeMillis() - state.lastWristMs > ELBOW_TAKEOVER_MS) {
            return true; // no wrist baseline recently → nothing to disagree with
        }
        if (span < 1e-4F) return false;
        float dx = x(screen, el) - x(screen, s);
        float dy = y(screen, el) - y(screen, s);
        float ex = rightSide ? -dx : dx;
        if (mirrored) ex = -ex;
        float elbowRaise = (float) Math.toDegrees(Math.atan2(ex, dy));
        float d = Math.abs(elbowRaise - state.lastRaiseDeg);
        // Example: an elbow at 170° against a held raise of −170° gives d = 340, folded to 20,
        // which agrees.
        if (d > 180f) d = 360f - d; // angular distance, handles the ±180 wrap
        return d <= ELBOW_AGREE_DEG;
    }

    private static float shoulderSpan(float[] screen) {
        return screenDist(screen, Keypoints.LEFT_SHOULDER, Keypoints.RIGHT_SHOULDER);
    }

    /** Grace-window hold: reuse the last good pose briefly, then drop the arm. */
    private boolean holdOrDrop(ArmState state, GesturePose out, boolean rightSide, long now) {
        // lastGoodMs isn't refreshed while holding, so the hold ends ARM_HOLD_MS after the last
        // live frame. Returning true keeps the arm's flag set during the hold.
        if (state.tracked && now - state.lastGoodMs <= ARM_HOLD_MS) {
            write(out, rightSide, state.lastRaiseDeg, state.lastForwardDeg);
            return true; // held, not live
        }
        if (state.tracked) {
            // softDrop runs once, on the first frame past the window. After it tracked is false,
            // and later calls just return false.
            state.softDrop();
        }
        return false;
    }

    private static void write(GesturePose out, boolean rightSide, float raiseDeg, float forwardDeg) {
        if (rightSide) {
            out.rightArmRaise = raiseDeg;
            out.rightArmForward = forwardDeg;
        } else {
            out.leftArmRaise = raiseDeg;
            out.leftArmForward = forwardDeg;
        }
    }

    private static float lerp(float a, float b, float t) {
        return a + (b - a) * t;
    }

    private boolean solveHead(float[] screen, float dtSecs, GesturePose out) {
        // nose and both ears must be visible
        if (vis(screen, Keypoints.NOSE) < MIN_VISIBILITY
                || vis(screen, Keypoints.LEFT_EAR) < MIN_VISIBILITY
                || vis(screen, Keypoints.RIGHT_EAR) < MIN_VISIBILITY) {
            return false;
        }
        float earMidX = 0.5F * (x(screen, Keypoints.LEFT_EAR) + x(screen, Keypoints.RIGHT_EAR));
        float earMidY = 0.5F * (y(screen, Keypoints.LEFT_EAR) + y(screen, Keypoints.RIGHT_EAR));
        // The floor keeps the divisions below finite when both ears coincide.
        float earWidth = Math.max(screenDist(screen, Keypoints.LEFT_EAR, Keypoints.RIGHT_EAR), 1e-4F);

        // Yaw from the nose's offset to the ear midpoint, normalized by ear
        // span ×2 and clamped ±1; pitch likewise, normalized by ear span.
        float yawNorm = clamp(-(x(screen, Keypoints.NOSE) - earMidX) / earWidth * 2F, -1F, 1F);
        if (mirrored) yawNorm = -yawNorm;
        float yRatio = clamp((y(screen, Keypoints.NOSE) - earMidY) / earWidth, -1F, 1F);
        out.headYaw = yawFilter.filter(yawNorm * GesturePose.HEAD_OFFSET_LIMIT_DEG, dtSecs);
        out.headPitch = pitchFilter.filter(yRatio * GesturePose.HEAD_OFFSET_LIMIT_DEG, dtSecs);
        return true;
    }

    // ---- landmark accessors (3 floats per landmark, the last is visibility) ----

    private static float y(float[] s, int i) {
        return s[i * 3];
    }

    private static float x(float[] s, int i) {
        return s[i * 3 + 1];
    }

    private static float vis(float[] s, int i) {
        return s[i * 3 + 2];
    }

    private static float screenDist(float[] s, int a, int b) {
        float dx = x(s, a) - x(s, b);
        float dy = y(s, a) - y(s, b);
        return (float) Math.sqrt(dx * dx + dy * dy);
    }

    private static float dist(float[] w, int a, int b) {
        float dx = w[a * 3] - w[b * 3];
        float dy = w[a * 3 + 1] - w[b * 3 + 1];
        float dz = w[a * 3 + 2] - w[b * 3 + 2];
        return (float) Math.sqrt(dx * dx + dy * dy + dz * dz);
    }

    private static float clamp(float v, float lo, float hi) {
        return v < lo ? lo : (v > hi ? hi : v);
    }
}
