package com.dorlalix.client.voice;

import com.dorlalix.client.DorlaLixClient;
import com.dorlalix.client.capture.AudioCapture;
import com.dorlalix.client.voice.codec.MicResampler;
import com.dorlalix.client.voice.codec.OpusVoiceCodec;
import com.dorlalix.client.voice.dsp.VoiceDsp;

import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

/**
 * Captures the local microphone, resamples it, runs the optional DSP
 * (echo cancellation, noise suppression, auto gain) on 10 ms blocks, encodes
 * 20 ms Opus frames and hands them to a {@link FrameSink} (the relay client).
 *
 * <p>Runs its own capture thread.
 */
public final class MicTransmitter {

    /** Speaking indicator: level above which the indicator lights, and how long it
     *  stays lit after the last loud frame. */
    private static final double SPEAKING_THRESHOLD_DBFS = -50.0;
    /**
     * The speaking hold of 250 ms bridges short gaps between syllables so the indicator does not
     * flicker frame by frame.
     */
    private static final long SPEAKING_HOLD_NANOS      = 250_000_000L;

    /** Simple noise gate: once no frame has been above this level for the hold
     *  time, frames are not transmitted, so a quiet room sends nothing at all. */
    private static final double GATE_THRESHOLD_DBFS = -60.0;
    /**
     * The gate hold of 400 ms is longer than the speaking hold, so trailing soft speech is still
     * sent after the indicator goes dark.
     */
    private static final long GATE_HOLD_NANOS       = 400_000_000L;

    /** How long {@link #stop()} waits for the capture thread before deeming it
     *  unresponsive (logged, not fatal). */
    private static final long STOP_JOIN_TIMEOUT_MS = 1500L;

    /** Transport callback for one encoded frame. */
    public interface FrameSink {
        void send(long seq, byte[] opus);
    }

    private final FrameSink sink;
    private volatile boolean running;
    private volatile boolean muted;
    private volatile Thread thread;
    /**
     * Only the capture thread touches seq, so it needs no synchronization; it advances only on
     * frames actually handed to the sink, so gated or muted stretches leave no gaps.
     */
    private long seq = 0;
    private volatile VoiceDsp dsp;
    private volatile long speakingUntilNanos;
    private volatile long gateOpenUntilNanos;

    // Startup handshake: the capture thread counts the latch down once the
    // first PCM data arrives from the device (proof the mic opened), or when it
    // exits without data. A deadline-bounded await lets callers fail fast.
    private final CountDownLatch startLatch = new CountDownLatch(1);
    /**
     * Written once by the capture thread before the latch opens; the countDown gives readers of
     * awaitStarted a happens-before edge, so they see the final value.
     */
    private volatile com.dorlalix.client.capture.CaptureStartResult startResult;

    /** True for a short hold-over after the mic level crossed the speaking
     *  threshold. Always false while muted. */
    public boolean isSpeaking() {
        return !muted && System.nanoTime() < speakingUntilNanos;
    }

    public MicTransmitter(FrameSink sink) {
        this.sink = sink;
    }

    /** While muted, frames are not transmitted (the thread keeps capturing
     *  so unmuting is instant). */
    public void setMuted(boolean muted) { this.muted = muted; }
    public boolean isMuted()            { return muted; }

    /** Live DSP so the mixer can feed the echo-cancellation *reverse* stream. */
    public VoiceDsp getDsp() { return dsp; }

    /** Start (or no-op if already running) the capture thread. */
    public void start() {
        // This check-then-set is not atomic, so start is expected to be called from a single
        // thread; the latch is also single-use, so a restarted instance will not signal start a
        // second time.
        if (running) return;
        running = true;
        thread = new Thread(this::run, "dorlalix-voice-mic");
        thread.setDaemon(true);
        thread.start();
    }

    /**
     * Signal the capture thread to exit and join it (bounded). The capture thread
     * always closes the mic + DSP in its {@code finally}. Interrupting the thread
     * unblocks an in-flight {@code Thread.sleep}; the bounded join guarantees the
     * caller never hangs if the thread does not exit.
     */
    public void stop() {
        running = false;
        Thread t = thread;
        // Skipping self-join avoids a deadlock if stop is ever called from the capture thread
        // itself, for instance through a sink callback.
        if (t != null && t != Thread.currentThread()) {
            t.interrupt();
            try {
                t.join(STOP_JOIN_TIMEOUT_MS);
            } catch (InterruptedException ignored) {
                // The interrupt flag is restored so the caller's own cancellation is not
                // swallowed; the alive check below still runs.
                Thread.currentThread().interrupt();
            }
            if (t.isAlive()) {
                DorlaLixClient.LOGGER.warn(
                    "[Voice] Mic capture thread did not exit within {} ms",
                    STOP_JOIN_TIMEOUT_MS);
            }
        }
    }

