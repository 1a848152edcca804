package com.dorlalix.client.capture;

import com.dorlalix.client.DorlaLixClient;
import com.sun.jna.Memory;
import com.sun.jna.ptr.IntByReference;

import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

/**
 * {@link WebcamCapture} on the Linux native library's V4L2 webcam set ({@link LinuxNativeLib}).
 *
 * <p>A daemon pump thread polls the native frame counter and drains each new frame into
 * {@link #getLatestFrame()}; the Java-side counter advances once per drained frame, so a consumer
 * that sees a new count always finds the matching frame. The pixel format follows the drained
 * size: {@code w*h*4} bytes is BGRA, {@code w*h*3} BGR; a frame of any other size is dropped.
 */
public class LinuxV4L2WebcamCapture implements WebcamCapture {

    /** Requested capture size; the driver may pick the nearest mode it supports. */
    private static final int TARGET_W = 1280;
    private static final int TARGET_H = 720;
    /** Drain buffer for the largest frame accepted: 1920×1080 BGRA. */
    private static final int MAX_FRAME_BYTES = 1920 * 1080 * 4;
    private static final int START_TIMEOUT_MS = 3000;
    private static final int NAME_BUF = 256;
    private static final int ID_BUF = 256;

    /** Device ids from the last enumeration, by device index. */
    private String[] deviceIds = new String[0];

    private volatile boolean running;
    private Thread pumpThread;
    private volatile byte[] latestFrame;
    private volatile int frameWidth;
    private volatile int frameHeight;
    private volatile int pixelFormat = PIXEL_FORMAT_BGR;
    private volatile long frameCounter;

    @Override
    public WebcamDevice[] enumerateDevices() {
        if (!LinuxNativeLib.available()) return new WebcamDevice[0];
        LinuxNativeLib lib = LinuxNativeLib.get();
        int count = lib.dorlalix_webcam_get_device_count();
        if (count <= 0) {
            deviceIds = new String[0];
            return new WebcamDevice[0];
        }
        byte[] name = new byte[NAME_BUF];
        byte[] id = new byte[ID_BUF];
        List<WebcamDevice> out = new ArrayList<>(count);
        List<String> ids = new ArrayList<>(count);
        for (int i = 0; i < count; i++) {
            Arrays.fill(name, (byte) 0);
            Arrays.fill(id, (byte) 0);
            if (lib.dorlalix_webcam_get_device_info(i, name, name.length, id, id.length) != 0) continue;
            String devId = cstr(id);
            if (devId.isEmpty()) continue;
            String devName = cstr(name);
            // Indices stay dense when a device is skipped; the id list is kept in step with them.
            out.add(new WebcamDevice(out.size(), devName.isEmpty() ? devId : devName, devId));
            ids.add(devId);
        }
        deviceIds = ids.toArray(new String[0]);
        return out.toArray(new WebcamDevice[0]);
    }

    @Override
    public CaptureStartResult start(int deviceIndex, int captureIntervalMs) {
        if (running) stop();
        if (!LinuxNativeLib.available()) {
            return CaptureStartResult.fail(CaptureFailureReason.UNKNOWN,
                    "Linux native library not loaded: " + LinuxNativeLib.loadError());
        }
        // A capture created only to start (CaptureFactory) has not enumerated yet.
        if (deviceIds.length == 0) enumerateDevices();
        if (deviceIndex < 0 || deviceIndex >= deviceIds.length) {
            return CaptureStartResult.fail(CaptureFailureReason.DEVICE_NOT_FOUND,
                    "no webcam at index " + deviceIndex + " (" + deviceIds.length + " found)");
        }
        String id = deviceIds[deviceIndex];
        int fps = fpsFor(captureIntervalMs);
        LinuxNativeLib lib = LinuxNativeLib.get();
        int rc = lib.dorlalix_webcam_start(id, TARGET_W, TARGET_H, fps);
        if (rc != 0) {
            DorlaLixClient.LOGGER.warn("[LinuxWebcam] webcam_start({}) returned {}", id, rc);
            return CaptureStartResult.fail(CaptureFailureReason.fromRc(rc), "webcam " + id + " failed to open (rc=" + rc + ")");
        }
        latestFrame = null;
        frameCounter = 0;
        running = true;
        pumpThread = new Thread(this::pumpLoop, "DorlaLix-LinuxWebcamPump");
        pumpThread.setDaemon(true);
        pumpThread.start();

        CaptureStartResult first = WebcamCapture.awaitFirstFrame(this, START_TIMEOUT_MS);
        if (!first.success()) {
            stop();
            return first;
        }
        DorlaLixClient.LOGGER.info("[LinuxWebcam] {} started ({}x{} {}, {} fps asked)", id,
                frameWidth, frameHeight, pixelFormat == PIXEL_FORMAT_BGRA ? "BGRA" : "BGR", fps);
        return first;
    }

