/*
 * Turns webcam frames into an avatar gesture pose, applies it to the local player and sends it to
 * the server. Enabling builds the estimator, leases the webcam and starts a worker thread. Each
 * client tick then hands the newest unseen frame to the worker through a one-slot mailbox,
 * disables itself if the lease is lost or the camera stalls, and publishes whatever pose the
 * worker last produced. The worker downsamples the frame into a reusable buffer, runs inference,
 * solves the angles and updates crouch detection. Sends are throttled, deadbanded and kept alive,
 * and disabling sends one idle pose before clearing local state.
 */
package com.dorlalix.client.gesture;

import com.dorlalix.client.DorlaLixClient;
import com.dorlalix.client.capture.CaptureFailureReason;
import com.dorlalix.client.capture.CaptureStartResult;
import com.dorlalix.client.capture.WebcamCapture;
import com.dorlalix.client.config.DorlaLixClientConfig;
import com.dorlalix.client.livekit.VideoPublisher;
import com.dorlalix.loader.DorlaLixClientLoaderAdapter;
import com.dorlalix.loader.DorlaLixLoaderAdapter;
import com.dorlalix.network.payloads.GesturePoseC2S;

import java.nio.file.Path;
import java.util.concurrent.atomic.AtomicLong;
import java.util.concurrent.atomic.AtomicReference;

import net.minecraft.client.Minecraft;
import net.minecraft.client.player.LocalPlayer;

/**
 * Lifecycle owner for pose-based avatar gestures.
 *
 * The webcam is leased from the {@link VideoPublisher} under
 * {@link VideoPublisher.CaptureHolder#GESTURE}.  Inference is asynchronous:
 * the tick hands the newest frame to a worker thread, which downsamples it,
 * runs the pose estimator and solves the pose.  At most one frame task is in
 * flight.
 */
public final class GestureController {
    // ~10 Hz target.
    private static final long FRAME_INTERVAL_MS = 100L;
    /**
     * Minimum gap between network sends; publishPose returns before any send check until this much
     * time has passed since the last send.
     */
    private static final long SEND_INTERVAL_MS = 100L;
    /**
     * An unchanged, still-tracking pose is re-sent once this long has passed since the last send,
     * so receivers are refreshed about once per second even when nothing moves.
     */
    private static final long KEEPALIVE_MS = 1000L;
    // Suppress on-change sends until at least one axis moves this far.
    private static final float SEND_DEADBAND_DEG = 2.0f;
    /**
     * If no frame with a new counter arrives for longer than this, tick gives up and disables
     * gesture detection.
     */
    private static final long FRAME_STALL_TIMEOUT_MS = 5_000L;

    /**
     * Ints in one downsampled frame: INPUT_SIZE squared pixels times R, G and B; for the 256x256
     * input described at downsample that is 196,608 ints.
     */
    private static final int INPUT_SAMPLES = PoseEstimator.INPUT_SIZE * PoseEstimator.INPUT_SIZE * 3;

    /**
     * Read from the tick thread and the overlay, and written under the class lock by setEnabled,
     * hence volatile.
     */
    private static volatile boolean enabled;
    private static volatile boolean diagnostics;
    /**
     * Sticky: once ensureEstimator sets it, later enable attempts fail at once without retrying
     * the model load.
     */
    private static volatile boolean unavailable;   // inference classes/model missing
    /**
     * Also set by the stall check in tick, so the reason outlives the disable it caused.
     */
    private static volatile String unavailableReason;

    /**
     * Built once by ensureEstimator and closed only by shutdown; the worker reads it without
     * taking the lock.
     */
    private static PoseEstimator estimator;        // lazily built
    private static Thread worker;
    /**
     * The flag the worker loop polls; stopWorker clears it before interrupting the thread.
     */
    private static volatile boolean workerRunning;

