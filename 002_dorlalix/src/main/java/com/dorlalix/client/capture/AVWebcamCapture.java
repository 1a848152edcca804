package com.dorlalix.client.capture;

import com.dorlalix.client.DorlaLixClient;
import com.sun.jna.Memory;

import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;

/**
 * macOS webcam capture through AVFoundation in the macOS capture library ({@link SCCaptureLib}),
 * macOS 13 or later. The library takes native buffers rather than byte arrays and keeps no frame
 * counter, so a daemon pump thread drains frames and counts them here. The pixel format follows
 * the drained size ({@code w*h*4} BGRA, {@code w*h*3} BGR).
 */
public class AVWebcamCapture implements WebcamCapture {

    private static final int TARGET_W = 1280;
    private static final int TARGET_H = 720;
    private static final int MAX_FRAME_BYTES = 1920 * 1080 * 4;
    private static final int START_TIMEOUT_MS = 3000;
    private static final int ID_LEN = 256;
    private static final int NAME_LEN = 256;

    private String[] deviceIds = new String[0];

    private volatile boolean running;
    private Thread pumpThread;
    private volatile byte[] latestFrame;
    private volatile int frameWidth;
    private volatile int frameHeight;
    private volatile int pixelFormat = PIXEL_FORMAT_BGRA;
    private volatile long frameCounter;

    @Override
    public WebcamDevice[] enumerateDevices() {
        if (!SCCaptureLib.available()) return new WebcamDevice[0];
        SCCaptureLib lib = SCCaptureLib.get();
        int count = lib.dorlalix_webcam_get_device_count();
        if (count <= 0) {
            deviceIds = new String[0];
            return new WebcamDevice[0];
        }
        Memory id = new Memory(ID_LEN);
        Memory name = new Memory(NAME_LEN);
        Memory w = new Memory(4);
        Memory h = new Memory(4);
        List<WebcamDevice> out = new ArrayList<>(count);
        List<String> ids = new ArrayList<>(count);
        for (int i = 0; i < count; i++) {
            id.clear();
            name.clear();
            if (lib.dorlalix_webcam_get_device_info(i, id, ID_LEN, name, NAME_LEN, w, h) != 0) continue;
            String devId = id.getString(0, StandardCharsets.UTF_8.name());
            if (devId.isEmpty()) continue;
            String devName = name.getString(0, StandardCharsets.UTF_8.name());
            // The third field describes the device: its native mode.
            out.add(new WebcamDevice(out.size(), devName.isEmpty() ? devId : devName,
                    w.getInt(0) + "x" + h.getInt(0)));
            ids.add(devId);
        }
        deviceIds = ids.toArray(new String[0]);
        return out.toArray(new WebcamDevice[0]);
    }

    @Override
    public CaptureStartResult start(int deviceIndex, int captureIntervalMs) {
        if (running) stop();
        if (!SCCaptureLib.available()) {
            return CaptureStartResult.fail(CaptureFailureReason.UNKNOWN,
                    "macOS capture library not loaded: " + SCCaptureLib.loadError());
        }
        if (deviceIds.length == 0) enumerateDevices();
        if (deviceIndex < 0 || deviceIndex >= deviceIds.length) {
            return CaptureStartResult.fail(CaptureFailureReason.DEVICE_NOT_FOUND,
                    "no webcam at index " + deviceIndex + " (" + deviceIds.length + " found)");
        }
        String devId = deviceIds[deviceIndex];
        byte[] idBytes = devId.getBytes(StandardCharsets.UTF_8);
        Memory idMem = new Memory(idBytes.length + 1L);
        idMem.write(0, idBytes, 0, idBytes.length);
        idMem.setByte(idBytes.length, (byte) 0);
        int rc = SCCaptureLib.get().dorlalix_webcam_start(idMem, TARGET_W, TARGET_H,
                LinuxV4L2WebcamCapture.fpsFor(captureIntervalMs));
        if (rc != 0) {
            DorlaLixClient.LOGGER.warn("[AVWebcam] webcam_start({}) returned {}", devId, rc);
            return CaptureStartResult.fail(CaptureFailureReason.fromRc(rc),
                    "webcam " + devId + " failed to open (rc=" + rc + ")");
        }
        latestFrame = null;
        frameCounter = 0;
        running = true;
        pumpThread = new Thread(this::pumpLoop, "DorlaLix-AVWebcamPump");
        pumpThread.setDaemon(true);
        pumpThread.start();
        CaptureStartResult first = WebcamCapture.awaitFirstFrame(this, START_TIMEOUT_MS);
        if (!first.success()) {
            // No frame usually means the Camera permission was refused without an error code.
            stop();
            return first;
        }
        DorlaLixClient.LOGGER.info("[AVWebcam] {} started ({}x{})", devId, frameWidth, frameHeight);
        return first;
    }

    private void pumpLoop() {
        Memory buffer = new Memory(MAX_FRAME_BYTES);
        Memory w = new Memory(4);
        Memory h = new Memory(4);
        while (running) {
            int n = SCCaptureLib.get().dorlalix_webcam_drain_frame(buffer, MAX_FRAME_BYTES, w, h);
            if (n > 0) {
                accept(buffer.getByteArray(0, n), w.getInt(0), h.getInt(0));
                continue;
            }
            try {
                Thread.sleep(5);
            } catch (InterruptedException e) {
                Thread.currentThread().interrupt();
                break;
            }
        }
    }

    private void accept(byte[] frame, int w, int h) {
        if (w <= 0 || h <= 0) return;
        long pixels = (long) w * h;
        int format;
        if (frame.length == pixels * 4) format = PIXEL_FORMAT_BGRA;
        else if (frame.length == pixels * 3) format = PIXEL_FORMAT_BGR;
        else return;
        frameWidth = w;
        frameHeight = h;
        pixelFormat = format;
        latestFrame = frame;
        frameCounter++;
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
        if (wasRunning && SCCaptureLib.available()) {
            try {
                SCCaptureLib.get().dorlalix_webcam_stop();
            } catch (Throwable e) {
                DorlaLixClient.LOGGER.warn("[AVWebcam] stop threw: {}", e.getMessage());
            }
        }
        latestFrame = null;
    }

    @Override public byte[] getLatestFrame() { return latestFrame; }
    @Override public int getFrameWidth() { return frameWidth; }
    @Override public int getFrameHeight() { return frameHeight; }
    @Override public boolean isRunning() { return running; }
    @Override public long getFrameCounter() { return frameCounter; }
    @Override public int getPixelFormat() { return pixelFormat; }
}
