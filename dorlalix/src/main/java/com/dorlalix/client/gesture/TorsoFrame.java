package com.dorlalix.client.gesture;

/**
 * Orthonormal body frame built from world landmarks: the x axis runs from the
 * right shoulder toward the left shoulder, the y axis points down the torso
 * (or along +Y when the hips aren't visible enough), and the z axis is x × y.
 * Direction vectors can be projected onto these axes with {@link #left},
 * {@link #down} and {@link #back}.
 */
public final class TorsoFrame {

    private static final float HIP_VISIBILITY = 0.5f;

    private float xAxisX, xAxisY, xAxisZ;
    private float yAxisX, yAxisY, yAxisZ;
    private float zAxisX, zAxisY, zAxisZ;
    private boolean valid;
    private boolean usedHipFallback;

    public boolean isValid() {
        return valid;
    }

    public boolean usedHipFallback() {
        return usedHipFallback;
    }

    /** Rebuilds the frame from world landmarks, using the screen landmarks'
     *  per-keypoint scores to decide whether the hips are usable. */
    public void update(float[] world, float[] screen) {
        valid = false;
        usedHipFallback = false;

        // Each shoulder holds three floats for x, y and z.
        float lsX = world[Keypoints.LEFT_SHOULDER * 3], lsY = world[Keypoints.LEFT_SHOULDER * 3 + 1],
                lsZ = world[Keypoints.LEFT_SHOULDER * 3 + 2];
        float rsX = world[Keypoints.RIGHT_SHOULDER * 3], rsY = world[Keypoints.RIGHT_SHOULDER * 3 + 1],
                rsZ = world[Keypoints.RIGHT_SHOULDER * 3 + 2];

        // Temporary x-axis from shoulder-to-shoulder.
        float ax = lsX - rsX, ay = lsY - rsY, az = lsZ - rsZ;
        float aLen = len(ax, ay, az);
        // When the shoulders nearly coincide there is no usable x direction, so the frame stays
        // invalid and the previous axes are kept.
        if (aLen < 1e-4f) {
            return;
        }
        ax /= aLen;
        ay /= aLen;
        az /= aLen;

        // Temporary y-axis — from the shoulder midpoint toward the world origin when
        // the hips are visible, else straight along +Y.
        float bx, by, bz;
        // The third screen value of each hip is the sigmoided score that infer produces.
        float visL = screen[Keypoints.LEFT_HIP * 3 + 2], visR = screen[Keypoints.RIGHT_HIP * 3 + 2];
        if ((visL + visR) * 0.5f >= HIP_VISIBILITY) {
            float mx = 0.5f * (lsX + rsX);
            float my = 0.5f * (lsY + rsY);
            float mz = 0.5f * (lsZ + rsZ);
            // This vector points from the shoulder midpoint to the world origin, which serves as
            // the torso's downward direction.
            bx = -mx;
            by = -my;
            bz = -mz;
        } else {
            usedHipFallback = true;
            bx = 0f;
            by = 1f;
            bz = 0f;
        }

        // Remove the x-component, normalize → final y-axis.
        float dot = bx * ax + by * ay + bz * az;
        // A Gram-Schmidt step removes the x component, so the y axis ends up at right angles to x.
        bx -= dot * ax;
        by -= dot * ay;
        bz -= dot * az;
        float bLen = len(bx, by, bz);
        // When the downward guess runs parallel to the shoulders nothing is left after projection,
        // so the frame stays invalid.
        if (bLen < 1e-4f) {
            return;
        }
        bx /= bLen;
        by /= bLen;
        bz /= bLen;

        // z = x × y.
        float cx = ay * bz - az * by;
        float cy = az * bx - ax * bz;
        float cz = ax * by - ay * bx;

        // The axes are assigned only after both checks have passed, so a rejected frame never
        // leaves partly updated axes.
        xAxisX = ax;
        xAxisY = ay;
        xAxisZ = az;
        yAxisX = bx;
        yAxisY = by;
        yAxisZ = bz;
        zAxisX = cx;
        zAxisY = cy;
        zAxisZ = cz;
        valid = true;
    }

    /** Dot product of a direction vector with this frame's x axis
     *  (toward the left shoulder). */
    public float left(float x, float y, float z) {
        return x * xAxisX + y * xAxisY + z * xAxisZ;
    }

    /** Dot product of a direction vector with this frame's y (down) axis. */
    public float down(float x, float y, float z) {
        return x * yAxisX + y * yAxisY + z * yAxisZ;
    }

    /** Dot product of a direction vector with this frame's z axis (x × y). */
    public float back(float x, float y, float z) {
        return x * zAxisX + y * zAxisY + z * zAxisZ;
    }

    private static float len(float x, float y, float z) {
        return (float) Math.sqrt(x * x + y * y + z * z);
    }
}