    /**
     * Keeps state across frames; it is reset and given the mirror setting on each enable, and
     * solve runs on the worker thread.
     */
    private static final GestureSolver SOLVER = new GestureSolver();
    /**
     * Updated by the worker after each inference and applied by tick on the client thread.
     */
    private static final CrouchDriver CROUCH = new CrouchDriver();

    // Mailbox from tick to worker: at most one frame task, with one spare
    // input buffer recycled back for the next submission.
    private static final class FrameTask {
        /**
         * The frame object as returned by peekWebcamFrame, paired with the buffer the worker
         * downsamples it into.
         */
        final VideoPublisher.WebcamFrame frame;
        final int[] buf;
        FrameTask(VideoPublisher.WebcamFrame frame, int[] buf) {
            this.frame = frame;
            this.buf = buf;
        }
    }
    /**
     * Holds at most one waiting task: submitFrame fills it only when it is empty, and the worker
     * empties it with getAndSet when it takes the task.
     */
    private static final AtomicReference<FrameTask> PENDING = new AtomicReference<>();
    /**
     * Only one spare buffer is kept; if a second buffer was allocated while the first was in use,
     * whichever is returned last replaces the other.
     */
    private static final AtomicReference<int[]> RECYCLED = new AtomicReference<>();

    /**
     * A new GesturePose is filled completely before being stored here, so readers never see a
     * half-solved pose; it is not cleared when a later frame yields no keypoints.
     */
    private static volatile GesturePose latest;
    /**
     * Holds a clone of the estimator output, so the overlay keeps its own array.
     */
    private static volatile float[] latestKeypoints;
    /**
     * Last frame submission time, checked against FRAME_INTERVAL_MS in tick.
     */
    private static long lastFrameMs;
    private static long lastSendMs;
    /**
     * Touched only by the worker; used to derive the solver's time step.
     */
    private static long lastSolveMs;
    /**
     * Reset to -1 on enable so the next peeked frame is treated as new.
     */
    private static long lastSeenFrameCounter = -1;
    // Last time a fresh camera frame arrived; used to detect a stalled camera.
    private static long lastFrameAdvanceMs;

    /**
     * Copy of the last pose actually sent, used for the flag and deadband comparison in
     * publishPose.
     */
    private static final GesturePose LAST_SENT = new GesturePose();
    /**
     * Starts true so a disable without a prior enable sends nothing; enable sets it false so the
     * matching disable sends one idle pose.
     */
    private static boolean sentIdle = true;

    private GestureController() {}

    // --- Queries ------------------------------------------------------------

    public static boolean isEnabled() {
        return enabled;
    }

    public static boolean isUnavailable() {
        return unavailable;
    }

    public static String unavailableReason() {
        return unavailableReason;
    }

    /** Solved local pose from the newest processed frame, or {@code null}. */
    public static GesturePose localPose() {
        return latest;
    }

    public static boolean isCrouching() {
        return CROUCH.isCrouching();
    }

    /** Newest normalized keypoints for the diagnostics overlay, or {@code null}. */
    public static float[] latestKeypoints() {
        return latestKeypoints;
    }

    public static boolean isDiagnosticsEnabled() {
        return diagnostics;
    }

    /** Debug overlay + JSONL landmark recording. Landmarks are face data. */
    public static synchronized void setDiagnostics(boolean on) {
        diagnostics = on;
        // The flag is kept while disabled, and the enable path starts recording later if it is
        // set.
        if (!enabled) return;
        if (on) GestureRecorder.start();
        else GestureRecorder.stop();
    }

    /**
     * Resolves to dorlalix/gesture-recordings under the loader's config directory;
     * GestureRecorder.start creates it if needed.
     */
    static Path recordingDir() {
        return DorlaLixLoaderAdapter.INSTANCE.getConfigDir()
                .resolve("dorlalix").resolve("gesture-recordings");
    }

    // --- Lifecycle ----------------------------------------------------------

