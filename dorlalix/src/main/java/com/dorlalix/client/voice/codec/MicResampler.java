package com.dorlalix.client.voice.codec;

import java.util.Arrays;

/**
 * Turns microphone PCM as the device delivers it (32-bit float, little-endian, interleaved, at the
 * device's own rate and channel count) into 48 kHz mono signed 16-bit samples for the voice path.
 *
 * <p>Channels are averaged, then the rate is converted by linear interpolation, which is enough
 * for speech. Device reads come in arbitrary sizes, so a split sample frame and the input the
 * interpolation still needs are kept for the next {@link #accept}; converted samples queue up
 * until {@link #pull}ed. Used by the mic capture thread only.
 */
public final class MicResampler {

    private static final int OUT_RATE = 48_000;

    private final int channels;
    private final int frameBytes;
    /** Input samples per output sample. */
    private final double step;

    /** Bytes of an incomplete interleaved sample frame left over from the last call. */
    private final byte[] partial;
    private int partialLen;

    /** Down-mixed input not yet passed by the interpolation. */
    private float[] mono = new float[4096];
    private int monoCount;
    /** Position of the next output sample, in input samples from {@code mono[0]}. */
    private double position;

    private short[] out = new short[8192];
    private int outHead;
    private int outTail;

    public MicResampler(int inRate, int inChannels) {
        if (inRate <= 0 || inChannels <= 0) {
            throw new IllegalArgumentException("bad input format: " + inRate + " Hz, " + inChannels + " ch");
        }
        this.channels = inChannels;
        this.frameBytes = 4 * inChannels;
        this.step = (double) inRate / OUT_RATE;
        this.partial = new byte[frameBytes];
    }

    /** Takes the first {@code len} bytes of device PCM. */
    public void accept(byte[] float32Pcm, int len) {
        int i = 0;
        if (partialLen > 0) {
            int take = Math.min(frameBytes - partialLen, len);
            System.arraycopy(float32Pcm, 0, partial, partialLen, take);
            partialLen += take;
            i = take;
            if (partialLen < frameBytes) return;
            appendMono(downMix(partial, 0));
            partialLen = 0;
        }
        for (; i + frameBytes <= len; i += frameBytes) {
            appendMono(downMix(float32Pcm, i));
        }
        if (i < len) {
            partialLen = len - i;
            System.arraycopy(float32Pcm, i, partial, 0, partialLen);
        }
        resample();
    }

    /** Converted samples ready to pull. */
    public int available() {
        return outTail - outHead;
    }

    /** Moves the next {@code n} converted samples into {@code dst}; at most {@link #available()}. */
    public void pull(short[] dst, int n) {
        if (n > available()) throw new IllegalArgumentException(n + " samples asked, " + available() + " available");
        System.arraycopy(out, outHead, dst, 0, n);
        outHead += n;
        if (outHead == outTail) {
            outHead = 0;
            outTail = 0;
        }
    }

    private float downMix(byte[] b, int off) {
        float sum = 0;
        for (int c = 0; c < channels; c++) {
            int o = off + 4 * c;
            int bits = (b[o] & 0xFF) | (b[o + 1] & 0xFF) << 8 | (b[o + 2] & 0xFF) << 16 | (b[o + 3] & 0xFF) << 24;
            sum += Float.intBitsToFloat(bits);
        }
        return sum / channels;
    }

    private void appendMono(float sample) {
        if (monoCount == mono.length) mono = Arrays.copyOf(mono, mono.length * 2);
        mono[monoCount++] = sample;
    }

    private void resample() {
        // Each output sample lies between two input samples, so the last input sample waits for
        // its successor from the next call.
        while (position + 1 < monoCount) {
            int i = (int) position;
            double frac = position - i;
            push(mono[i] + (float) ((mono[i + 1] - mono[i]) * frac));
            position += step;
        }
        int consumed = Math.min((int) position, monoCount);
        System.arraycopy(mono, consumed, mono, 0, monoCount - consumed);
        monoCount -= consumed;
        position -= consumed;
    }

    private void push(float sample) {
        if (outTail == out.length) {
            // Compact first; grow only when the caller lets samples pile up.
            int n = available();
            if (outHead > 0) {
                System.arraycopy(out, outHead, out, 0, n);
            } else {
                out = Arrays.copyOf(out, out.length * 2);
            }
            outHead = 0;
            outTail = n;
        }
        float clamped = Math.max(-1f, Math.min(1f, sample));
        out[outTail++] = (short) Math.round(clamped * Short.MAX_VALUE);
    }
}
