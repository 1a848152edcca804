package com.dorlalix.client.capture;

import java.nio.ByteBuffer;
import java.nio.ByteOrder;

/**
 * {@link AudioCapture} backed by the Android host-app bridge. The host captures the mic / game-audio
 * and streams 16-bit PCM; this converts it to 32-bit float. See {@link AndroidCaptureBridge}.
 */
public final class AndroidAudioCapture implements AudioCapture {

    private final int source; // AndroidCaptureBridge.SOURCE_MIC / SOURCE_GAME_AUDIO
    private final int sampleRate = 48000;
    private final int channels;

    private volatile boolean started;

    public AndroidAudioCapture(int source) {
        this.source = source;
        // Game audio is captured as stereo and the mic as mono; the same count is sent to the host
        // in start().
        this.channels = source == AndroidCaptureBridge.SOURCE_GAME_AUDIO ? 2 : 1;
    }

    @Override public void start() {
        // The width and height slots of the start message carry the sample rate and channel count,
        // and fps 0 marks audio.
        AndroidCaptureBridge.get().start(source, sampleRate, channels, 0);
        started = true;
    }

    @Override public void stop() {
        AndroidCaptureBridge.get().stop(source);
        started = false;
    }

    @Override public byte[] drainPcmBuffer() {
        byte[] s16 = AndroidCaptureBridge.get().drainAudio(source);
        // A single leftover byte cannot form a 16-bit sample, so it is treated as no data.
        if (s16 == null || s16.length < 2) return null;
        return int16ToFloat32(s16, s16.length);
    }

    @Override public int getSampleRate() { return sampleRate; }
    @Override public int getChannels() { return channels; }

    @Override public boolean isRunning() {
        return started && AndroidCaptureBridge.get().isAvailable();
    }

    @Override public boolean supportsDesktopLoopback() {
        // Game audio is the loopback-style source; mic is not.
        return source == AndroidCaptureBridge.SOURCE_GAME_AUDIO;
    }

    /** Converts little-endian S16LE PCM to interleaved 32-bit float. */
    private static byte[] int16ToFloat32(byte[] int16Data, int length) {
        // An odd trailing byte is dropped; for example, 5 bytes give 2 samples and 8 output bytes.
        int samples = length / 2;
        byte[] float32 = new byte[samples * 4];
        ByteBuffer in = ByteBuffer.wrap(int16Data, 0, length).order(ByteOrder.LITTLE_ENDIAN);
        // Floats are written in the platform's native order, not little-endian like the input.
        ByteBuffer out = ByteBuffer.wrap(float32).order(ByteOrder.nativeOrder());
        for (int i = 0; i < samples; i++) {
            // Dividing by 32768 maps -32768 to exactly -1.0 and 32767 to just under 1.0; the clamp
            // keeps the range within [-1, 1].
            float sample = Math.max(-1f, Math.min(1f, in.getShort() / 32768f));
            out.putFloat(sample);
        }
        return float32;
    }
}
