package com.dorlalix.client.audio;

import com.dorlalix.client.capture.AndroidCaptureBridge;

/**
 * Plays a remote peer's PCM: each decoded block of raw PCM is sent to the Android host app over the
 * {@link AndroidCaptureBridge} via a MSG_PLAY_FRAME message.
 *
 * <p>When pacing is enabled, playback is <em>real-time paced</em>: each write sleeps so output runs
 * at the true sample-rate. If the producer falls behind, the deadline is re-synced so the backlog
 * never grows.
 */
public final class AndroidBridgeAudioSink implements AudioSink {

    /**
     * Passed unchanged to every bridge call, so it must match a sink number the host opened in
     * playOpen.
     */
    private final int sink;       // AndroidCaptureBridge SINK_VOICE / SINK_STREAM
    private final int sampleRate; // frames per second per channel
    private final int channels;
    private final boolean pacing; // false = no client-side real-time sleep

    private volatile boolean open = true;
    private long nextDeadlineNanos = 0L; // software clock for real-time pacing

    public AndroidBridgeAudioSink(int sink, int sampleRate, int channels, boolean pacing) {
        this.sink = sink;
        this.sampleRate = sampleRate;
        this.channels = channels;
        this.pacing = pacing;
        // The host sink is opened as a side effect of construction; close() is the only place that
        // closes it.
        AndroidCaptureBridge.get().playOpen(sink, sampleRate, channels);
    }

    @Override public int available() { return Integer.MAX_VALUE; }

    @Override public void write(byte[] pcm, int off, int len) {
        // Writes after close() are dropped silently, so no frame reaches the host once playClose
        // has been sent.
        if (!open || len <= 0) return;
        AndroidCaptureBridge.get().playFrame(sink, pcm, off, len);
        if (pacing) paceRealtime(len); // real-time pace client-side
    }

    /** Sleeps so this PCM block is "played" no faster than real-time; re-syncs if we lag behind. */
    private void paceRealtime(int len) {
        // Assumes 16-bit samples; the max(1, ...) keeps a zero channel count from dividing by
        // zero.
        int bytesPerFrame = Math.max(1, channels * 2); // 16-bit PCM
        // Example: 3840 bytes of stereo 48 kHz is 3840 / 4 / 48000 = 0.02 s, so durNanos is
        // 20,000,000.
        double seconds = (double) len / bytesPerFrame / (double) sampleRate;
        long durNanos = (long) (seconds * 1_000_000_000L);
        long now = System.nanoTime();
        // Zero means unanchored, so the first block after construction or flush() starts its clock
        // at the current time.
        if (nextDeadlineNanos == 0L) {
            nextDeadlineNanos = now;
        }
        nextDeadlineNanos += durNanos;
        // Positive means output is ahead of real time; a small negative lag is kept so later
        // blocks can make it up.
        long sleep = nextDeadlineNanos - now;
        if (sleep > 0L) {
            try {
                Thread.sleep(sleep / 1_000_000L, (int) (sleep % 1_000_000L));
            } catch (InterruptedException ie) {
                Thread.currentThread().interrupt();
            }
        } else if (sleep < -100_000_000L) {
            // Fell >100ms behind: re-anchor to drop the backlog rather than burst to catch up.
            nextDeadlineNanos = now;
        }
    }

    /**
     * Re-anchors pacing on the next write, so a gap in playback is not counted as lag.
     */
    @Override public void flush() { nextDeadlineNanos = 0L; }

    @Override public void close() {
        if (!open) return;
        open = false;
        AndroidCaptureBridge.get().playClose(sink);
    }
}