    public static synchronized CaptureStartResult setEnabled(boolean value) {
        // Repeating the current state is a no-op, so a second disable does not resend idle or
        // release the lease again.
        if (value == enabled) {
            return CaptureStartResult.ok();
        }
        if (value) {
            VideoPublisher publisher = VideoPublisher.getInstance();
            if (publisher == null) {
                return CaptureStartResult.fail(CaptureFailureReason.UNKNOWN,
                        "capture subsystem not initialised");
            }
            // The estimator is checked before the webcam is leased, so a missing model never takes
            // the camera.
            if (!ensureEstimator()) {
                return CaptureStartResult.fail(CaptureFailureReason.UNKNOWN,
                        unavailableReason != null ? unavailableReason
                                : "pose model unavailable");
            }
            CaptureStartResult result =
                    publisher.acquireWebcamCapture(VideoPublisher.CaptureHolder.GESTURE);
            // On lease failure nothing has changed yet, so the failure result is returned as is.
            if (!result.success()) {
                return result;
            }
            SOLVER.reset();
            // The mirror setting is read from config only here, at enable time.
            SOLVER.setMirrored(DorlaLixClientConfig.isGestureMirrored());
            lastSeenFrameCounter = -1;
            // Starting the stall timer now means a camera that never delivers a single frame is
            // still caught after FRAME_STALL_TIMEOUT_MS.
            lastFrameAdvanceMs = System.currentTimeMillis();
            sentIdle = false;
            startWorker();
            // Set only after the worker is running, so tick never submits frames with no thread to
            // take them.
            enabled = true;
            if (diagnostics) GestureRecorder.start();
            DorlaLixClient.LOGGER.info("[Gesture] enabled");
            return CaptureStartResult.ok();
        }
        // Clearing enabled first stops tick from submitting more frames while teardown runs.
        enabled = false;
        GestureRecorder.stop();
        CROUCH.release();
        latestKeypoints = null;
        // The worker is joined before latest is cleared, so a finishing inference cannot republish
        // a pose after it is nulled.
        stopWorker();
        VideoPublisher publisher = VideoPublisher.getInstance();
        if (publisher != null) {
            publisher.releaseWebcamCapture(VideoPublisher.CaptureHolder.GESTURE);
        }
        latest = null;
        // Sends and applies a flags-0 pose only if something non-idle was sent or enabled since
        // the last idle.
        sendIdleOnce();
        LocalPlayer self = Minecraft.getInstance().player;
        // Drops the local player's entry right after sendIdleOnce applied the idle pose to it.
        if (self != null) GestureState.remove(self.getUUID());
        DorlaLixClient.LOGGER.info("[Gesture] disabled");
        return CaptureStartResult.ok();
    }

    /** Per-client-tick driver: claim the frame, apply crouch, publish pose. */
    public static void tick() {
        if (!enabled) return;
        VideoPublisher publisher = VideoPublisher.getInstance();
        if (publisher == null) return;

        // Lost the webcam lease → stand down instead of running without a camera.
        if (!publisher.holdsWebcamCapture(VideoPublisher.CaptureHolder.GESTURE)) {
            DorlaLixClient.LOGGER.warn("[Gesture] webcam lease lost — disabling gesture detection");
            // setEnabled is synchronized, so this tick-thread call serializes with UI calls that
            // toggle the feature.
            setEnabled(false);
            return;
        }

        long now = System.currentTimeMillis();
        // Frame submission runs at most every 100 ms, while crouch and pose publishing below run
        // on every tick.
        if (now - lastFrameMs >= FRAME_INTERVAL_MS) {
            lastFrameMs = now;
            submitFrame(publisher);
        }
        // A camera that stopped delivering frames holds the lease open without
        // producing any pose; give up and tell the user why.
        if (lastFrameAdvanceMs != 0 && now - lastFrameAdvanceMs > FRAME_STALL_TIMEOUT_MS) {
            DorlaLixClient.LOGGER.warn("[Gesture] no new webcam frames for {} ms (device {}) — disabling gesture detection",
                    now - lastFrameAdvanceMs, publisher.getSelectedWebcamIndex());
            unavailableReason = "camera delivered no frames — try a different camera";
            setEnabled(false);
            return;
        }

        // Crouch is applied, then the pose is published, then stale entries are evicted, all on
        // the client thread.
        CROUCH.applyTick();
        publishPose(now);
        GestureState.evictStale();
    }

