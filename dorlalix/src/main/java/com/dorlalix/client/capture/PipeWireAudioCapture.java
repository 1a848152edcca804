package com.dorlalix.client.capture;

import com.dorlalix.client.DorlaLixClient;
import com.sun.jna.Memory;

import java.nio.charset.StandardCharsets;

/**
 * Linux desktop-audio capture through the native library's PipeWire/PulseAudio back-end: it
 * records the default output's monitor (what the speakers play). Chosen by
 * {@link CaptureFactory} when the library reports a backend ({@code audio_get_backend() != 0}).
 */
public class PipeWireAudioCapture extends PumpedAudioCapture {

    public PipeWireAudioCapture() {
        super("PipeWireAudio", 2);
    }

    @Override boolean libraryAvailable() { return LinuxNativeLib.available(); }
    @Override String libraryError() { return LinuxNativeLib.loadError(); }

    @Override
    int nativeStart(String deviceId) {
        logSources();
        return LinuxNativeLib.get().dorlalix_audio_start(deviceId);
    }

    @Override void nativeStop() { LinuxNativeLib.get().dorlalix_audio_stop(); }
    @Override int nativeDrain(Memory buffer, int length) { return LinuxNativeLib.get().dorlalix_audio_drain(buffer, length); }
    @Override int nativeSampleRate() { return LinuxNativeLib.get().dorlalix_audio_get_sample_rate(); }
    @Override int nativeChannels() { return LinuxNativeLib.get().dorlalix_audio_get_channels(); }

    @Override
    public boolean supportsDesktopLoopback() {
        return true;
    }

    /**
     * Logs the sources the library can record (one "id TAB description" line each), which is what
     * a user needs to report when the wrong output is captured.
     */
    private static void logSources() {
        byte[] buf = new byte[8192];
        int count = LinuxNativeLib.get().dorlalix_audio_enumerate_sources(buf, buf.length);
        int len = 0;
        while (len < buf.length && buf[len] != 0) len++;
        DorlaLixClient.LOGGER.info("[PipeWireAudio] {} source(s): {}", Math.max(count, 0),
                new String(buf, 0, len, StandardCharsets.UTF_8).strip().replace('\n', ';'));
    }
}
