package com.dorlalix.client.capture;

import java.util.function.IntFunction;

/**
 * {@link WebcamCapture} on the Linux native library's V4L2 webcam set ({@link LinuxNativeLib}).
 *
 * <p>The pump polls the native frame counter and drains each new frame (see
 * {@link PumpedWebcamCapture} for the frame and counter rules).
 */
public class LinuxV4L2WebcamCapture extends PumpedWebcamCapture {

    public LinuxV4L2WebcamCapture() {
        super("LinuxWebcam", "Linux native library", PIXEL_FORMAT_BGR);
    }

    @Override boolean libraryAvailable() { return LinuxNativeLib.available(); }
    @Override String libraryError() { return LinuxNativeLib.loadError(); }
    @Override int nativeDeviceCount() { return LinuxNativeLib.get().dorlalix_webcam_get_device_count(); }
    @Override void nativeStop() { LinuxNativeLib.get().dorlalix_webcam_stop(); }

    @Override
    int nativeStart(String deviceId, int width, int height, int fps) {
        return LinuxNativeLib.get().dorlalix_webcam_start(deviceId, width, height, fps);
    }

    @Override
    IntFunction<NativeDevice> deviceReader() {
        return byteArrayDeviceReader(LinuxNativeLib.get()::dorlalix_webcam_get_device_info);
    }

    @Override
    void pumpLoop() {
        LinuxNativeLib lib = LinuxNativeLib.get();
        pumpCountedFrames(lib::dorlalix_webcam_drain_frame, lib::dorlalix_webcam_get_frame_counter,
                () -> lib.dorlalix_webcam_is_running() != 0);
    }
}