    /**
     * Block until the capture thread has received its first PCM data or exited.
     * Returns the result recorded by the capture thread
     * ({@link com.dorlalix.client.capture.CaptureStartResult#ok()} on first
     * data), or a failure result if the deadline passes (the thread is then
     * stopped) or the wait is interrupted.
     */
    public com.dorlalix.client.capture.CaptureStartResult awaitStarted(long timeoutMs) {
        try {
            if (!startLatch.await(timeoutMs, TimeUnit.MILLISECONDS)) {
                // On timeout the capture thread is stopped so a device that opened late does not
                // keep capturing with nobody waiting for it.
                stop();
                return com.dorlalix.client.capture.CaptureStartResult.fail(
                    com.dorlalix.client.capture.CaptureFailureReason.UNKNOWN,
                    "mic first frame not received within " + timeoutMs + " ms");
            }
        } catch (InterruptedException e) {
            Thread.currentThread().interrupt();
            return com.dorlalix.client.capture.CaptureStartResult.fail(
                com.dorlalix.client.capture.CaptureFailureReason.UNKNOWN,
                "interrupted awaiting mic start");
        }
        com.dorlalix.client.capture.CaptureStartResult r = startResult;
        // A null result after the latch opened cannot come from the capture thread, which always
        // sets a result before counting down; ok is a fallback only.
        return r != null ? r : com.dorlalix.client.capture.CaptureStartResult.ok();
    }

    // ---- internal capture pump --------------------------------------------------------------