    private static void submitFrame(VideoPublisher publisher) {
        // One task in flight: skip the newest frames while inference is busy.
        if (PENDING.get() != null) return;
        // Only the newest frame is looked at; frames that arrive between submissions are never
        // processed.
        VideoPublisher.WebcamFrame frame = publisher.peekWebcamFrame();
        if (frame == null) return;
        // Same frame as last time = nothing new to solve.
        if (frame.counter() == lastSeenFrameCounter) return;
        lastSeenFrameCounter = frame.counter();
        // The stall timer advances only when the counter changes, so a camera repeating the same
        // frame still trips the timeout.
        lastFrameAdvanceMs = System.currentTimeMillis();
        // Reuses the buffer the worker handed back, allocating a new one only when none is
        // waiting.
        int[] buf = RECYCLED.getAndSet(null);
        if (buf == null) buf = new int[INPUT_SAMPLES];
        PENDING.set(new FrameTask(frame, buf));
    }

    /**
     * Area-average downsample to the model's 256x256 input, one R, G and B int
     * per pixel.  The frame is centered in a square and the padding is black.
     * @return false if the frame dimensions are unusable.
     */
    private static boolean downsample(VideoPublisher.WebcamFrame frame, int[] dst) {
        byte[] src = frame.pixels();
        int w = frame.width(), h = frame.height();
        // Rejects empty dimensions and a pixel array shorter than width times height times bytes
        // per pixel; the long product avoids int overflow.
        if (w <= 0 || h <= 0) return false;
        int bpp = frame.pixelFormat() == WebcamCapture.PIXEL_FORMAT_BGRA ? 4 : 3;  // BGRX vs BGR
        if ((long) w * h * bpp > src.length) return false;

        final int size = PoseEstimator.INPUT_SIZE;
        // Letterboxing example: a 640x480 frame gives side 640, padX 0, padY 80 and step 640/256 =
        // 2.
        int side = Math.max(w, h);
        int padX = (side - w) / 2;
        int padY = (side - h) / 2;
        // Each output pixel averages a step-by-step source block; when the frame is smaller than
        // the input, step is 1 and source pixels are repeated.
        int step = Math.max(1, side / size);

        int d = 0;
        for (int y = 0; y < size; y++) {
            // Source row mapping output row y over the square.
            int sy0 = (y * side / size) - padY;
            for (int x = 0; x < size; x++) {
                int sx0 = (x * side / size) - padX;
                int rSum = 0, gSum = 0, bSum = 0, n = 0;
                for (int by = 0; by < step; by++) {
                    int sy = sy0 + by;
                    // Samples outside the real image fall in the padding and are skipped, not
                    // counted in n.
                    if (sy < 0 || sy >= h) continue;
                    int rowBase = sy * w;
                    for (int bx = 0; bx < step; bx++) {
                        int sx = sx0 + bx;
                        if (sx < 0 || sx >= w) continue;
                        int s = (rowBase + sx) * bpp;
                        // Source bytes are in B, G, R order at offsets 0, 1 and 2 for both 3- and
                        // 4-byte pixels.
                        bSum += src[s] & 0xFF;
                        gSum += src[s + 1] & 0xFF;
                        rSum += src[s + 2] & 0xFF;
                        n++;
                    }
                }
                // A block lying entirely in the padding produces a black pixel.
                if (n == 0) {
                    dst[d++] = 0; dst[d++] = 0; dst[d++] = 0;
                } else {
                    // The output is written R, G, B, the reverse of the source order, with d
                    // advancing three per pixel.
                    dst[d++] = rSum / n;
                    dst[d++] = gSum / n;
                    dst[d++] = bSum / n;
                }
            }
        }
        return true;
    }

