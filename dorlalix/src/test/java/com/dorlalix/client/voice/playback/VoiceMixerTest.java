package com.dorlalix.client.voice.playback;

import com.dorlalix.client.capture.LinuxNativeLib;
import com.dorlalix.client.config.DorlaLixClientConfig;
import com.dorlalix.client.voice.codec.OpusVoiceCodec;
import com.dorlalix.testsupport.UnlicensedServer;

import net.minecraft.client.Minecraft;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import java.nio.file.Path;
import java.util.ArrayList;
import java.util.List;
import java.util.UUID;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;
import static org.junit.jupiter.api.Assumptions.assumeTrue;

/**
 * The mixer plays into the stand-in native playback, which keeps the 20 ms pace; what it plays is
 * read from its reverse sink, which gets every mixed frame.
 */
class VoiceMixerTest {

    @TempDir
    static Path gameDir;

    @BeforeAll
    static void clientInATempDir() {
        System.setProperty("stubhost.gameDir", gameDir.toString());
        // The mixer reads the listener's position from the client; with no player it plays flat.
        new Minecraft(gameDir.toFile());
    }

    /**
     * Frames 0..5 of one speaker arrive with 1 before 0 and 2 lost: playback keeps the sequence
     * order and conceals the lost frame, so the speech plays as six frames without a hole.
     */
    @Test
    void jitterBufferKeepsOrderAndConcealsAGap() throws Exception {
        assumeTrue(LinuxNativeLib.available(), "the paced playback is the stand-in native library's");
        List<short[]> halves = new ArrayList<>();
        VoiceMixer mixer = mixerPlayingInto(halves);
        try {
            OpusVoiceCodec encoder = new OpusVoiceCodec();
            // Frame 2 is encoded too (the speaker sent it); it is lost on the way.
            int[] amplitudes = {2000, 12000, 12000, 6000, 6000, 6000};
            byte[][] opus = new byte[amplitudes.length][];
            for (int i = 0; i < amplitudes.length; i++) opus[i] = encoder.encode(tone(amplitudes[i], i));
            UUID speaker = UUID.randomUUID();
            float[] pos = {0, 0, 0};
            for (int seq : new int[] {1, 0, 3, 4, 5}) {
                mixer.offer(speaker, seq, (byte) 0, pos, opus[seq], 0, opus[seq].length);
            }
            // Once the five frames have played, the emptied buffer counts an underrun.
            UnlicensedServer.await(() -> mixer.underruns() > 0);

            List<Double> played = playedFrameLevels(halves);
            assertEquals(6, played.size(), "frames played: " + played);
            assertTrue(played.get(0) < played.get(1), "frame 0 plays before frame 1: " + played);
            assertTrue(played.get(2) > 100, "the lost frame is concealed, not silent: " + played);
            assertEquals(1, mixer.plcConcealed());
            assertEquals(0, mixer.lateDrops());
        } finally {
            mixer.close();
        }
    }

    /** A speaker whose per-player volume is 0 is played through (its frames are used) but silent. */
    @Test
    void playerVolumeZeroSilencesThatSpeaker() throws Exception {
        assumeTrue(LinuxNativeLib.available(), "the paced playback is the stand-in native library's");
        List<short[]> halves = new ArrayList<>();
        VoiceMixer mixer = mixerPlayingInto(halves);
        UUID speaker = UUID.randomUUID();
        try {
            DorlaLixClientConfig.setVoicePlayerVolume(speaker, 0f);
            OpusVoiceCodec encoder = new OpusVoiceCodec();
            for (int seq = 0; seq < 3; seq++) {
                byte[] opus = encoder.encode(tone(12000, seq));
                mixer.offer(speaker, seq, (byte) 0, new float[] {0, 0, 0}, opus, 0, opus.length);
            }
            UnlicensedServer.await(() -> mixer.underruns() > 0);
            assertEquals(List.of(), playedFrameLevels(halves));
        } finally {
            mixer.close();
            DorlaLixClientConfig.setVoicePlayerVolume(speaker, 1f);
        }
    }

    private static VoiceMixer mixerPlayingInto(List<short[]> halves) throws Exception {
        return new VoiceMixer(32, half -> {
            synchronized (halves) {
                halves.add(half);
            }
        });
    }

    /** One 20 ms frame of a 440 Hz tone, continuing the phase of the frames before it. */
    private static short[] tone(int amplitude, int frameIndex) {
        short[] pcm = new short[OpusVoiceCodec.FRAME_SAMPLES];
        for (int i = 0; i < pcm.length; i++) {
            long n = (long) frameIndex * pcm.length + i;
            pcm[i] = (short) (amplitude * Math.sin(2 * Math.PI * 440 * n / OpusVoiceCodec.SAMPLE_RATE));
        }
        return pcm;
    }

    /** RMS of each played (non-silent) 960-sample frame; the mixer writes exact zeros when idle. */
    private static List<Double> playedFrameLevels(List<short[]> halves) {
        List<Double> levels = new ArrayList<>();
        synchronized (halves) {
            for (int i = 0; i + 1 < halves.size(); i += 2) {
                double sumSq = 0;
                for (short[] half : List.of(halves.get(i), halves.get(i + 1))) {
                    for (short s : half) sumSq += (double) s * s;
                }
                if (sumSq > 0) levels.add(Math.sqrt(sumSq / OpusVoiceCodec.FRAME_SAMPLES));
            }
        }
        return levels;
    }
}
