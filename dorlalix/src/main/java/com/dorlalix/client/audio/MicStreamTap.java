package com.dorlalix.client.audio;

import java.util.concurrent.ArrayBlockingQueue;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.atomic.AtomicLong;

/**
 * Side-channel that hands raw mic PCM frames from a producer to a consumer thread.
 *
 * <p>While {@link #isActive()}, producers copy each mic frame here via {@link #offer(short[])}
 * and a consumer drains them with {@link #poll()}.</p>
 *
 * <p>The bounded queue prevents runaway memory if the consumer can't keep up. {@link #offer(short[])}
 * drops the oldest frame on overflow. {@link #offerSilence()} follows the same policy and
 * enqueues one zero-filled frame.</p>
 */
public final class MicStreamTap {
    /** Mono 48 kHz 20 ms PCM frame size — 960 samples. */
    public static final int FRAME_SAMPLES = 960;

    /** Cap to ~1 s of 20 ms frames. */
    private static final int CAPACITY = 50;

    /**
     * Static queue: there is one tap per process, shared by every producer and consumer.
     */
    private static final BlockingQueue<short[]> QUEUE = new ArrayBlockingQueue<>(CAPACITY);
    private static final AtomicLong DROPPED = new AtomicLong();

    private static volatile boolean active;

    private MicStreamTap() {}

    /** Mark the tap live and reset state. */
    public static void activate() {
        // Clear before setting active so stale frames from a previous session are not delivered.
        QUEUE.clear();
        DROPPED.set(0);
        active = true;
    }

    /** Drain and deactivate. */
    public static void deactivate() {
        // Deactivate first so producers stop adding frames before the queue is cleared.
        active = false;
        QUEUE.clear();
    }

    public static boolean isActive() { return active; }

    /** Queues a clone of {@code frame} so the producer can reuse its buffer. */
    public static void offer(short[] frame) {
        if (!active) return;
        // Cloned because the caller may reuse its buffer after offer returns.
        short[] copy = frame.clone();
        // Drop-oldest loop: keeps the newest audio. If a consumer empties the queue in between,
        // poll returns null and the frame is skipped rather than spinning.
        while (!QUEUE.offer(copy)) {
            // Queue full — drop the oldest and try again.
            if (QUEUE.poll() == null) break;
            DROPPED.incrementAndGet();
        }
    }

    /** Offer one zero-filled mono 20 ms frame. */
    public static void offerSilence() {
        if (!active) return;
        // A fresh array per call, since a consumer may hold earlier silence frames.
        short[] silence = new short[FRAME_SAMPLES];
        while (!QUEUE.offer(silence)) {
            if (QUEUE.poll() == null) break;
            DROPPED.incrementAndGet();
        }
    }

    /** Take one frame from the queue without blocking. Returns {@code null} when the queue is empty. */
    public static short[] poll() {
        return QUEUE.poll();
    }

    public static long droppedFrames() { return DROPPED.get(); }
}
