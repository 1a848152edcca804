package com.dorlalix.client.capture;

/**
 * A webcam back-end. {@link #start} opens a device and, on success, frames keep arriving until
 * {@link #stop}. Consumers poll: {@link #getFrameCounter()} advances once per new frame (it drives
 * de-duplication and the publisher's stall watchdog) and {@link #getLatestFrame()} returns the
 * newest frame without consuming it.
 */
public interface WebcamCapture {

    /** Pixel layout of {@link #getLatestFrame()}: 3 bytes per pixel, B G R. */
    int PIXEL_FORMAT_BGR = 0;
    /** Pixel layout of {@link #getLatestFrame()}: 4 bytes per pixel, B G R A. */
    int PIXEL_FORMAT_BGRA = 1;

    WebcamDevice[] enumerateDevices();

    /**
     * Opens the device with the given {@link WebcamDevice#index()} and waits for its first frame.
     *
     * @param captureIntervalMs the consumer's polling interval, from which the frame rate is asked
     */
    CaptureStartResult start(int deviceIndex, int captureIntervalMs);

    void stop();

    /** Newest frame laid out as {@link #getPixelFormat()} says, or null before the first one. */
    byte[] getLatestFrame();

    int getFrameWidth();

    int getFrameHeight();

    boolean isRunning();

    /** Number of frames received since the last start; 0 before the first frame. */
    long getFrameCounter();

    /** {@link #PIXEL_FORMAT_BGR} or {@link #PIXEL_FORMAT_BGRA}. */
    int getPixelFormat();

    /**
     * Waits until {@code capture} has delivered its first frame. A device that opens but never
     * produces a frame (held by another program, or a driver that stalls) would otherwise count as
     * started, and the publisher's watchdog would only notice seconds later.
     *
     * @return ok once a frame is there; a failure when the capture stopped running before that or
     *         when {@code timeoutMs} passed without a frame
     */
    static CaptureStartResult awaitFirstFrame(WebcamCapture capture, int timeoutMs) {
        long deadline = System.nanoTime() + Math.max(0, timeoutMs) * 1_000_000L;
        while (true) {
            if (capture.getFrameCounter() > 0 && capture.getLatestFrame() != null) {
                return CaptureStartResult.ok();
            }
            if (!capture.isRunning()) {
                return CaptureStartResult.fail(CaptureFailureReason.UNKNOWN,
                        "camera stopped before delivering a frame");
            }
            if (System.nanoTime() - deadline >= 0) {
                return CaptureStartResult.fail(CaptureFailureReason.UNKNOWN,
                        "no frame from the camera within " + timeoutMs + " ms");
            }
            try {
                Thread.sleep(10);
            } catch (InterruptedException e) {
                // The interrupt flag is kept for the caller; the wait ends as a failure.
                Thread.currentThread().interrupt();
                return CaptureStartResult.fail(CaptureFailureReason.UNKNOWN,
                        "interrupted while waiting for the first camera frame");
            }
        }
    }
}
