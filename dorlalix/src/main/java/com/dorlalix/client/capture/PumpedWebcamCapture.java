package com.dorlalix.client.capture;

import com.dorlalix.client.DorlaLixClient;
import com.sun.jna.Memory;
import com.sun.jna.Pointer;
import com.sun.jna.ptr.IntByReference;

import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.function.BooleanSupplier;
import java.util.function.IntFunction;
import java.util.function.LongSupplier;

/**
 * Common body of the native webcam back-ends ({@link LinuxV4L2WebcamCapture},
 * {@link WindowsWebcamCaptureNative}, {@link AVWebcamCapture}); the subclasses supply only the
 * calls into their library. {@link #start} opens the device, runs a daemon pump thread that drains
 * frames into {@link #getLatestFrame()} and waits for the first one.
 *
 * <p>The Java-side counter advances once per accepted frame, so a consumer that sees a new count
 * always finds the matching frame. The pixel format follows the drained size: {@code w*h*4} bytes
 * is BGRA, {@code w*h*3} BGR; a frame of any other size is dropped.
 */
abstract class PumpedWebcamCapture implements WebcamCapture {

    /** Requested capture size; the driver may pick the nearest mode it supports. */
    private static final int TARGET_W = 1280;
    private static final int TARGET_H = 720;
    /** Drain buffer for the largest frame accepted: 1920×1080 BGRA. */
    static final int MAX_FRAME_BYTES = 1920 * 1080 * 4;
    private static final int START_TIMEOUT_MS = 3000;
    static final int NAME_BUF = 256;
    static final int ID_BUF = 256;

    /** One enumerated device: its id for the library, its name, and the third WebcamDevice field. */
    record NativeDevice(String id, String name, String description) {}

    /** The Linux and Windows libraries' device-info call: name, then id, into caller buffers. */
    @FunctionalInterface
    interface DeviceInfoCall {
        int get(int index, byte[] nameBuf, int nameBufLen, byte[] idBuf, int idBufLen);
    }

    /**
     * The Linux and Windows libraries' frame drain: the newest frame into {@code buffer}, its size
     * into {@code width} and {@code height}; returns the bytes written, 0 or less when none.
     */
    @FunctionalInterface
    interface DrainCall {
        int drain(Pointer buffer, int length, IntByReference width, IntByReference height);
    }

    private final String tag;
    private final String libraryName;

    /** Device ids from the last enumeration, by device index. */
    private String[] deviceIds = new String[0];

    private volatile boolean running;
    private Thread pumpThread;
    private volatile byte[] latestFrame;
    private volatile int frameWidth;
    private volatile int frameHeight;
    private volatile int pixelFormat;
    private volatile long frameCounter;

    /**
     * @param tag         log tag, also naming the pump thread
     * @param libraryName the library as the "not loaded" failure names it
     * @param pixelFormat {@link #getPixelFormat()} before the first frame
     */
    PumpedWebcamCapture(String tag, String libraryName, int pixelFormat) {
        this.tag = tag;
        this.libraryName = libraryName;
        this.pixelFormat = pixelFormat;
    }

    /** Whether the native library is loaded. */
    abstract boolean libraryAvailable();

    /** Why the library is not loaded, for the failure message. */
    abstract String libraryError();

    abstract int nativeDeviceCount();

    /**
     * A reader of device {@code i}, null when the library fails for that index. It is created once
     * per enumeration, so its buffers are allocated once.
     */
    abstract IntFunction<NativeDevice> deviceReader();

    /** Opens the device; returns an RC. */
    abstract int nativeStart(String deviceId, int width, int height, int fps);

    abstract void nativeStop();

    /** The pump thread's body; it hands each drained frame to {@link #accept}. */
    abstract void pumpLoop();

    @Override
    public WebcamDevice[] enumerateDevices() {
        if (!libraryAvailable()) return new WebcamDevice[0];
        int count = nativeDeviceCount();
        if (count <= 0) {
            deviceIds = new String[0];
            return new WebcamDevice[0];
        }
        IntFunction<NativeDevice> reader = deviceReader();
        List<WebcamDevice> out = new ArrayList<>(count);
        List<String> ids = new ArrayList<>(count);
        for (int i = 0; i < count; i++) {
            NativeDevice device = reader.apply(i);
            if (device == null || device.id().isEmpty()) continue;
            // Indices stay dense when a device is skipped; the id list is kept in step with them.
            out.add(new WebcamDevice(out.size(), device.name().isEmpty() ? device.id() : device.name(),
                    device.description()));
            ids.add(device.id());
        }
        deviceIds = ids.toArray(new String[0]);
        return out.toArray(new WebcamDevice[0]);
    }

