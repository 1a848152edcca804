/*
 * Draws a diagnostics panel at the given screen position: a 96-pixel square with the newest
 * keypoints as confidence-coloured dots, shoulder-to-wrist lines, an EDGE warning and a REC
 * marker, and two text lines beneath with the solved arm angles and network counters. Keypoints
 * are read as (y, x, score) triples in normalized 0 to 1 coordinates, clamped and scaled onto the
 * panel. It only reads state from GestureController, GestureState and GestureRecorder.
 */
package com.dorlalix.client.gesture;

import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.GuiGraphicsExtractor;
import net.minecraft.network.chat.Component;

/**
 * Diagnostics skeleton preview for gesture tuning: the newest keypoints,
 * the solved arm angles and the network counters, with a warning when
 * confident keypoints sit at the frame border.
 */
public final class GestureDebugOverlay {
    private static final int PANEL = 96;           // square, pixels
    private static final int MARGIN = 4;
    /**
     * Colours are ARGB; the background is partly transparent and the others are opaque.
     */
    private static final int BG = 0xC0101010;
    private static final int BORDER = 0xFF404040;
    private static final int EDGE_WARN = 0xFFFF5555;
    private static final int CONF_HIGH = 0xFF55FF55;
    private static final int CONF_MID = 0xFFFFAA33;
    private static final int CONF_LOW = 0xFFFF4444;
    private static final int VECTOR = 0xFF55DDDD;
    private static final int TEXT = 0xFFDDDDDD;

    // Keypoints this close to the frame border are flagged as edge-clipped.
    private static final float EDGE_BAND = 0.03f;

    private GestureDebugOverlay() {}

    public static void render(GuiGraphicsExtractor graphics, int x, int y) {
        Minecraft client = Minecraft.getInstance();
        float[] kp = GestureController.latestKeypoints();

        // The border is a fill one pixel larger on each side, drawn before the background covers
        // its inside.
        graphics.fill(x - 1, y - 1, x + PANEL + 1, y + PANEL + 1, BORDER);
        graphics.fill(x, y, x + PANEL, y + PANEL, BG);

        // Without keypoints only the empty panel and a label are drawn, with no counters or
        // angles.
        if (kp == null) {
            graphics.text(client.font,
                    Component.literal("no pose"), x + 4, y + PANEL / 2 - 4, TEXT, true);
            return;
        }

        boolean edgeClipped = false;

        // Arms drawn first so keypoints render on top.
        edgeClipped |= drawLimb(graphics, kp, x, y, Keypoints.RIGHT_SHOULDER, Keypoints.RIGHT_WRIST);
        edgeClipped |= drawLimb(graphics, kp, x, y, Keypoints.LEFT_SHOULDER, Keypoints.LEFT_WRIST);

        // Bounded by both the model's keypoint count and the array length, so a short array is
        // never overrun.
        int count = Math.min(PoseEstimator.KEYPOINT_COUNT, kp.length / 3);
        for (int i = 0; i < count; i++) {
            // Each triple stores y before x.
            float py = kp[i * 3];
            float px = kp[i * 3 + 1];
            float score = kp[i * 3 + 2];
            // Clamped and scaled to 0 to 95, so dots stay on the panel; e.g. x 0.5 becomes
            // round(47.5) = 48.
            int cx = x + Math.round(clamp01(px) * (PANEL - 1));
            int cy = y + Math.round(clamp01(py) * (PANEL - 1));
            // Example: a score of 0.3 is below 0.45 but at least 0.28, so the dot is orange.
            int color = score >= 0.45f ? CONF_HIGH : score >= 0.28f ? CONF_MID : CONF_LOW;
            graphics.fill(cx - 1, cy - 1, cx + 2, cy + 2, color);
        }

        // Edge-clipped hints: any confident keypoint pinned into the border band.
        for (int i : Keypoints.USED) {
            // Indices past the end of the array are skipped.
            if (i * 3 + 2 >= kp.length) continue;
            // The negated comparison also skips NaN scores, which fail every comparison.
            if (!(kp[i * 3 + 2] >= 0.28f)) continue;
            // nearEdge takes x first, so the triple's order is swapped here.
            if (nearEdge(kp[i * 3 + 1], kp[i * 3])) {
                edgeClipped = true;
            }
        }
        if (edgeClipped) {
            graphics.text(client.font,
                    Component.literal("EDGE"), x + PANEL - 26, y + 2, EDGE_WARN, true);
        }

        // Solved joint vectors + crouch indicator.
        GesturePose pose = GestureController.localPose();
        if (pose != null) {
            // Example line: R+45/-10 L+0/+0? CROUCH, where ? marks an arm whose valid flag is not
            // set.
            String line = String.format(
                    "R%+.0f/%+.0f%s L%+.0f/%+.0f%s%s",
                    pose.rightArmRaise, pose.rightArmForward,
                    pose.has(GesturePose.FLAG_RIGHT_ARM) ? "" : "?",
                    pose.leftArmRaise, pose.leftArmForward,
                    pose.has(GesturePose.FLAG_LEFT_ARM) ? "" : "?",
                    GestureController.isCrouching() ? "  CROUCH" : "");
            graphics.text(client.font,
                    Component.literal(line), x, y + PANEL + MARGIN - 2, TEXT, true);
        }

        if (GestureRecorder.isRecording()) {
            graphics.text(client.font, Component.literal("REC"), x + 2, y + 2, EDGE_WARN, true);
        }

        // Network counters: poses sent, remote poses received, tracked players.
        String net = String.format("tx %d  rx %d  players %d",
                GestureController.sentCount(),
                GestureState.remoteReceived(),
                GestureState.trackedCount());
        // The counter line sits one text row below the angle line, under the panel.
        graphics.text(client.font, Component.literal(net), x, y + PANEL + MARGIN + 8, TEXT, true);
    }

