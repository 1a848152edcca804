/*
 * Writes one JSON object per inference frame to a timestamped file in the recordings directory,
 * holding milliseconds since start and the keypoint, world landmark and ROI depth arrays. Every
 * public method is synchronized on the class, so start and stop from the client side and record
 * from the inference worker serialize on the single shared writer. A non-null writer means
 * recording is active; stop, a write failure or the frame cap closes it.
 */
package com.dorlalix.client.gesture;

import com.dorlalix.client.DorlaLixClient;

import java.io.BufferedWriter;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.StandardOpenOption;

/**
 * Writes the gesture pipeline's intermediate state — raw keypoints, world
 * landmarks, ROI depth — to a JSONL file for offline analysis.
 *
 * Recording starts alongside the diagnostics overlay (the landmarks are face
 * data) and stops at {@link #MAX_FRAMES} frames or when turned off, so a
 * forgotten recording cannot grow without bound.
 */
public final class GestureRecorder {
    /**
     * At the controller's 100 ms frame pacing this is roughly one minute of data.
     */
    private static final int MAX_FRAMES = 600;

    private static BufferedWriter writer;
    private static long startMs;
    private static int frames;
    private static Path activePath;

    private GestureRecorder() {}

    public static synchronized boolean isRecording() {
        return writer != null;
    }

    public static synchronized Path activePath() {
        return activePath;
    }

    public static synchronized void start() {
        // Starting while already recording keeps the current file.
        if (writer != null) return;
        try {
            Path dir = GestureController.recordingDir();
            if (dir == null) return;
            Files.createDirectories(dir);
            // The file name carries the start time in milliseconds, so each session gets its own
            // file.
            Path file = dir.resolve("gesture-" + System.currentTimeMillis() + ".jsonl");
            writer = Files.newBufferedWriter(file, StandardCharsets.UTF_8,
                    StandardOpenOption.CREATE, StandardOpenOption.TRUNCATE_EXISTING);
            activePath = file;
            startMs = System.currentTimeMillis();
            frames = 0;
            DorlaLixClient.LOGGER.info("[Gesture] recording landmarks to {}", file);
        } catch (Throwable t) {
            // Any failure leaves the recorder stopped with no active path.
            DorlaLixClient.LOGGER.warn("[Gesture] could not start recording", t);
            writer = null;
            activePath = null;
        }
    }

    public static synchronized void record(float[] kp, float[] world, float[] roiZ) {
        // A no-op when not recording, so the worker can call it on every frame.
        if (writer == null || kp == null) return;
        // The check runs on the call after the 600th write, so the file holds exactly 600 lines
        // when closed.
        if (frames >= MAX_FRAMES) {
            stop();
            return;
        }
        try {
            StringBuilder sb = new StringBuilder(kp.length * 16 + 64);
            // Example line: {"t":120,"kp":[0.5,...],"world":[...],"roiz":[...]}, with arrays that
            // are null left out.
            sb.append("{\"t\":").append(System.currentTimeMillis() - startMs);
            appendArray(sb, ",\"kp\":", kp);
            appendArray(sb, ",\"world\":", world);
            appendArray(sb, ",\"roiz\":", roiZ);
            sb.append('}');
            writer.write(sb.toString());
            writer.newLine();
            frames++;
        } catch (Throwable t) {
            // A failed write closes the file rather than retrying on later frames.
            DorlaLixClient.LOGGER.warn("[Gesture] recording write failed — stopping", t);
            stop();
        }
    }

    private static void appendArray(StringBuilder sb, String key, float[] values) {
        // A null array drops its key entirely instead of writing an empty list.
        if (values == null) return;
        sb.append(key).append('[');
        // Values are rounded to five decimals, e.g. 0.123456 becomes round(12345.6) / 100000 =
        // 0.12346.
        for (int i = 0; i < values.length; i++) {
            if (i > 0) sb.append(',');
            // Rounded to 5 decimals.
            sb.append(Math.round(values[i] * 100000f) / 100000f);
        }
        sb.append(']');
    }

    public static synchronized void stop() {
        // Safe to call repeatedly; it does nothing when no file is open.
        if (writer == null) return;
        try {
            writer.flush();
            writer.close();
            DorlaLixClient.LOGGER.info(
                    "[Gesture] recording stopped after {} frames: {}", frames, activePath);
        } catch (IOException e) {
            DorlaLixClient.LOGGER.warn("[Gesture] failed to close recording", e);
        } finally {
            // Cleared even when close fails, so the next start opens a fresh file.
            writer = null;
            activePath = null;
        }
    }
}
