package com.dorlalix.client.capture;

/**
 * One webcam the back-end can open.
 *
 * @param index   the index passed back to {@link WebcamCapture#start(int, int)}
 * @param name    display name
 * @param description driver or device description shown beside the name (the native back-ends
 *                    put the device id there, the Android bridge "device")
 */
public record WebcamDevice(int index, String name, String description) {
}