    private static boolean drawLimb(GuiGraphicsExtractor graphics, float[] kp, int x, int y,
                                    int fromIdx, int toIdx) {
        // Both keypoint triples must fit in the array, otherwise nothing is drawn or flagged.
        if (kp.length < Math.max(fromIdx, toIdx) * 3 + 3) return false;
        float fy = kp[fromIdx * 3], fx = kp[fromIdx * 3 + 1], fs = kp[fromIdx * 3 + 2];
        float ty = kp[toIdx * 3], tx = kp[toIdx * 3 + 1], ts = kp[toIdx * 3 + 2];
        // A limb with either endpoint below 0.28 confidence is neither drawn nor checked for
        // clipping.
        if (fs < 0.28f || ts < 0.28f) return false;
        int x0 = x + Math.round(clamp01(fx) * (PANEL - 1));
        int y0 = y + Math.round(clamp01(fy) * (PANEL - 1));
        int x1 = x + Math.round(clamp01(tx) * (PANEL - 1));
        int y1 = y + Math.round(clamp01(ty) * (PANEL - 1));
        drawLine(graphics, x0, y0, x1, y1, VECTOR);
        // Checks the raw, unclamped positions, so points outside 0 to 1 also count as
        // edge-clipped.
        return nearEdge(fx, fy) || nearEdge(tx, ty);
    }

    /** Bresenham line via 1x1 fills. */
    private static void drawLine(GuiGraphicsExtractor graphics, int x0, int y0, int x1, int y1, int color) {
        int dx = Math.abs(x1 - x0), sx = x0 < x1 ? 1 : -1;
        int dy = -Math.abs(y1 - y0), sy = y0 < y1 ? 1 : -1;
        // Standard error term with dy stored negative; each step moves in x, y or both depending
        // on the doubled error.
        int err = dx + dy;
        // The 512-step cap is well above the longest line that fits within the 96-pixel panel.
        for (int guard = 0; guard < 512; guard++) {
            graphics.fill(x0, y0, x0 + 1, y0 + 1, color);
            if (x0 == x1 && y0 == y1) break;
            int e2 = 2 * err;
            if (e2 >= dy) { err += dy; x0 += sx; }
            if (e2 <= dx) { err += dx; y0 += sy; }
        }
    }

    /**
     * True when either coordinate lies within EDGE_BAND of 0 or 1.
     */
    private static boolean nearEdge(float px, float py) {
        return px <= EDGE_BAND || px >= 1f - EDGE_BAND
                || py <= EDGE_BAND || py >= 1f - EDGE_BAND;
    }

    private static float clamp01(float v) {
        return v < 0 ? 0 : v > 1 ? 1 : v;
    }
}
