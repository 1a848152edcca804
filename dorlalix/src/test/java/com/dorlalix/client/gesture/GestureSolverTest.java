package com.dorlalix.client.gesture;

import com.dorlalix.client.config.DorlaLixClientConfig;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import java.nio.file.Path;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

/**
 * Where the 1€ filter and the torso frame decide GestureSolver's answer: a sudden arm move is
 * smoothed, the forward reach needs the hips, and shoulders that coincide give no pose.
 */
class GestureSolverTest {

    @TempDir
    static Path gameDir;

    @BeforeAll
    static void configDir() {
        System.setProperty("stubhost.gameDir", gameDir.toString());
    }

    /** Screen landmarks as PoseEstimator hands them over: (y, x, score) per keypoint, 0..1. */
    private final float[] screen = new float[33 * 3];
    /** World landmarks: hip-centred metres, y down. */
    private final float[] world = new float[33 * 3];

    private void screen(int i, float x, float y, float score) {
        screen[i * 3] = y;
        screen[i * 3 + 1] = x;
        screen[i * 3 + 2] = score;
    }

    private void world(int i, float x, float y, float z) {
        world[i * 3] = x;
        world[i * 3 + 1] = y;
        world[i * 3 + 2] = z;
    }

    /** Shoulders 0.2 apart, the right wrist hanging straight down, hips seen with this score. */
    private void standing(float hipScore) {
        screen(11, 0.6f, 0.4f, 1f);
        screen(12, 0.4f, 0.4f, 1f);
        screen(16, 0.4f, 0.7f, 1f);
        screen(23, 0.55f, 0.8f, hipScore);
        screen(24, 0.45f, 0.8f, hipScore);
        world(11, 0.18f, -0.5f, 0f);
        world(12, -0.18f, -0.5f, 0f);
        world(16, -0.18f, -0.1f, 0f);
    }

    @Test
    void aSuddenRaiseIsSmoothedNotSnapped() {
        GestureSolver solver = new GestureSolver();
        GesturePose pose = new GesturePose();
        standing(1f);
        assertTrue(solver.solve(screen, world, 0.1f, pose));
        // The first sample passes through the filter unchanged.
        assertEquals(0f, pose.rightArmRaise, 1e-3);

        // The wrist jumps out to shoulder height: 90° at once, 900°/s.
        screen(16, 0.1f, 0.4f, 1f);
        solver.solve(screen, world, 0.1f, pose);
        assertTrue(pose.has(GesturePose.FLAG_RIGHT_ARM));
        assertTrue(pose.rightArmRaise > 45f && pose.rightArmRaise < 90f, () -> "raise " + pose.rightArmRaise);
    }

    @Test
    void theForwardReachNeedsTheHipsForItsTorsoFrame() {
        DorlaLixClientConfig.setGestureForward(true);
        try {
            GesturePose pose = new GesturePose();
            standing(1f);
            // The right wrist 0.3 m towards the camera.
            world(16, -0.18f, -0.1f, -0.3f);
            new GestureSolver().solve(screen, world, 0.1f, pose);
            assertEquals(Math.toDegrees(Math.atan2(0.3, 0.4)), pose.rightArmForward, 1e-3);

            // Hips out of view: the frame falls back to straight down and the reach is dropped.
            standing(0.2f);
            new GestureSolver().solve(screen, world, 0.1f, pose);
            assertTrue(pose.has(GesturePose.FLAG_RIGHT_ARM));
            assertEquals(0f, pose.rightArmForward);
        } finally {
            DorlaLixClientConfig.setGestureForward(false);
        }
    }

    @Test
    void shouldersOnTopOfEachOtherGiveNoPose() {
        GesturePose pose = new GesturePose();
        standing(1f);
        world(11, 0f, -0.5f, 0f);
        world(12, 0f, -0.5f, 0f);
        assertFalse(new GestureSolver().solve(screen, world, 0.1f, pose));
        assertFalse(pose.isTracking());
    }
}
