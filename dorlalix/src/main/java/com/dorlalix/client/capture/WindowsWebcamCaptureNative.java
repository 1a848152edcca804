package com.dorlalix.client.capture;

import java.util.function.IntFunction;

/**
 * {@link WebcamCapture} on the Windows capture library's webcam set ({@link WindowsNativeLib}),
 * the same C ABI as the Linux library's. A start that fails with RC 14 (no decoder for the
 * camera's compressed format) reports {@link CaptureFailureReason#DECODER_MISSING}.
 *
 * <p>The pump polls the native frame counter and drains each new frame (see
 * {@link PumpedWebcamCapture} for the frame and counter rules).
 */
public class WindowsWebcamCaptureNative extends PumpedWebcamCapture {

    public WindowsWebcamCaptureNative() {
        super("WindowsWebcam", "Windows native library", PIXEL_FORMAT_BGR);
    }

    @Override boolean libraryAvailable() { return WindowsNativeLib.available(); }
    @Override String libraryError() { return WindowsNativeLib.loadError(); }
    @Override int nativeDeviceCount() { return WindowsNativeLib.get().dorlalix_webcam_get_device_count(); }
    @Override void nativeStop() { WindowsNativeLib.get().dorlalix_webcam_stop(); }

    @Override
    int nativeStart(String deviceId, int width, int height, int fps) {
        return WindowsNativeLib.get().dorlalix_webcam_start(deviceId, width, height, fps);
    }

    @Override
    IntFunction<NativeDevice> deviceReader() {
        return byteArrayDeviceReader(WindowsNativeLib.get()::dorlalix_webcam_get_device_info);
    }

    @Override
    void pumpLoop() {
        WindowsNativeLib lib = WindowsNativeLib.get();
        pumpCountedFrames(lib::dorlalix_webcam_drain_frame, lib::dorlalix_webcam_get_frame_counter,
                () -> lib.dorlalix_webcam_is_running() != 0);
    }
}
