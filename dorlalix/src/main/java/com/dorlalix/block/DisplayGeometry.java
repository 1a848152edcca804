package com.dorlalix.block;

/**
 * Where a display's picture sits relative to its block, in blocks. Each axis is a coarse value in
 * whole blocks (-16..16) plus a fine value (-15..15) in sixteenths of a block, the "px" the
 * config screen shows. The renderer applies these after the display's yaw and pitch:
 * {@code translate(horizontal, vertical, -projection)}.
 */
public final class DisplayGeometry {

    /** Sixteen fine steps make one block, as sixteen texture pixels span one block face. */
    private static final float FINE_STEPS_PER_BLOCK = 16.0f;

    private DisplayGeometry() {}

    /** Distance from the block face into the room; positive moves the picture away from the wall. */
    public static float projectionDistance(DisplayBlockEntity be) {
        return be.getProjectionDistance() + be.getProjectionFine() / FINE_STEPS_PER_BLOCK;
    }

    /** Sideways offset; negative is left, positive right. */
    public static float horizontalOffset(DisplayBlockEntity be) {
        return be.getHorizontalOffset() + be.getHorizontalFine() / FINE_STEPS_PER_BLOCK;
    }

    /** Vertical offset; negative is down, positive up. */
    public static float verticalOffset(DisplayBlockEntity be) {
        return be.getVerticalOffset() + be.getVerticalFine() / FINE_STEPS_PER_BLOCK;
    }
}
