package com.dorlalix.client.capture;

/**
 * Windows microphone capture. The Windows capture library has no microphone functions, so the mic
 * is recorded through the JDK sound API, which on Windows reaches every input device by name.
 */
public class WindowsMicCapture extends JavaSoundAudioCapture {
}
