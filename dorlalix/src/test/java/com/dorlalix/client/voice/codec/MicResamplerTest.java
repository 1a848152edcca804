package com.dorlalix.client.voice.codec;

import org.junit.jupiter.params.ParameterizedTest;
import org.junit.jupiter.params.provider.CsvSource;

import java.nio.ByteBuffer;
import java.nio.ByteOrder;

import static org.junit.jupiter.api.Assertions.assertEquals;

class MicResamplerTest {

    /** One second of device PCM: float32 LE interleaved, a 440 Hz sine on every channel. */
    private static byte[] sine(int rate, int channels, float amplitude) {
        ByteBuffer buf = ByteBuffer.allocate(rate * channels * 4).order(ByteOrder.LITTLE_ENDIAN);
        for (int i = 0; i < rate; i++) {
            float s = (float) (amplitude * Math.sin(2 * Math.PI * 440 * i / rate));
            for (int c = 0; c < channels; c++) buf.putFloat(s);
        }
        return buf.array();
    }

    /** Feeds in reads of an odd size, so sample frames are split across calls. */
    private static short[] run(MicResampler resampler, byte[] pcm) {
        int chunk = 1001;
        for (int off = 0; off < pcm.length; off += chunk) {
            int len = Math.min(chunk, pcm.length - off);
            byte[] read = new byte[len];
            System.arraycopy(pcm, off, read, 0, len);
            resampler.accept(read, len);
        }
        short[] out = new short[resampler.available()];
        resampler.pull(out, out.length);
        return out;
    }

    @ParameterizedTest
    @CsvSource({"48000, 1", "44100, 2", "16000, 1", "96000, 6"})
    void anyDeviceFormatBecomes48kMonoAtTheSamePitch(int rate, int channels) {
        short[] out = run(new MicResampler(rate, channels), sine(rate, channels, 0.5f));

        // One second in, one second out (the interpolation holds back at most one input sample).
        assertEquals(48_000, out.length, 4);
        int crossings = 0;
        int peak = 0;
        for (int i = 1; i < out.length; i++) {
            if ((out[i - 1] < 0) != (out[i] < 0)) crossings++;
            peak = Math.max(peak, Math.abs(out[i]));
        }
        assertEquals(880, crossings, 4);
        assertEquals(0.5 * Short.MAX_VALUE, peak, 0.02 * Short.MAX_VALUE);
    }

    @ParameterizedTest
    @CsvSource({"0.5, 0.1, 9830", "1.5, 1.5, 32767", "-0.25, -0.75, -16383"})
    void channelsAreAveragedAndClipped(float left, float right, int expected) {
        ByteBuffer buf = ByteBuffer.allocate(4800 * 8).order(ByteOrder.LITTLE_ENDIAN);
        for (int i = 0; i < 4800; i++) buf.putFloat(left).putFloat(right);

        short[] out = run(new MicResampler(48_000, 2), buf.array());

        assertEquals(4799, out.length);
        for (short s : out) assertEquals(expected, s);
    }
}
