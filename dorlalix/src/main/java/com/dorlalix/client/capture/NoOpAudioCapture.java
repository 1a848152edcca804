package com.dorlalix.client.capture;

/** Silent placeholder {@link AudioCapture} for when the platform has no capture backend. */
final class NoOpAudioCapture implements AudioCapture {
    @Override public void start() { /* no-op */ }
    @Override public void stop() { /* no-op */ }
    @Override public byte[] drainPcmBuffer() { return null; }
    /**
     * Reports 48 kHz stereo although it never yields samples, so format queries still get usable
     * values.
     */
    @Override public int getSampleRate() { return 48_000; }
    @Override public int getChannels() { return 2; }
    /**
     * Always false, so callers can tell no capture backend is present.
     */
    @Override public boolean isRunning() { return false; }
}
