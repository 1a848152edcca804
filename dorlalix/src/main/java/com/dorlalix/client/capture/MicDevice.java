package com.dorlalix.client.capture;

/**
 * One audio input device.
 *
 * @param index position in the list it came from
 * @param name  display name
 * @param id    the id passed to {@link AudioCapture#start(String)}; {@code ""} means the OS default
 */
public record MicDevice(int index, String name, String id) {
}
