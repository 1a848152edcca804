package com.dorlalix.client.capture;

import com.sun.jna.Memory;

import java.nio.charset.StandardCharsets;
import java.util.function.IntFunction;

/**
 * macOS webcam capture through AVFoundation in the macOS capture library ({@link SCCaptureLib}),
 * macOS 13 or later. The library takes native buffers rather than byte arrays and keeps no frame
 * counter, so the pump drains frames until none is ready and they are counted in
 * {@link PumpedWebcamCapture}. A start that sees no first frame usually means the Camera
 * permission was refused without an error code.
 */
public class AVWebcamCapture extends PumpedWebcamCapture {

    public AVWebcamCapture() {
        super("AVWebcam", "macOS capture library", PIXEL_FORMAT_BGRA);
    }

    @Override boolean libraryAvailable() { return SCCaptureLib.available(); }
    @Override String libraryError() { return SCCaptureLib.loadError(); }
    @Override int nativeDeviceCount() { return SCCaptureLib.get().dorlalix_webcam_get_device_count(); }
    @Override void nativeStop() { SCCaptureLib.get().dorlalix_webcam_stop(); }

    @Override
    int nativeStart(String deviceId, int width, int height, int fps) {
        byte[] idBytes = deviceId.getBytes(StandardCharsets.UTF_8);
        Memory idMem = new Memory(idBytes.length + 1L);
        idMem.write(0, idBytes, 0, idBytes.length);
        idMem.setByte(idBytes.length, (byte) 0);
        return SCCaptureLib.get().dorlalix_webcam_start(idMem, width, height, fps);
    }

    @Override
    IntFunction<NativeDevice> deviceReader() {
        SCCaptureLib lib = SCCaptureLib.get();
        Memory id = new Memory(ID_BUF);
        Memory name = new Memory(NAME_BUF);
        Memory w = new Memory(4);
        Memory h = new Memory(4);
        return i -> {
            id.clear();
            name.clear();
            if (lib.dorlalix_webcam_get_device_info(i, id, ID_BUF, name, NAME_BUF, w, h) != 0) return null;
            // The third field describes the device: its native mode.
            return new NativeDevice(id.getString(0, StandardCharsets.UTF_8.name()),
                    name.getString(0, StandardCharsets.UTF_8.name()), w.getInt(0) + "x" + h.getInt(0));
        };
    }

    /** Drains until nothing is ready, then waits. */
    @Override
    void pumpLoop() {
        Memory buffer = new Memory(MAX_FRAME_BYTES);
        Memory w = new Memory(4);
        Memory h = new Memory(4);
        while (isRunning()) {
            int n = SCCaptureLib.get().dorlalix_webcam_drain_frame(buffer, MAX_FRAME_BYTES, w, h);
            if (n > 0) {
                accept(buffer.getByteArray(0, n), w.getInt(0), h.getInt(0));
                continue;
            }
            if (!pause()) break;
        }
    }

    @Override
    String startDetail(int fps) {
        return getFrameWidth() + "x" + getFrameHeight();
    }

    /** Only a capture that was running stops the library, and the stop is not logged. */
    @Override
    boolean stopsNative(boolean wasRunning) {
        return wasRunning && libraryAvailable();
    }

    @Override
    boolean logsStop() {
        return false;
    }
}
