/*
 * Captures microphone audio through the native macOS library and hands it to a consumer as raw PCM
 * bytes. start opens the native input, records a provisional format, allocates the shared native
 * drain buffer and launches a daemon pump thread. The pump copies each drained block into a
 * bounded deque, which drainPcmBuffer empties under the deque's lock. The volatile running flag is
 * the only signal that ends the pump; stop clears it, waits for the thread, then stops the native
 * input.
 */
package com.dorlalix.client.capture;

import com.dorlalix.client.DorlaLixClient;
import com.sun.jna.Memory;

import java.nio.charset.StandardCharsets;
import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

/**
 * AudioCapture backed by the native macOS microphone capture in {@link SCCaptureLib}.
 *
 * <p>A daemon pump thread drains the native mic buffer and keeps a rolling
 * buffer of PCM chunks for the media thread to encode.</p>
 *
 * <p>If the native start fails (e.g. permission denied),
 * {@code drainPcmBuffer} will return null.</p>
 */
public class SCMicCapture implements AudioCapture {

    /** Max chunks kept in the rolling buffer; the oldest is dropped beyond this. */
    private static final int MAX_BUFFER_CHUNKS = 50;
    /**
     * Size of the native block reused for every drain; each call copies at most this many bytes.
     */
    private static final int DRAIN_BUFFER_BYTES = 65_536;
    /**
     * Sleep taken only after a drain returns nothing, so queued audio is read back to back.
     */
    private static final int POLL_INTERVAL_MS = 20;

    /**
     * Volatile because start and stop write it on the caller's thread while pumpLoop reads it on
     * the pump thread.
     */
    private volatile boolean running;
    private Thread pumpThread;
    private final ArrayDeque<byte[]> pcmRingBuffer = new ArrayDeque<>();

    // Current device-reported format. Confirmed by the first real buffer the
    // native pipeline returns (provisional until then).
    private volatile int sampleRate = 48_000;
    private volatile int channels = 1;
    /**
     * An empty string stands for the default input and is turned into null for the native call.
     */
    private volatile String targetDeviceId = "";

    private Memory drainBuffer;

    @Override
    public void start(String deviceId) {
        this.targetDeviceId = deviceId == null ? "" : deviceId;
        start();
    }

    @Override
    public void start() {
        // Stopping first keeps a second pump thread from sharing the same native drain buffer.
        if (running) stop();
        if (!SCCaptureLib.available()) {
            DorlaLixClient.LOGGER.warn(
                    "[SCMic] cannot start — dylib unavailable: {}",
                    SCCaptureLib.loadError());
            return;
        }
        int rc = SCCaptureLib.get().dorlalix_mic_start(
                targetDeviceId == null || targetDeviceId.isEmpty() ? null : targetDeviceId);
        if (rc != 0) {
            DorlaLixClient.LOGGER.warn(
                    "[SCMic] start returned {} — likely Microphone permission denied", rc);
            return;
        }

        sampleRate = SCCaptureLib.get().dorlalix_mic_get_sample_rate();
        channels = SCCaptureLib.get().dorlalix_mic_get_channels();
        // Non-positive readings fall back to 48 kHz mono so consumers never see a zero format.
        if (sampleRate <= 0) sampleRate = 48_000;
        if (channels <= 0) channels = 1;
        // Allocated before running is set and the thread starts, because pumpLoop drains into it
        // straight away.
        drainBuffer = new Memory(DRAIN_BUFFER_BYTES);

        running = true;

        pumpThread = new Thread(this::pumpLoop, "DorlaLix-SCMicPump");
        pumpThread.setDaemon(true);
        pumpThread.start();

        DorlaLixClient.LOGGER.info(
                "[SCMic] microphone capture started (provisional {}Hz, {}ch — confirmed on first buffer)",
                sampleRate, channels);
    }

    @Override
    public void stop() {
        running = false;

        if (pumpThread != null) {
            // Waits up to three seconds for pumpLoop to see running false; the native stop and
            // buffer release follow either way.
            try { pumpThread.join(3_000); } catch (InterruptedException ignored) {}
            pumpThread = null;
        }

        if (SCCaptureLib.available()) {
            try {
                SCCaptureLib.get().dorlalix_mic_stop();
            } catch (Throwable t) {
                DorlaLixClient.LOGGER.warn(
                        "[SCMic] stop threw: {}", t.getMessage());
            }
        }

        synchronized (pcmRingBuffer) {
            pcmRingBuffer.clear();
        }
        drainBuffer = null;
        DorlaLixClient.LOGGER.info("[SCMic] microphone capture stopped");
    }

