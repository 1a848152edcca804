package com.dorlalix.client.voice.dsp;

import dev.onvoid.webrtc.media.audio.AudioProcessing;
import dev.onvoid.webrtc.media.audio.AudioProcessingConfig;
import dev.onvoid.webrtc.media.audio.AudioProcessingStreamConfig;

import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.util.concurrent.locks.ReentrantReadWriteLock;

/**
 * Microphone clean-up on WebRTC's audio processing module (webrtc-java): echo cancellation, noise
 * suppression and automatic gain, each switchable, on 10 ms blocks of 480 samples at 48 kHz mono.
 *
 * <p>The capture thread runs {@link #processCapture} on the microphone; the playback mixer feeds
 * what it plays to {@link #processReverse}, which the echo canceller subtracts from the capture.
 * The two arrive on different threads and the module handles that, but {@link #close} may run
 * while the mixer is inside {@link #processReverse}; a read-write lock keeps the native module
 * from being freed under a running call.
 *
 * <p>Construction loads the native library and throws where it cannot (an unsupported platform);
 * the caller then runs voice without DSP.
 */
public final class VoiceDsp {

    private static final int SAMPLE_RATE = 48_000;
    private static final int BLOCK_SAMPLES = 480;
    private static final int BLOCK_BYTES = BLOCK_SAMPLES * 2;
    /** The module reads the byte arrays as native-endian 16-bit samples. */
    private static final ByteOrder SAMPLE_ORDER = ByteOrder.nativeOrder();

    private final AudioProcessing apm;
    private final AudioProcessingStreamConfig format = new AudioProcessingStreamConfig(SAMPLE_RATE, 1);
    private final ReentrantReadWriteLock lifecycle = new ReentrantReadWriteLock();
    private boolean closed;

    // Separate buffers per direction, since capture and reverse run on different threads.
    private final byte[] captureIn = new byte[BLOCK_BYTES];
    private final byte[] captureOut = new byte[BLOCK_BYTES];
    private final byte[] reverseIn = new byte[BLOCK_BYTES];
    private final byte[] reverseOut = new byte[BLOCK_BYTES];

    public VoiceDsp(boolean aec, boolean ns, boolean agc) {
        AudioProcessing module = new AudioProcessing();
        try {
            AudioProcessingConfig config = new AudioProcessingConfig();
            config.echoCanceller.enabled = aec;
            config.noiseSuppression.enabled = ns;
            config.noiseSuppression.level = AudioProcessingConfig.NoiseSuppression.Level.HIGH;
            config.gainControl.enabled = agc;
            config.gainControl.adaptiveDigital.enabled = agc;
            // Rumble and DC offset only cost bits and confuse the other stages; removing them is
            // safe for speech whichever features are on.
            config.highPassFilter.enabled = true;
            module.applyConfig(config);
        } catch (RuntimeException | Error e) {
            module.dispose();
            throw e;
        }
        this.apm = module;
    }

    /** Cleans one 480-sample microphone block in place. */
    public void processCapture(short[] block480) {
        lifecycle.readLock().lock();
        try {
            if (closed) return;
            toBytes(block480, captureIn);
            if (apm.processStream(captureIn, format, format, captureOut) == 0) {
                fromBytes(captureOut, block480);
            }
            // On an error code the block passes through unprocessed rather than dropping audio.
        } finally {
            lifecycle.readLock().unlock();
        }
    }

    /** Feeds one 480-sample block of what the speakers play, as the echo canceller's reference. */
    public void processReverse(short[] block480) {
        lifecycle.readLock().lock();
        try {
            if (closed) return;
            toBytes(block480, reverseIn);
            apm.processReverseStream(reverseIn, format, format, reverseOut);
        } finally {
            lifecycle.readLock().unlock();
        }
    }

    /** Frees the native module; later calls do nothing. */
    public void close() {
        lifecycle.writeLock().lock();
        try {
            if (closed) return;
            closed = true;
            apm.dispose();
        } finally {
            lifecycle.writeLock().unlock();
        }
    }

    private static void toBytes(short[] samples, byte[] dst) {
        ByteBuffer.wrap(dst).order(SAMPLE_ORDER).asShortBuffer().put(samples, 0, BLOCK_SAMPLES);
    }

    private static void fromBytes(byte[] src, short[] samples) {
        ByteBuffer.wrap(src).order(SAMPLE_ORDER).asShortBuffer().get(samples, 0, BLOCK_SAMPLES);
    }
}