    private static void publishPose(long now) {
        GesturePose pose = latest;
        if (pose == null) return;  // no fresh compute yet — don't touch the network

        // Apply locally every tick; the network send stays on its own throttle.
        applyLocally(pose);

        // Local application above still happens each tick; only the network path is throttled
        // here.
        if (now - lastSendMs < SEND_INTERVAL_MS) return;

        // Losing the person sends one idle pose, then stays silent until tracking resumes.
        if (!pose.isTracking()) {
            sendIdleOnce();
            return;
        }
        // Example: last sent rightArmRaise 30, now 31.5, no other change and same flags; delta 1.5
        // is under 2, so it is sent only once 1000 ms have passed since the last send.
        boolean changed = pose.flags != LAST_SENT.flags
                || pose.maxDeltaDeg(LAST_SENT) >= SEND_DEADBAND_DEG;
        if (!changed && now - lastSendMs < KEEPALIVE_MS) return;

        send(pose);
        LAST_SENT.copyFrom(pose);
        lastSendMs = now;
        // Cleared so that the next loss of tracking or disable sends idle again.
        sentIdle = false;
    }

    private static void sendIdleOnce() {
        // Guards against repeating the idle send on every tick while tracking is lost.
        if (sentIdle) return;
        GesturePose idle = new GesturePose();  // flags = 0
        send(idle);
        applyLocally(idle);
        LAST_SENT.copyFrom(idle);
        // Restarts the send throttle, so a tracking pose cannot follow within SEND_INTERVAL_MS.
        lastSendMs = System.currentTimeMillis();
        sentIdle = true;
    }

    private static void applyLocally(GesturePose pose) {
        LocalPlayer player = Minecraft.getInstance().player;
        // With no local player there is nothing to attach the pose to.
        if (player == null) return;
        GestureState.put(player.getUUID(), pose);
    }

    // --- Diagnostic counters -----------------------------------------------

    private static final AtomicLong SENT = new AtomicLong();

    /**
     * Counts send attempts, including ones whose send threw, since the counter is bumped before
     * the try.
     */
    public static long sentCount() {
        return SENT.get();
    }

    // --- Networking ---------------------------------------------------------

    private static void send(GesturePose pose) {
        SENT.incrementAndGet();
        try {
            // Each angle is packed into one byte by GesturePose.quantize, e.g. 90 degrees gives
            // round(63.5) = 64; flags are narrowed to a byte, and any failure is swallowed so a
            // send problem cannot break the tick.
            DorlaLixClientLoaderAdapter.INSTANCE.sendToServer(new GesturePoseC2S(
                    (byte) pose.flags,
                    GesturePose.quantize(pose.rightArmRaise),
                    GesturePose.quantize(pose.rightArmForward),
                    GesturePose.quantize(pose.leftArmRaise),
                    GesturePose.quantize(pose.leftArmForward),
                    GesturePose.quantize(pose.headYaw),
                    GesturePose.quantize(pose.headPitch)));
        } catch (Throwable ignored) {}
    }

    // --- Inference worker ---------------------------------------------------

    private static synchronized boolean ensureEstimator() {
        // Once built, the estimator is reused across enable and disable cycles until shutdown
        // closes it.
        if (estimator != null) return true;
        if (unavailable) return false;
        try {
            estimator = PoseEstimator.createOrNull();
        } catch (Throwable t) {
            estimator = null;
            DorlaLixClient.LOGGER.warn("[Gesture] ONNX Runtime classes unavailable in this build", t);
        }
        if (estimator == null) {
            unavailable = true;
            // Prefers the runtime loader's own reason and falls back to a generic message.
            unavailableReason = OnnxRuntimeLoader.unavailableReason() != null
                    ? OnnxRuntimeLoader.unavailableReason()
                    : "pose model unavailable in this build";
            return false;
        }
        return true;
    }

