package com.dorlalix.client.capture;

/**
 * Platform-agnostic interface for audio capture.
 *
 * <p>Implementations include {@link WindowsAudioCapture} (Windows) and
 * {@link SCAudioCapture} (macOS).
 */
public interface AudioCapture {

    void start();

    /**
     * Starts capturing using a specific mic device.
     *
     * @param deviceId the device identifier from {@link #enumerateMicDevices()} (or null for default)
     */
    default void start(String deviceId) {
        // Implementations without device selection ignore deviceId, including null.
        start(); // no device selection — use implementation default
    }

    /**
     * Returns the list of available audio input devices. Default: none.
     */
    default com.dorlalix.client.capture.MicDevice[] enumerateMicDevices() {
        // Returns a new empty array, never null, so callers can iterate without a check.
        return new com.dorlalix.client.capture.MicDevice[0];
    }

    void stop();

    byte[] drainPcmBuffer();

    int getSampleRate();

    int getChannels();

    boolean isRunning();

    /**
     * Returns {@code true} if this backend captures desktop/system audio via a loopback
     * mechanism.
     *
     * <p>Default: {@code false}.
     */
    default boolean supportsDesktopLoopback() {
        return false;
    }
}
