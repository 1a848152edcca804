package com.dorlalix.client.voice.codec;

import org.junit.jupiter.api.Test;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

class OpusVoiceCodecTest {

    private static double rms(short[] frame) {
        double sum = 0;
        for (short s : frame) sum += (double) s * s;
        return Math.sqrt(sum / frame.length);
    }

    @Test
    void sineSurvivesTheRoundTripAndLossIsConcealed() throws Exception {
        OpusVoiceCodec encoder = new OpusVoiceCodec();
        OpusVoiceCodec decoder = new OpusVoiceCodec();
        short[] in = new short[960];
        short[] out = new short[960];
        double inRms = 0;
        double outRms = 0;

        for (int f = 0; f < 25; f++) {
            for (int i = 0; i < in.length; i++) {
                in[i] = (short) (12_000 * Math.sin(2 * Math.PI * 440 * (f * 960 + i) / 48_000.0));
            }
            byte[] opus = encoder.encode(in);
            assertNotNull(opus);
            assertTrue(opus.length < 1000, "frame must fit a relay datagram");
            assertEquals(960, decoder.decode(opus, 0, opus.length, out));
            // Skip the codec's start-up and look-ahead before comparing levels.
            if (f >= 5) {
                inRms += rms(in);
                outRms += rms(out);
            }
        }
        assertEquals(1.0, outRms / inRms, 0.25);

        // A lost frame is filled in from the frames before it rather than left silent.
        assertEquals(960, decoder.decodePlc(out));
        assertTrue(rms(out) > 0.1 * (inRms / 20), "concealment should continue the tone");
    }
}