    @Override
    public CaptureStartResult start(int deviceIndex, int captureIntervalMs) {
        if (running) stop();
        if (!libraryAvailable()) {
            return CaptureStartResult.fail(CaptureFailureReason.UNKNOWN,
                    libraryName + " not loaded: " + libraryError());
        }
        // A capture created only to start (CaptureFactory) has not enumerated yet.
        if (deviceIds.length == 0) enumerateDevices();
        if (deviceIndex < 0 || deviceIndex >= deviceIds.length) {
            return CaptureStartResult.fail(CaptureFailureReason.DEVICE_NOT_FOUND,
                    "no webcam at index " + deviceIndex + " (" + deviceIds.length + " found)");
        }
        String id = deviceIds[deviceIndex];
        int fps = fpsFor(captureIntervalMs);
        int rc = nativeStart(id, TARGET_W, TARGET_H, fps);
        if (rc != 0) {
            DorlaLixClient.LOGGER.warn("[{}] webcam_start({}) returned {}", tag, id, rc);
            return CaptureStartResult.fail(CaptureFailureReason.fromRc(rc), "webcam " + id + " failed to open (rc=" + rc + ")");
        }
        latestFrame = null;
        frameCounter = 0;
        running = true;
        pumpThread = PumpThreads.start(this::pumpLoop, "DorlaLix-" + tag + "Pump");

        CaptureStartResult first = WebcamCapture.awaitFirstFrame(this, START_TIMEOUT_MS);
        if (!first.success()) {
            stop();
            return first;
        }
        DorlaLixClient.LOGGER.info("[{}] {} started ({})", tag, id, startDetail(fps));
        return first;
    }

    /** 1000 / interval, kept to 1..60 fps; a non-positive interval asks for 30. */
    static int fpsFor(int captureIntervalMs) {
        if (captureIntervalMs <= 0) return 30;
        return Math.max(1, Math.min(60, 1000 / captureIntervalMs));
    }

    /** The start log line's text after the device id. */
    String startDetail(int fps) {
        return frameWidth + "x" + frameHeight + " " + (pixelFormat == PIXEL_FORMAT_BGRA ? "BGRA" : "BGR")
                + ", " + fps + " fps asked";
    }

    /**
     * Pump for a library that counts its frames: a frame is drained only when the native count
     * moved, and one that is accepted marks that count as seen. When the count stands still and
     * the native capture no longer runs, the device went away (unplugged, or taken by the driver
     * or another program): the run ends, and the publisher's stall watchdog and
     * {@link #isRunning()} both see it.
     */
    void pumpCountedFrames(DrainCall drain, LongSupplier nativeFrameCounter, BooleanSupplier nativeRunning) {
        Memory buffer = new Memory(MAX_FRAME_BYTES);
        IntByReference w = new IntByReference();
        IntByReference h = new IntByReference();
        long lastNative = -1;
        while (running) {
            long nativeCount = nativeFrameCounter.getAsLong();
            if (nativeCount != lastNative) {
                int n = drain.drain(buffer, MAX_FRAME_BYTES, w, h);
                if (n > 0 && accept(buffer.getByteArray(0, n), w.getValue(), h.getValue())) {
                    lastNative = nativeCount;
                }
            } else if (!nativeRunning.getAsBoolean()) {
                DorlaLixClient.LOGGER.warn("[{}] native capture stopped running", tag);
                running = false;
                break;
            }
            if (!pause()) break;
        }
    }

    /** The pause between polls; false when the pump was interrupted and ends. */
    static boolean pause() {
        try {
            Thread.sleep(5);
            return true;
        } catch (InterruptedException e) {
            Thread.currentThread().interrupt();
            return false;
        }
    }

    /** Publishes a drained frame; false when its size fits neither layout. */
    boolean accept(byte[] frame, int w, int h) {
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
        PumpThreads.join(pumpThread, 2000);
        pumpThread = null;
        if (stopsNative(wasRunning)) {
            try {
                nativeStop();
            } catch (Throwable e) {
                DorlaLixClient.LOGGER.warn("[{}] stop threw: {}", tag, e.getMessage());
            }
        }
        latestFrame = null;
        if (wasRunning && logsStop()) DorlaLixClient.LOGGER.info("[{}] stopped", tag);
    }

    /**
     * Whether {@link #stop()} calls the library's stop: whenever the library is loaded, so a run
     * that ended on its own (device lost) still releases the device.
     */
    boolean stopsNative(boolean wasRunning) {
        return libraryAvailable();
    }

    /** Whether {@link #stop()} logs the end of a run. */
    boolean logsStop() {
        return true;
    }

    @Override public byte[] getLatestFrame() { return latestFrame; }
    @Override public int getFrameWidth() { return frameWidth; }
    @Override public int getFrameHeight() { return frameHeight; }
    @Override public boolean isRunning() { return running; }
    @Override public long getFrameCounter() { return frameCounter; }
    @Override public int getPixelFormat() { return pixelFormat; }

    /**
     * A device reader over the Linux and Windows libraries' device-info call; those libraries'
     * third WebcamDevice field is the id.
     */
    static IntFunction<NativeDevice> byteArrayDeviceReader(DeviceInfoCall call) {
        byte[] name = new byte[NAME_BUF];
        byte[] id = new byte[ID_BUF];
        return i -> {
            Arrays.fill(name, (byte) 0);
            Arrays.fill(id, (byte) 0);
            if (call.get(i, name, name.length, id, id.length) != 0) return null;
            String devId = cstr(id);
            return new NativeDevice(devId, cstr(name), devId);
        };
    }

    /** The NUL-terminated UTF-8 string at the start of {@code b}. */
    private static String cstr(byte[] b) {
        int n = 0;
        while (n < b.length && b[n] != 0) n++;
        return new String(b, 0, n, StandardCharsets.UTF_8);
    }
}