    private static void startWorker() {
        // Guards against a second thread if the worker is already running.
        if (workerRunning) return;
        workerRunning = true;
        worker = new Thread(GestureController::workerLoop, "DorlaLix-GesturePose");
        // A daemon thread does not keep the JVM alive, and the lower priority favours the game
        // threads.
        worker.setDaemon(true);
        worker.setPriority(Thread.NORM_PRIORITY - 2);
        worker.start();
    }

    private static void stopWorker() {
        // Clearing the flag ends the loop at its next check; the interrupt wakes it from its 5 ms
        // sleep.
        workerRunning = false;
        Thread t = worker;
        worker = null;
        if (t != null) {
            t.interrupt();
            // Waits for an in-flight inference to finish before the estimator can be closed.
            try {
                t.join();
            } catch (InterruptedException e) {
                // If the caller is interrupted while waiting, the wait ends and the caller's
                // interrupt flag is restored.
                Thread.currentThread().interrupt();
            }
        }
        // Drops a queued task so a stale frame is not processed after the next enable.
        PENDING.set(null);
    }

    private static void workerLoop() {
        while (workerRunning) {
            // Taking and clearing in one step lets submitFrame queue the next frame while this one
            // is processed.
            FrameTask task = PENDING.getAndSet(null);
            if (task == null) {
                // Polls every 5 ms for new work; an interrupt during the sleep ends the loop.
                try { Thread.sleep(5); } catch (InterruptedException e) {
                    Thread.currentThread().interrupt();
                    break;
                }
                continue;
            }
            int[] buf = task.buf;
            try {
                // Unusable dimensions skip the frame; the finally block returns the buffer as
                // well.
                if (!downsample(task.frame, buf)) {
                    RECYCLED.set(buf);
                    continue;
                }
                PoseEstimator est = estimator;
                // Without an estimator the thread exits, and the finally block still returns the
                // buffer.
                if (est == null) { RECYCLED.set(buf); return; }
                float[] kp = est.infer(buf);
                if (kp != null) {
                    long now = System.currentTimeMillis();
                    // Seconds since the previous successful solve, e.g. 130 ms apart gives 0.13;
                    // the first solve assumes 0.1 s, and the 1 ms floor keeps the step above zero.
                    float dt = lastSolveMs == 0 ? 0.1f : Math.max(0.001f, (now - lastSolveMs) / 1000f);
                    lastSolveMs = now;
                    float[] world = est.worldLandmarks();
                    // Does nothing unless a recording is active.
                    GestureRecorder.record(kp, world, est.roiDepth());
                    latestKeypoints = kp.clone();
                    GesturePose pose = new GesturePose();
                    SOLVER.solve(kp, world, dt, pose);
                    // Published only after solve has filled it completely.
                    latest = pose;
                    CROUCH.update(world, kp, SOLVER.torsoFrame(), pose.isTracking());
                } else {
                    // With no keypoints the crouch driver is told nothing is tracked, while latest
                    // keeps the previous pose.
                    CROUCH.update(null, null, null, false);
                }
            } catch (Throwable t) {
                // Errors are logged and the loop goes on to the next frame instead of killing the
                // thread.
                DorlaLixClient.LOGGER.warn("[Gesture] worker error", t);
            } finally {
                RECYCLED.set(buf);
            }
        }
    }

    public static void shutdown() {
        // Disabling first joins the worker, so the estimator is not in use when it is closed
        // below.
        setEnabled(false);
        GestureState.clear();
        synchronized (GestureController.class) {
            if (estimator != null) {
                estimator.close();
                estimator = null;
            }
        }
    }
}
