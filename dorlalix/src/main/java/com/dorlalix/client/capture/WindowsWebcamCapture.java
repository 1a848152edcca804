package com.dorlalix.client.capture;

import com.dorlalix.client.DorlaLixClient;

/**
 * Windows webcam back-end used when the Windows capture library did not load. Cameras on Windows
 * are reached only through that library (the JDK has no camera API), so this back-end lists no
 * device and every start fails with {@link CaptureFailureReason#DEVICE_NOT_FOUND}, naming the load
 * error, which the UI shows instead of a silent empty camera.
 */
public class WindowsWebcamCapture implements WebcamCapture {

    @Override
    public WebcamDevice[] enumerateDevices() {
        return new WebcamDevice[0];
    }

    @Override
    public CaptureStartResult start(int deviceIndex, int captureIntervalMs) {
        String why = WindowsNativeLib.loadError();
        DorlaLixClient.LOGGER.warn("[WindowsWebcam] no capture library, camera unavailable: {}", why);
        return CaptureStartResult.fail(CaptureFailureReason.DEVICE_NOT_FOUND,
                "Windows capture library not loaded" + (why != null ? ": " + why : ""));
    }

    @Override public void stop() { }
    @Override public byte[] getLatestFrame() { return null; }
    @Override public int getFrameWidth() { return 0; }
    @Override public int getFrameHeight() { return 0; }
    @Override public boolean isRunning() { return false; }
    @Override public long getFrameCounter() { return 0; }
    @Override public int getPixelFormat() { return PIXEL_FORMAT_BGR; }
}
