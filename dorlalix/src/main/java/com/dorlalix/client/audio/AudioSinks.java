package com.dorlalix.client.audio;

import com.dorlalix.client.DorlaLixClient;
import com.dorlalix.client.capture.AndroidCaptureBridge;
import com.dorlalix.client.capture.CaptureFactory;
import com.dorlalix.client.capture.PlatformUtil;

import java.util.function.Supplier;

/**
 * Opens the platform's best audio output for a playback stream.
 *
 * <ul>
 *   <li>Android (the host app's JVM): the host app's playback over the capture bridge
 *       ({@link AndroidBridgeAudioSink}), one host sink for the voice mixer and one for streams;</li>
 *   <li>Linux: the native PipeWire/PulseAudio playback of the capture library
 *       ({@link LinuxNativeAudioSink}), when the library is loaded and the stream opens;</li>
 *   <li>otherwise, and whenever that fails: the caller's {@code fallback}, which opens a JDK sound
 *       line ({@link JavaSoundAudioSink}).</li>
 * </ul>
 */
public final class AudioSinks {

    private AudioSinks() {
    }

    /**
     * @param recoverable true for the voice mixer: a long-lived sink whose blocking writes are the
     *                    mixer's clock, so the native sink is opened paced (writes wait for room);
     *                    false for stream playback, whose caller checks {@link AudioSink#available()}
     *                    and drops what does not fit, so the native sink never blocks
     * @param fallback    opens the JDK sound line; it may throw, and that reaches the caller
     */
    public static AudioSink open(int rate, int channels, boolean recoverable, Supplier<AudioSink> fallback) {
        // Android first: its host JVM also reports "Linux". The host app plays the PCM; the mixer's
        // sink is paced, since its writes are the mixer's clock, and a stream's never blocks.
        if (PlatformUtil.isAndroid()) {
            return new AndroidBridgeAudioSink(
                    recoverable ? AndroidCaptureBridge.SINK_VOICE : AndroidCaptureBridge.SINK_STREAM,
                    rate, channels, recoverable);
        }

        if (CaptureFactory.getPlatform() == CaptureFactory.Platform.LINUX) {
            LinuxNativeAudioSink sink = LinuxNativeAudioSink.tryOpen(rate, channels, recoverable);
            if (sink != null) return sink;
            DorlaLixClient.LOGGER.info("[AudioSink] native playback unavailable, using Java Sound ({} Hz, {} ch)",
                    rate, channels);
        }
        return fallback.get();
    }
}
