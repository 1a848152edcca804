package com.dorlalix.client.capture;

import com.sun.jna.Memory;

/**
 * macOS desktop-audio capture through ScreenCaptureKit in the macOS capture library
 * ({@link SCCaptureLib}), macOS 13 or later. The desktop counterpart of {@link SCMicCapture}; the
 * library's desktop stream takes no device id.
 */
public class SCAudioCapture extends PumpedAudioCapture {

    public SCAudioCapture() {
        super("SCAudio", 2);
    }

    @Override boolean libraryAvailable() { return SCCaptureLib.available(); }
    @Override String libraryError() { return SCCaptureLib.loadError(); }
    @Override int nativeStart(String deviceId) { return SCCaptureLib.get().dorlalix_audio_start(); }
    @Override void nativeStop() { SCCaptureLib.get().dorlalix_audio_stop(); }
    @Override int nativeDrain(Memory buffer, int length) { return SCCaptureLib.get().dorlalix_audio_drain(buffer, length); }
    @Override int nativeSampleRate() { return SCCaptureLib.get().dorlalix_audio_get_sample_rate(); }
    @Override int nativeChannels() { return SCCaptureLib.get().dorlalix_audio_get_channels(); }

    @Override
    public boolean supportsDesktopLoopback() {
        return true;
    }
}
