package com.dorlalix.client.audio;

import com.dorlalix.client.DorlaLixClient;
import com.dorlalix.client.capture.LinuxNativeLib;

/**
 * {@link AudioSink} backed by the native PipeWire/PulseAudio playback C ABI.
 *
 * <p>Bounded latency, drop-when-full, pacing on/off, and a {@code Integer.MAX_VALUE} sentinel
 * from {@link #available()} when pacing is off.
 *
 * <h3>State machine</h3>
 * <pre>{@code
 *   tryOpen() ──► open OK  ──► usable
 *               └─ open fails ► null
 *
 *   usable ──write()──► dorlalix_audio_play_write()
 *   usable ──close()──► dorlalix_audio_play_close()
 * }</pre>
 *
 * <h3>Pacing cushion</h3>
 * The native ring has no client-visible capacity, so {@link #available()} measures headroom
 * against a cushion derived from the audio-server quantum: {@code max(2.5*quantum, 80ms)},
 * clamped to 250ms. Until the quantum is known a 160ms fallback is used.
 */
public final class LinuxNativeAudioSink implements AudioSink {
    private static final int FLOOR_MS = 80;   // lower bound of the pacing cushion
    private static final int CEIL_MS = 250;   // upper bound of the pacing cushion
    private static final int DEFAULT_MS = 160; // pre-quantum-query fallback
    private static final long MAX_BLOCK_MS = 250L; // longest write() waits for room before dropping

    private final LinuxNativeLib lib;
    private final int handle;
    private final boolean pacing;
    private final int bytesPerMs;        // sampleRate * channels * 2 / 1000, for ms↔bytes conversion
    private volatile int targetBytes;    // latched once quantum is known; starts at DEFAULT_MS fallback
    private volatile boolean targetLatched;
    private volatile boolean closed;

    private LinuxNativeAudioSink(LinuxNativeLib lib, int handle, boolean pacing, int bytesPerMs) {
        this.lib = lib;
        this.handle = handle;
        this.pacing = pacing;
        this.bytesPerMs = bytesPerMs;
        // Floor of 2048 bytes keeps a usable cushion even when bytesPerMs is tiny; at 48 kHz
        // stereo bytesPerMs is 192, so the fallback is 30720 bytes.
        this.targetBytes = Math.max(2048, DEFAULT_MS * bytesPerMs);
    }

    /**
     * Open a native playback stream. Returns {@code null} if the .so failed to load or the
     * native playback open failed; the open failure is info-logged with its return code.
     */
    public static LinuxNativeAudioSink tryOpen(int sampleRate, int channels, boolean pacing) {
        LinuxNativeLib lib = LinuxNativeLib.get();
        if (lib == null) return null;

        int handle = lib.dorlalix_audio_play_open(sampleRate, channels);
        if (handle < 0) {
            DorlaLixClient.LOGGER.info("[AudioSink] native playback open failed (rc={})", -handle);
            return null;
        }
        // Assumes 16-bit samples (2 bytes each). Clamped to at least 1 so later divisions by
        // bytesPerMs never divide by zero; e.g. 48000 Hz stereo gives 192.
        int bpm = Math.max(1, (sampleRate * channels * 2) / 1000);
        DorlaLixClient.LOGGER.info(
                "[AudioSink] native Linux playback open (handle={}, backend={}, pacing={})",
                handle, lib.dorlalix_audio_play_get_backend(), pacing);
        return new LinuxNativeAudioSink(lib, handle, pacing, bpm);
    }

    /**
     * Lazy-latch the pacing target once the native stream has published a quantum. Idempotent —
     * the first call that finds a positive quantum commits the target; subsequent calls reuse it.
     * Returns the current cushion target in bytes.
     */
    private int resolveTargetBytes() {
        // Once latched the native quantum is never queried again, so a later quantum change does
        // not move the cushion.
        if (targetLatched) return targetBytes;
        int q = lib.dorlalix_audio_play_quantum_bytes(handle);
        if (q <= 0) return targetBytes; // not yet known; keep fallback
        // Example at 48 kHz stereo with a 1024-frame quantum (4096 bytes): 2.5x is 10240 bytes,
        // below the 80ms floor of 15360, so the floor wins.
        int t = (q * 5) / 2;            // 2.5x quantum
        int floorBytes = FLOOR_MS * bytesPerMs;
        int ceilBytes  = CEIL_MS  * bytesPerMs;
        if (t < floorBytes) t = floorBytes;
        if (t > ceilBytes)  t = ceilBytes;
        targetBytes = t;
        targetLatched = true;
        DorlaLixClient.LOGGER.info(
                "[AudioSink] pacing cushion latched: quantum={}B target={}B (~{}ms)",
                q, t, t / bytesPerMs);
        return t;
    }

    @Override
    public int available() {
        if (closed) return 0;
        // Integer.MAX_VALUE tells callers there is no headroom limit when pacing is off.
        if (!pacing) return Integer.MAX_VALUE;
        int occ = lib.dorlalix_audio_play_pending(handle);
        // A negative pending count is a native error; report no room rather than a bogus size.
        if (occ < 0) return 0;
        int room = resolveTargetBytes() - occ;
        return room > 0 ? room : 0;
    }

    @Override
    public void write(byte[] pcm, int off, int len) {
        if (closed || len <= 0) return;
        byte[] src;
        // Only copy when a sub-range is passed, because the native write takes the array from
        // index 0.
        if (off == 0 && len == pcm.length) {
            src = pcm;
        } else {
            src = new byte[len];
            System.arraycopy(pcm, off, src, 0, len);
        }

        if (pacing) {
            // Bounded wait: sleep until the queued audio leaves room for this block, or drop the
            // block once the MAX_BLOCK_MS cap elapses.
            int target = resolveTargetBytes();
            long deadline = System.nanoTime() + MAX_BLOCK_MS * 1_000_000L;
            while (!closed) {
                int occ = lib.dorlalix_audio_play_pending(handle);
                if (occ < 0) return;
                // An empty queue always accepts the block, even if len alone exceeds the target,
                // so oversized blocks are not dropped forever.
                if (occ == 0 || occ + len <= target) break;
                // The block is dropped rather than queued once MAX_BLOCK_MS passes, keeping
                // latency bounded at the cost of audio.
                if (System.nanoTime() >= deadline) return;
                try {
                    Thread.sleep(1);
                } catch (InterruptedException e) {
                    // Restore the interrupt flag so the caller can still see it; the block is
                    // dropped.
                    Thread.currentThread().interrupt();
                    return;
                }
            }
        }
        // Re-check after waiting, since close() may have run on another thread while sleeping.
        if (closed) return;
        lib.dorlalix_audio_play_write(handle, src, len);
    }

    @Override
    public void flush() {
        // No-op: the native playback stream has no discard operation.
    }

    @Override
    public void close() {
        if (closed) return;
        // Set before the native close so concurrent write() and available() calls stop touching
        // the handle.
        closed = true;
        // Failures from the native close are swallowed so close() never throws.
        try { lib.dorlalix_audio_play_close(handle); } catch (Throwable ignored) {}
    }
}
