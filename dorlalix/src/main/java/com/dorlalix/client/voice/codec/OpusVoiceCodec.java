package com.dorlalix.client.voice.codec;

import io.github.jaredmdobson.concentus.OpusApplication;
import io.github.jaredmdobson.concentus.OpusDecoder;
import io.github.jaredmdobson.concentus.OpusEncoder;
import io.github.jaredmdobson.concentus.OpusException;
import io.github.jaredmdobson.concentus.OpusSignal;

import java.util.Arrays;

/**
 * Opus voice codec (pure-Java Concentus): 48 kHz mono, 20 ms frames of 960 samples.
 *
 * <p>Opus state carries from frame to frame (prediction, and the concealment of lost frames), so
 * each stream needs its own instance: one per microphone for encoding, one per remote sender for
 * decoding. An instance is not thread-safe; each is used by a single thread.
 */
public final class OpusVoiceCodec {

    public static final int SAMPLE_RATE = 48_000;
    public static final int CHANNELS = 1;
    /** 20 ms at 48 kHz. */
    public static final int FRAME_SAMPLES = 960;

    /** Speech bitrate: clear wideband voice while a frame stays around 80 bytes. */
    private static final int BITRATE_BPS = 32_000;
    /**
     * Caps an encoded frame so that a relayed VOICE datagram (29-byte header, 38-byte body
     * prefix, 16-byte tag) always stays under the relay's 1200-byte limit.
     */
    private static final int MAX_OPUS_BYTES = 1000;

    private final OpusEncoder encoder;
    private final OpusDecoder decoder;
    private final byte[] encodeBuffer = new byte[MAX_OPUS_BYTES];

    /** @throws OpusException if Concentus rejects the configuration */
    public OpusVoiceCodec() throws OpusException {
        encoder = new OpusEncoder(SAMPLE_RATE, CHANNELS, OpusApplication.OPUS_APPLICATION_VOIP);
        encoder.setBitrate(BITRATE_BPS);
        encoder.setSignalType(OpusSignal.OPUS_SIGNAL_VOICE);
        // Concentus runs in Java on the capture thread; a middle complexity keeps a 20 ms frame
        // well under a millisecond of work with little audible loss.
        encoder.setComplexity(5);
        decoder = new OpusDecoder(SAMPLE_RATE, CHANNELS);
    }

    /** Encodes one 960-sample frame; returns the Opus packet, or null if the encoder failed. */
    public byte[] encode(short[] pcm960) {
        try {
            int n = encoder.encode(pcm960, 0, FRAME_SAMPLES, encodeBuffer, 0, encodeBuffer.length);
            return n > 0 ? Arrays.copyOf(encodeBuffer, n) : null;
        } catch (OpusException | RuntimeException e) {
            return null;
        }
    }

    /**
     * Decodes one packet into {@code out960}; returns the samples written, or 0 when the packet
     * could not be decoded (the caller then has no frame for this tick).
     */
    public int decode(byte[] opus, int off, int len, short[] out960) {
        try {
            return Math.max(0, decoder.decode(opus, off, len, out960, 0, FRAME_SAMPLES, false));
        } catch (OpusException | RuntimeException e) {
            return 0;
        }
    }

    /**
     * Fills {@code out960} with the decoder's concealment of a lost frame, extrapolated from the
     * frames before it; returns the samples written, or 0 on failure.
     */
    public int decodePlc(short[] out960) {
        try {
            // A null packet tells Opus the frame was lost.
            return Math.max(0, decoder.decode(null, 0, 0, out960, 0, FRAME_SAMPLES, false));
        } catch (OpusException | RuntimeException e) {
            return 0;
        }
    }
}
