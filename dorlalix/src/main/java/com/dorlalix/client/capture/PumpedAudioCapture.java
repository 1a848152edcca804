package com.dorlalix.client.capture;

import com.dorlalix.client.DorlaLixClient;
import com.sun.jna.Memory;

/**
 * Common body of the native audio back-ends whose library exposes start / stop / drain /
 * sample-rate / channels ({@link PipeWireAudioCapture}, {@link PipeWireMicCapture},
 * {@link WindowsAudioCapture}, {@link SCAudioCapture}). It works as {@link SCMicCapture} does: a
 * daemon pump thread drains the native buffer into a bounded ring of chunks, which
 * {@link #drainPcmBuffer()} hands out joined; the format the library reports after its first
 * buffer replaces the provisional one. The libraries deliver interleaved float32 little-endian
 * PCM, which is passed on unchanged.
 */
abstract class PumpedAudioCapture implements AudioCapture {

    /** Chunks kept for a slow reader; the oldest is dropped beyond this. */
    private static final int MAX_BUFFER_CHUNKS = 50;
    private static final int DRAIN_BUFFER_BYTES = 65_536;
    private static final int POLL_INTERVAL_MS = 10;

    private final String tag;
    private final int defaultChannels;

    private volatile boolean running;
    private Thread pumpThread;
    private Memory drainBuffer;
    private final PcmChunkRing ring = new PcmChunkRing(MAX_BUFFER_CHUNKS);
    private volatile int sampleRate = 48_000;
    private volatile int channels;
    private volatile String targetDeviceId = "";

    PumpedAudioCapture(String tag, int defaultChannels) {
        this.tag = tag;
        this.defaultChannels = defaultChannels;
        this.channels = defaultChannels;
    }

    /** Whether the native library is loaded. */
    abstract boolean libraryAvailable();

    /** Why the library is not loaded, for the log. */
    abstract String libraryError();

    /** Starts native capture; {@code deviceId} null means the default device. Returns an RC. */
    abstract int nativeStart(String deviceId);

    abstract void nativeStop();

    /** Bytes written into {@code buffer}, 0 when nothing is ready. */
    abstract int nativeDrain(Memory buffer, int length);

    abstract int nativeSampleRate();

    abstract int nativeChannels();

    @Override
    public void start(String deviceId) {
        targetDeviceId = deviceId == null ? "" : deviceId;
        start();
    }

    @Override
    public void start() {
        if (running) stop();
        if (!libraryAvailable()) {
            DorlaLixClient.LOGGER.warn("[{}] cannot start, native library unavailable: {}", tag, libraryError());
            return;
        }
        String id = targetDeviceId;
        int rc = nativeStart(id == null || id.isEmpty() ? null : id);
        if (rc != 0) {
            // running stays false, so isRunning() tells the caller and drainPcmBuffer() gives null.
            DorlaLixClient.LOGGER.warn("[{}] start returned {} ({})", tag, rc, CaptureFailureReason.fromRc(rc));
            return;
        }
        int sr = nativeSampleRate();
        int ch = nativeChannels();
        sampleRate = sr > 0 ? sr : 48_000;
        channels = ch > 0 ? ch : defaultChannels;
        drainBuffer = new Memory(DRAIN_BUFFER_BYTES);
        running = true;
        pumpThread = PumpThreads.start(this::pumpLoop, "DorlaLix-" + tag + "Pump");
        DorlaLixClient.LOGGER.info("[{}] capture started (provisional {} Hz, {} ch)", tag, sampleRate, channels);
    }

    @Override
    public void stop() {
        boolean wasRunning = running;
        running = false;
        PumpThreads.join(pumpThread, 3_000);
        pumpThread = null;
        if (wasRunning && libraryAvailable()) {
            try {
                nativeStop();
            } catch (Throwable e) {
                DorlaLixClient.LOGGER.warn("[{}] stop threw: {}", tag, e.getMessage());
            }
        }
        ring.clear();
        drainBuffer = null;
        if (wasRunning) DorlaLixClient.LOGGER.info("[{}] capture stopped", tag);
    }

    @Override
    public byte[] drainPcmBuffer() {
        return ring.drain();
    }

    @Override public int getSampleRate() { return sampleRate; }
    @Override public int getChannels() { return channels; }
    @Override public boolean isRunning() { return running; }

    private void pumpLoop() {
        Memory buffer = drainBuffer;
        boolean formatConfirmed = false;
        while (running) {
            int n = nativeDrain(buffer, DRAIN_BUFFER_BYTES);
            if (n > 0) {
                if (!formatConfirmed) {
                    formatConfirmed = true;
                    int sr = nativeSampleRate();
                    int ch = nativeChannels();
                    if (sr > 0) sampleRate = sr;
                    if (ch > 0) channels = ch;
                    DorlaLixClient.LOGGER.info("[{}] format confirmed: {} Hz, {} ch", tag, sampleRate, channels);
                }
                ring.add(buffer.getByteArray(0, n));
            } else {
                try {
                    Thread.sleep(POLL_INTERVAL_MS);
                } catch (InterruptedException e) {
                    Thread.currentThread().interrupt();
                    break;
                }
            }
        }
    }
}
