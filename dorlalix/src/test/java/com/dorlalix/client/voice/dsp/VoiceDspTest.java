package com.dorlalix.client.voice.dsp;

import org.junit.jupiter.api.Test;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertNotEquals;
import static org.junit.jupiter.api.Assumptions.assumeTrue;

class VoiceDspTest {

    @Test
    void processesBlocksWhereTheNativeModuleLoads() {
        VoiceDsp dsp;
        try {
            dsp = new VoiceDsp(true, true, true);
        } catch (UnsatisfiedLinkError | NoClassDefFoundError e) {
            assumeTrue(false, "webrtc-java native library unavailable here: " + e);
            return;
        }
        short[] far = new short[480];
        short[] mic = new short[480];
        for (int block = 0; block < 50; block++) {
            for (int i = 0; i < 480; i++) {
                far[i] = (short) (6000 * Math.sin(2 * Math.PI * 300 * (block * 480 + i) / 48_000.0));
                mic[i] = far[i];
            }
            dsp.processReverse(far);
            dsp.processCapture(mic);
        }
        // The capture block was rewritten by the module (high-pass, echo cancel, gain).
        assertNotEquals(far[100], mic[100]);

        dsp.close();
        short[] after = far.clone();
        dsp.processCapture(after);
        assertArrayEquals(far, after, "a closed DSP leaves blocks untouched");
    }
}
