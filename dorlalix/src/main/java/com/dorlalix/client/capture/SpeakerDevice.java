package com.dorlalix.client.capture;

/**
 * One audio output device of the JDK sound API.
 *
 * @param index   position in the list it came from
 * @param name    display name
 * @param mixerId the id {@link SpeakerDevices#findMixerInfo(String)} resolves; {@code ""} means
 *                the default output
 */
public record SpeakerDevice(int index, String name, String mixerId) {
}