    private void run() {
        AudioCapture mic = null;
        try {
            mic = com.dorlalix.client.capture.CaptureFactory.createMicCapture();
            mic.start(com.dorlalix.client.config.DorlaLixClientConfig.getVoiceInputDevice());
            MicResampler resampler = null;
            OpusVoiceCodec codec = new OpusVoiceCodec();

            boolean aec = com.dorlalix.client.config.DorlaLixClientConfig.isVoiceAecEnabled();
            boolean ns  = com.dorlalix.client.config.DorlaLixClientConfig.isVoiceNoiseSuppression();
            boolean agc = com.dorlalix.client.config.DorlaLixClientConfig.isVoiceAutoGain();
            // If the native APM can't load on this platform, run with DSP
            // disabled so voice stays usable.
            try {
                // Catching Throwable covers errors from native library loading as well as
                // exceptions, which a plain Exception catch would miss.
                dsp = new VoiceDsp(aec, ns, agc);
            } catch (Throwable t) {
                DorlaLixClient.LOGGER.warn("[Voice] APM unavailable, running without DSP: {}", t.toString());
            }
            DorlaLixClient.LOGGER.info("[Voice] Mic transmit thread started (DSP={})", dsp != null);

            // Buffers: the APM processes 480-sample blocks, two make one 20 ms Opus frame.
            final int blk = 480, frame = OpusVoiceCodec.FRAME_SAMPLES;
            short[] block = new short[blk];
            short[] out48 = new short[frame];
            int filled = 0;
            long dspNanos = 0;
            int dspBlocks = 0;

            while (running) {
                byte[] buf = mic.drainPcmBuffer();
                // The 5 ms sleep keeps an idle device from spinning the thread while staying well
                // under one 10 ms block of latency.
                if (buf == null || buf.length == 0) { Thread.sleep(5); continue; }
                if (resampler == null) {
                    // The resampler is built lazily because the device's sample rate and channel
                    // count are known only once data flows.
                    resampler = new MicResampler(mic.getSampleRate(), mic.getChannels());
                    DorlaLixClient.LOGGER.info(
                        "[Voice] Mic capture format: {} Hz, {} ch",
                        mic.getSampleRate(), mic.getChannels());
                    // First data means the input device opened and is producing data —
                    // mark success exactly once for start-handshake callers.
                    if (startResult == null) {
                        startResult = com.dorlalix.client.capture.CaptureStartResult.ok();
                        startLatch.countDown();
                    }
                }
                // The resampler buffers leftovers, so device reads of any length still yield whole
                // 480-sample blocks.
                resampler.accept(buf, buf.length);

                while (resampler.available() >= blk) {
                    resampler.pull(block, blk);
                    // Capture-side DSP in place.
                    if (dsp != null) {
                        long t0 = System.nanoTime();
                        dsp.processCapture(block);
                        dspNanos += System.nanoTime() - t0;
                        dspBlocks++;
                    }
                    System.arraycopy(block, 0, out48, filled, blk);
                    filled += blk;

                    if (filled >= frame) {
                        // Manual gain applies only while auto gain is off.
                        if (!com.dorlalix.client.config.DorlaLixClientConfig.isVoiceAutoGain()) {
                            int gainDb = com.dorlalix.client.config.DorlaLixClientConfig.getVoiceMicGainDb();
                            // Decibels become a linear factor by 10^(dB/20): +6 dB gives about
                            // 2.0, and -6 dB about 0.5.
                            if (gainDb != 0) applyGain(out48, (float) Math.pow(10.0, gainDb / 20.0));
                        }
                        double level = frameDbfs(out48);
                        long now = System.nanoTime();
                        if (level > SPEAKING_THRESHOLD_DBFS)
                            speakingUntilNanos  = now + SPEAKING_HOLD_NANOS;
                        if (level > GATE_THRESHOLD_DBFS)
                            gateOpenUntilNanos  = now + GATE_HOLD_NANOS;
                        // A frame is gated when no frame has passed the gate threshold within the
                        // last 400 ms; the frame that reopens the gate is itself sent.
                        boolean gated = now >= gateOpenUntilNanos;
                        // Feed the stream listener the processed audio (after DSP and
                        // gain), or silence while muted.
                        if (com.dorlalix.client.audio.MicStreamTap.isActive()) {
                            // While muted the tap still receives one call per frame, so its timing
                            // stays continuous with silence in place of audio.
                            if (muted)  com.dorlalix.client.audio.MicStreamTap.offerSilence();
                            else        com.dorlalix.client.audio.MicStreamTap.offer(out48);
                        }
                        // Encoding runs even when the frame will not be sent, which keeps the
                        // codec's internal state continuous across gate and mute changes.
                        byte[] opus = codec.encode(out48);
                        // Send only when not muted and the noise gate is open.
                        if (opus != null && !muted && !gated) sink.send(seq++, opus);
                        filled = 0;
                    }

                    // 500 blocks of 10 ms make about 5 s of audio between debug lines.
                    if (dspBlocks >= 500) { // ~5 s
                        DorlaLixClient.LOGGER.debug("[Voice] APM avg {} us per 10 ms block",
                            (dspNanos / dspBlocks) / 1000);
                        dspNanos = 0; dspBlocks = 0;
                    }
                }
            }
        } catch (InterruptedException ignored) {
            Thread.currentThread().interrupt();
        } catch (Exception e) {
            DorlaLixClient.LOGGER.error("[Voice] Mic transmit error: {}", e.getMessage());
            // Capture failed inside the capture thread. Fail the start
            // handshake so the caller doesn't wait out the full deadline.
            if (startResult == null) {
                startResult = com.dorlalix.client.capture.CaptureStartResult.fail(
                    com.dorlalix.client.capture.CaptureFailureReason.DEVICE_BUSY,
                    "mic capture failed to open: " + e.getMessage());
            }
        } finally {
            // Stop errors are ignored so that DSP cleanup and the latch release below always run.
            if (mic != null) try { mic.stop(); } catch (Exception ignored) {}
            VoiceDsp d = dsp;
            if (d != null) { d.close(); dsp = null; }
            // Ensure the start latch is always released and has a result, even
            // if the thread exits before any data arrived.
            if (startResult == null) {
                startResult = com.dorlalix.client.capture.CaptureStartResult.fail(
                    com.dorlalix.client.capture.CaptureFailureReason.UNKNOWN,
                    "mic capture thread exited before first frame");
            }
            // Counting down again after a success is harmless, since the latch is already at zero.
            startLatch.countDown();
            DorlaLixClient.LOGGER.info("[Voice] Mic transmit stopped");
        }
    }

    /**
     * Results are clamped to the 16-bit range, so strong gain clips instead of wrapping around to
     * the opposite sign.
     */
    private static void applyGain(short[] a, float gain) {
        for (int i = 0; i < a.length; i++) {
            int v = Math.round(a[i] * gain);
            if (v > Short.MAX_VALUE) v = Short.MAX_VALUE;
            else if (v < Short.MIN_VALUE) v = Short.MIN_VALUE;
            a[i] = (short) v;
        }
    }

    private static double frameDbfs(short[] a) {
        double sumSq = 0;
        for (short s : a) { double n = s / 32768.0; sumSq += n * n; }
        // This is the RMS of samples normalized to [-1, 1); a full-scale square wave gives about 0
        // dBFS.
        double rms = Math.sqrt(sumSq / a.length);
        // Digital silence would give log10(0) = -infinity; it is reported as a -90 dBFS floor
        // instead.
        if (rms <= 1e-7) return -90.0;
        return Math.max(-90.0, 20.0 * Math.log10(rms));
    }
}
