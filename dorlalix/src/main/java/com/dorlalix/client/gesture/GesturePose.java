package com.dorlalix.client.gesture;

/**
 * Mutable pose snapshot: arm and head angles in degrees, plus flags telling
 * which parts are valid and whether a person is being tracked.
 */
public final class GesturePose {
    public static final int FLAG_RIGHT_ARM = 1;
    public static final int FLAG_LEFT_ARM = 2;
    public static final int FLAG_HEAD = 4;
    /**
     * Without this flag the pose is treated as idle and sent only once.
     */
    public static final int FLAG_TRACKING = 8; // person actually seen in frame

    /**
     * Not used in this class.
     */
    public static final float HEAD_OFFSET_LIMIT_DEG = 25f;

    public int flags;
    public float rightArmRaise;
    public float rightArmForward;
    public float leftArmRaise;
    public float leftArmForward;
    public float headYaw;
    public float headPitch;

    public boolean has(int flag) {
        return (flags & flag) != 0;
    }

    public boolean isTracking() {
        return has(FLAG_TRACKING);
    }

    public void clear() {
        flags = 0;
        rightArmForward = rightArmRaise = 0f;
        leftArmForward = leftArmRaise = 0f;
        headPitch = headYaw = 0f;
    }

    public void copyFrom(GesturePose other) {
        flags = other.flags;
        rightArmRaise = other.rightArmRaise;
        rightArmForward = other.rightArmForward;
        leftArmRaise = other.leftArmRaise;
        leftArmForward = other.leftArmForward;
        headYaw = other.headYaw;
        headPitch = other.headPitch;
    }

    /** Largest per-axis difference vs other, in degrees (6 channels). */
    public float maxDeltaDeg(GesturePose other) {
        float d = 0f;
        d = Math.max(d, Math.abs(rightArmRaise - other.rightArmRaise));
        d = Math.max(d, Math.abs(rightArmForward - other.rightArmForward));
        d = Math.max(d, Math.abs(leftArmRaise - other.leftArmRaise));
        d = Math.max(d, Math.abs(leftArmForward - other.leftArmForward));
        d = Math.max(d, Math.abs(headYaw - other.headYaw));
        d = Math.max(d, Math.abs(headPitch - other.headPitch));
        return d;
    }

    /** Quantize a degree value to the wire byte, linear: +/-180deg -> +/-127, clamped. */
    public static byte quantize(float degrees) {
        // Example: 90 degrees becomes round(63.5) = 64, which dequantizes to about 90.7; the step
        // is about 1.42 degrees.
        int q = Math.round(degrees * 127f / 180f);
        if (q > 127) q = 127;
        // Clamped to -127 rather than -128 so the range is symmetric.
        if (q < -127) q = -127;
        return (byte) q;
    }

    /** Inverse of quantize: wire byte -> degrees. */
    public static float dequantize(byte q) {
        return q * 180f / 127f;
    }
}
