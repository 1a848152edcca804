package com.dorlalix.client.gesture;

/**
 * Indices of the pose model's 33 keypoints that the gesture code reads (BlazePose order). Each
 * keypoint is stored as three floats, so keypoint {@code i} starts at {@code i * 3}.
 */
public final class Keypoints {

    public static final int NOSE = 0;
    public static final int LEFT_EAR = 7;
    public static final int RIGHT_EAR = 8;
    public static final int LEFT_SHOULDER = 11;
    public static final int RIGHT_SHOULDER = 12;
    public static final int LEFT_ELBOW = 13;
    public static final int RIGHT_ELBOW = 14;
    public static final int LEFT_WRIST = 15;
    public static final int RIGHT_WRIST = 16;
    public static final int LEFT_HIP = 23;
    public static final int RIGHT_HIP = 24;

    /**
     * The keypoints the solver reads: nose and ears for the head, shoulders, elbows and wrists
     * for the arms, hips for the torso frame. The debug overlay flags these when they sit at the
     * frame edge. Read-only by convention; callers only iterate it.
     */
    public static final int[] USED = {
            NOSE, LEFT_EAR, RIGHT_EAR,
            LEFT_SHOULDER, RIGHT_SHOULDER, LEFT_ELBOW, RIGHT_ELBOW, LEFT_WRIST, RIGHT_WRIST,
            LEFT_HIP, RIGHT_HIP,
    };

    private Keypoints() {}
}