    /** 1000 / interval, kept to 1..60 fps; a non-positive interval asks for 30. */
    static int fpsFor(int captureIntervalMs) {
        if (captureIntervalMs <= 0) return 30;
        return Math.max(1, Math.min(60, 1000 / captureIntervalMs));
    }

    private void pumpLoop() {
        LinuxNativeLib lib = LinuxNativeLib.get();
        Memory buffer = new Memory(MAX_FRAME_BYTES);
        IntByReference w = new IntByReference();
        IntByReference h = new IntByReference();
        long lastNative = -1;
        while (running) {
            long nativeCount = lib.dorlalix_webcam_get_frame_counter();
            if (nativeCount != lastNative) {
                int n = lib.dorlalix_webcam_drain_frame(buffer, MAX_FRAME_BYTES, w, h);
                if (n > 0 && accept(buffer.getByteArray(0, n), w.getValue(), h.getValue())) {
                    lastNative = nativeCount;
                }
            } else if (lib.dorlalix_webcam_is_running() == 0) {
                // The device went away (unplugged, or taken by the driver): the publisher's stall
                // watchdog and isRunning() both see it.
                DorlaLixClient.LOGGER.warn("[LinuxWebcam] native capture stopped running");
                running = false;
                break;
            }
            try {
                Thread.sleep(5);
            } catch (InterruptedException e) {
                Thread.currentThread().interrupt();
                break;
            }
        }
    }

    /** Publishes a drained frame; false when its size fits neither layout. */
    private boolean accept(byte[] frame, int w, int h) {
        if (w <= 0 || h <= 0) return false;
        long pixels = (long) w * h;
        int format;
        if (frame.length == pixels * 4) {
            format = PIXEL_FORMAT_BGRA;
        } else if (frame.length == pixels * 3) {
            format = PIXEL_FORMAT_BGR;
        } else {
            return false;
        }
        // Geometry and format are set before the frame, and the frame before the counter, so a
        // reader that sees the new count reads a consistent frame.
        frameWidth = w;
        frameHeight = h;
        pixelFormat = format;
        latestFrame = frame;
        frameCounter++;
        return true;
    }

    @Override
    public void stop() {
        boolean wasRunning = running;
        running = false;
        Thread t = pumpThread;
        if (t != null) {
            try { t.join(2000); } catch (InterruptedException e) { Thread.currentThread().interrupt(); }
            pumpThread = null;
        }
        if (LinuxNativeLib.available()) {
            try {
                LinuxNativeLib.get().dorlalix_webcam_stop();
            } catch (Throwable e) {
                DorlaLixClient.LOGGER.warn("[LinuxWebcam] stop threw: {}", e.getMessage());
            }
        }
        latestFrame = null;
        if (wasRunning) DorlaLixClient.LOGGER.info("[LinuxWebcam] stopped");
    }

    @Override public byte[] getLatestFrame() { return latestFrame; }
    @Override public int getFrameWidth() { return frameWidth; }
    @Override public int getFrameHeight() { return frameHeight; }
    @Override public boolean isRunning() { return running; }
    @Override public long getFrameCounter() { return frameCounter; }
    @Override public int getPixelFormat() { return pixelFormat; }

    private static String cstr(byte[] b) {
        int n = 0;
        while (n < b.length && b[n] != 0) n++;
        return new String(b, 0, n, StandardCharsets.UTF_8);
    }
}
