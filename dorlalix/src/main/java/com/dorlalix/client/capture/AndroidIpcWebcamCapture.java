/*
 * Exposes the host app's camera as a single device, which is listed only while the bridge has a
 * host connected. start asks the bridge for 1280x720 at 30 fps and then waits up to 3 s for a
 * first frame. If none arrives, the camera's status decides whether the failure is reported as
 * permission denied, as a host error with its reason, or as the wait result itself. Frames, frame
 * size and the frame counter are read straight from the bridge's camera state.
 */
package com.dorlalix.client.capture;

import com.dorlalix.client.DorlaLixClient;

/**
 * {@link WebcamCapture} backed by the Android host-app bridge. The host owns the device camera and
 * streams BGRA frames over the IPC bridge. Only a single device (index 0) is exposed.
 * See {@link AndroidCaptureBridge}.
 */
public final class AndroidIpcWebcamCapture implements WebcamCapture {

    private static final int TARGET_W = 1280;
    private static final int TARGET_H = 720;
    private static final int TARGET_FPS = 30;
    private static final int START_TIMEOUT_MS = 3000;

    private volatile boolean running;

    @Override public WebcamDevice[] enumerateDevices() {
        return AndroidCaptureBridge.get().isAvailable()
                ? new WebcamDevice[]{ new WebcamDevice(0, "Android Camera", "device") }
                : new WebcamDevice[0];
    }

    @Override public CaptureStartResult start(int deviceIndex, int captureIntervalMs) {
        AndroidCaptureBridge b = AndroidCaptureBridge.get();
        // Checked first, so no start message is sent while no host is connected.
        if (!b.isAvailable()) {
            return CaptureStartResult.fail(CaptureFailureReason.DEVICE_NOT_FOUND,
                    "capture bridge not connected to host app");
        }
        // Set before the request, so isRunning already reports true during the wait unless a
        // denied or error status arrives.
        running = true;
        b.start(AndroidCaptureBridge.SOURCE_CAMERA, TARGET_W, TARGET_H, TARGET_FPS);
        CaptureStartResult first = WebcamCapture.awaitFirstFrame(this, START_TIMEOUT_MS);
        if (!first.success()) {
            // Whatever status has arrived by the end of the wait decides how the failure is
            // reported.
            int status = b.statusState(AndroidCaptureBridge.SOURCE_CAMERA);
            if (status == AndroidCaptureBridge.STATE_DENIED) {
                return CaptureStartResult.fail(CaptureFailureReason.PERMISSION_DENIED,
                        "camera permission denied on device");
            }
            if (status == AndroidCaptureBridge.STATE_ERROR) {
                return CaptureStartResult.fail(CaptureFailureReason.UNKNOWN,
                        b.statusReason(AndroidCaptureBridge.SOURCE_CAMERA));
            }
            // else: no first frame within the timeout and no failure status; return the wait result.
        } else {
            DorlaLixClient.LOGGER.info("[AndroidIpc] camera capture started ({}x{})",
                    getFrameWidth(), getFrameHeight());
        }
        return first;
    }

    @Override public void stop() {
        running = false;
        AndroidCaptureBridge.get().stop(AndroidCaptureBridge.SOURCE_CAMERA);
    }

    @Override public byte[] getLatestFrame() {
        return AndroidCaptureBridge.get().frame(AndroidCaptureBridge.SOURCE_CAMERA);
    }

    @Override public int getFrameWidth() { return AndroidCaptureBridge.get().width(AndroidCaptureBridge.SOURCE_CAMERA); }
    @Override public int getFrameHeight() { return AndroidCaptureBridge.get().height(AndroidCaptureBridge.SOURCE_CAMERA); }

    @Override public boolean isRunning() {
        // Pending, active and the -1 no-status value all count as running; only a denied or error
        // status ends it.
        if (!running) return false;
        int st = AndroidCaptureBridge.get().statusState(AndroidCaptureBridge.SOURCE_CAMERA);
        return st != AndroidCaptureBridge.STATE_DENIED && st != AndroidCaptureBridge.STATE_ERROR;
    }

    @Override public long getFrameCounter() {
        return AndroidCaptureBridge.get().counter(AndroidCaptureBridge.SOURCE_CAMERA);
    }

    @Override public int getPixelFormat() { return AndroidCaptureBridge.FORMAT_BGRA; }
}