    @Override
    public byte[] drainPcmBuffer() {
        synchronized (pcmRingBuffer) {
            if (pcmRingBuffer.isEmpty()) return null;

            // Chunks are joined in arrival order; for example 3840- and 1920-byte chunks yield one
            // 5760-byte array, and the deque is then empty. Returns null, not an empty array, when
            // nothing is queued.
            int totalSize = 0;
            for (byte[] chunk : pcmRingBuffer) {
                totalSize += chunk.length;
            }
            byte[] result = new byte[totalSize];
            int offset = 0;
            for (byte[] chunk : pcmRingBuffer) {
                System.arraycopy(chunk, 0, result, offset, chunk.length);
                offset += chunk.length;
            }
            pcmRingBuffer.clear();
            return result;
        }
    }

    @Override
    public int getSampleRate() { return sampleRate; }

    @Override
    public int getChannels() { return channels; }

    @Override
    public boolean isRunning() { return running; }

    @Override
    public boolean supportsDesktopLoopback() {
        // Microphone is the only source here.
        return false;
    }

    @Override
    public MicDevice[] enumerateMicDevices() {
        if (!SCCaptureLib.available()) return new MicDevice[0];
        SCCaptureLib lib = SCCaptureLib.get();
        int count = lib.dorlalix_mic_get_device_count();
        if (count <= 0) return new MicDevice[0];

        byte[] idBuf = new byte[256];
        byte[] nameBuf = new byte[256];
        List<MicDevice> out = new ArrayList<>(count);
        for (int i = 0; i < count; i++) {
            // Zeroing each buffer keeps a longer string from the previous device from trailing
            // after a shorter one, since cstr stops at the first zero byte.
            Arrays.fill(idBuf, (byte) 0);
            Arrays.fill(nameBuf, (byte) 0);
            int rc = lib.dorlalix_mic_get_device_info(i, idBuf, idBuf.length, nameBuf, nameBuf.length);
            if (rc != 0) continue;
            String id = cstr(idBuf);
            String name = cstr(nameBuf);
            if (name.isEmpty()) name = id;
            if (id.isEmpty()) continue;
            // Indexes come from the output size, so they stay contiguous when devices are skipped:
            // if device 1 fails, device 2 is listed at index 1.
            out.add(new MicDevice(out.size(), name, id));
        }
        return out.toArray(new MicDevice[0]);
    }

    private static String cstr(byte[] b) {
        int n = 0;
        while (n < b.length && b[n] != 0) n++;
        return new String(b, 0, n, StandardCharsets.UTF_8);
    }

    private void pumpLoop() {
        boolean formatConfirmed = false;
        while (running) {
            int n = SCCaptureLib.get().dorlalix_mic_drain(drainBuffer, DRAIN_BUFFER_BYTES);
            if (n > 0) {
                // Format is re-read once, on the first non-empty drain; a non-positive reading
                // keeps the value set by start.
                if (!formatConfirmed) {
                    // First real buffer the native pipeline produced: adopt
                    // the format it now reports as confirmed.
                    formatConfirmed = true;
                    int sr = SCCaptureLib.get().dorlalix_mic_get_sample_rate();
                    int ch = SCCaptureLib.get().dorlalix_mic_get_channels();
                    if (sr > 0) sampleRate = sr;
                    if (ch > 0) channels = ch;
                    DorlaLixClient.LOGGER.info(
                            "[SCMic] device format confirmed: {}Hz, {}ch",
                            sampleRate, channels);
                }
                byte[] chunk = drainBuffer.getByteArray(0, n);
                synchronized (pcmRingBuffer) {
                    // With 50 chunks held the oldest is discarded, so a slow consumer loses the
                    // earliest audio instead of memory growing.
                    if (pcmRingBuffer.size() >= MAX_BUFFER_CHUNKS) {
                        pcmRingBuffer.pollFirst();
                    }
                    pcmRingBuffer.addLast(chunk);
                }
            } else {
                try {
                    Thread.sleep(POLL_INTERVAL_MS);
                } catch (InterruptedException e) {
                    // Restores the interrupt flag and leaves the loop, ending the pump even while
                    // running is still true.
                    Thread.currentThread().interrupt();
                    break;
                }
            }
        }
    }
}
