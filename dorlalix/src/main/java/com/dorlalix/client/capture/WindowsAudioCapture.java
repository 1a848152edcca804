package com.dorlalix.client.capture;

import com.sun.jna.Memory;

/**
 * Windows desktop-audio capture (WASAPI loopback in the Windows capture library,
 * {@link WindowsNativeLib}). Without the library it does not start: {@link #isRunning()} stays
 * false and the stream goes on without desktop audio.
 */
public class WindowsAudioCapture extends PumpedAudioCapture {

    public WindowsAudioCapture() {
        super("WindowsAudio", 2);
    }

    @Override boolean libraryAvailable() { return WindowsNativeLib.available(); }
    @Override String libraryError() { return WindowsNativeLib.loadError(); }
    @Override int nativeStart(String deviceId) { return WindowsNativeLib.get().dorlalix_audio_start(deviceId); }
    @Override void nativeStop() { WindowsNativeLib.get().dorlalix_audio_stop(); }
    @Override int nativeDrain(Memory buffer, int length) { return WindowsNativeLib.get().dorlalix_audio_drain(buffer, length); }
    @Override int nativeSampleRate() { return WindowsNativeLib.get().dorlalix_audio_get_sample_rate(); }
    @Override int nativeChannels() { return WindowsNativeLib.get().dorlalix_audio_get_channels(); }

    @Override
    public boolean supportsDesktopLoopback() {
        return true;
    }
}
