package com.dorlalix.client.capture;

import com.dorlalix.client.DorlaLixClient;
import com.sun.jna.Library;
import com.sun.jna.Native;
import com.sun.jna.Pointer;

/**
 * JNA mapping for the macOS capture bridge ({@code libstreamcraft_capture.dylib}):
 * desktop audio, microphone, screen, window and webcam capture.
 *
 * <p>The dylib is extracted from the native bundle and loaded via
 * {@link Native#load(String, Class)} using the JNA library-path entry pointing at
 * the cache directory. Only loaded on macOS 13 or newer.</p>
 */
public interface SCCaptureLib extends Library {

    /**
     * Loading runs once, on first use of Holder, from available(), get() or loadError(). A failure
     * leaves INSTANCE null for the rest of the process.
     */
    final class Holder {
        static final SCCaptureLib INSTANCE;
        static final String LOAD_ERROR;
        static {
            SCCaptureLib lib = null;
            String err = null;
            // On other systems, or macOS older than 13, INSTANCE and LOAD_ERROR both stay null, so
            // loadError() gives null there.
            if (PlatformUtil.isMacOS()) {
                int major = PlatformUtil.getMacOSMajorVersion();
                if (major >= 13) {
                    try {
                        String ver = "0.21.2";
                        // The bundle is extracted and the JNA path is primed before Native.load,
                        // because the load finds the library by name through that path.
                        NativeDownloader.extractToCache(ver);
                        JavaCvNativeLoader.primeJnaLibraryPath(ver);
                        lib = Native.load("dorlalix_capture", SCCaptureLib.class);
                        DorlaLixClient.LOGGER.info(
                                "[SCCapture] loaded libstreamcraft_capture.dylib (bundle {})", ver);
                    } catch (UnsatisfiedLinkError | NoClassDefFoundError e) {
                        err = e.getMessage();
                        DorlaLixClient.LOGGER.warn("[SCCapture] dylib not loadable: {}", err);
                    } catch (Throwable t) {
                        err = t.getMessage();
                        DorlaLixClient.LOGGER.warn("[SCCapture] unexpected load failure: {}", err);
                        lib = null;
                    }
                }
            }
            INSTANCE = lib;
            LOAD_ERROR = err;
        }
        private Holder() {}
    }

    /** Starts desktop audio capture. Returns 0 on success. */
    int dorlalix_audio_start();

    /** Stops desktop audio capture. */
    int dorlalix_audio_stop();

    /**
     * Drains pending audio samples into {@code buffer}.
     * Returns number of bytes written, or 0 if nothing ready.
     */
    int dorlalix_audio_drain(Pointer buffer, int bufferSize);

    /** Current sample rate (Hz). */
    int dorlalix_audio_get_sample_rate();

    /** Current channel count. */
    int dorlalix_audio_get_channels();

    /* ---------- microphone capture ---------- */

    /**
     * Starts microphone capture. {@code deviceId} is a device id from
     * {@link #dorlalix_mic_get_device_info} or null for the default input.
     * Returns 0 on success.
     */
    int dorlalix_mic_start(String deviceId);

    /** Stops microphone capture. */
    int dorlalix_mic_stop();

    /** Drains pending mic samples into {@code buffer}; returns bytes written. */
    int dorlalix_mic_drain(Pointer buffer, int bufferSize);

    /**
     * Both values are read right after start and again after the first buffer; a non-positive
     * value is replaced with a default by callers.
     */
    int dorlalix_mic_get_sample_rate();

    int dorlalix_mic_get_channels();

    /** Number of audio input devices. */
    int dorlalix_mic_get_device_count();

    /**
     * Copies the id + name of the device at {@code index} into the
     * given byte buffers as null-terminated UTF-8. Returns 0 on success.
     */
    int dorlalix_mic_get_device_info(int index, byte[] idBuf, int idLen, byte[] nameBuf, int nameLen);

    /* ---------- screen capture ---------- */

    /** Starts screen capture of the given monitor. Returns 0 on success. */
    int dorlalix_screen_start(int monitorIndex, int width, int height, int fps);

    /** Stops the screen capture stream. */
    int dorlalix_screen_stop();

    /** Sets whether captured frames include the macOS menu bar. Pass 1 to include, 0 to exclude. */
    int dorlalix_screen_set_include_menu_bar(int include);

    /** Sets whether this process's own windows are excluded from capture. Pass 1 to exclude, 0 to include. */
    int dorlalix_screen_set_exclude_self(int excludeSelf);

    /** Count of internal screen-stream restarts. */
    int dorlalix_screen_restart_count();

    /**
     * Drains the most recent captured video frame into {@code buffer}.
     * {@code pOutW} and {@code pOutH} are pointers to native int buffers that
     * receive the frame dimensions.
     */
    int dorlalix_screen_drain_frame(Pointer buffer, int bufferSize, Pointer pOutW, Pointer pOutH);

    /** Number of displays available for capture. */
    int dorlalix_screen_get_display_count();

    /**
     * Retrieves display information by index: the display id into pOutId,
     * the top-left corner into pOutX / pOutY and the dimensions into
     * pOutW / pOutH.
     */
    int dorlalix_screen_get_display_info(int index, Pointer pOutId, Pointer pOutX, Pointer pOutY, Pointer pOutW, Pointer pOutH);

    /** Returns the number of capturable windows. */
    int dorlalix_window_get_count();

    /**
     * Retrieves a capturable window's metadata.
     *
     * @param index      Index into the window list (0..count-1)
     * @param pOutWindowId  Pointer receiving the window id
     * @param titleBuf   Byte array for the window's UTF-8 title
     * @param titleLen   Maximum title buffer size
     * @param ownerBuf   Byte array for the owning app UTF-8 name
     * @param ownerLen   Maximum owner buffer size
     * @param pOutWidth  Pointer to int for the window width
     * @param pOutHeight Pointer to int for the window height
     * @param pOutPid    Pointer to int for the owning process ID
     * @return 0 on success, non-zero on failure
     */
    int dorlalix_window_get_info(int index, Pointer pOutWindowId, byte[] titleBuf, int titleLen, byte[] ownerBuf, int ownerLen, Pointer pOutWidth, Pointer pOutHeight,
            Pointer pOutPid);

    /**
     * Starts capture of a specific window identified by its window id.
     *
     * @param windowId The window id to capture
     * @param width    Target frame width
     * @param height   Target frame height
     * @param fps      Target framerate
     * @return 0 on success
     */
    int dorlalix_screen_start_window(long windowId, int width, int height, int fps);

    /** Reports whether the screen capture stream is running. */
    int dorlalix_screen_is_running();

    /* ---- webcam ---- */

    int dorlalix_webcam_get_device_count();
    /**
     * Unlike the mic call, the buffers here are native Pointers, so callers must allocate Memory
     * rather than pass byte arrays.
     */
    int dorlalix_webcam_get_device_info(int index, Pointer idBuf, int idLen, Pointer nameBuf, int nameLen, Pointer pOutWidth, Pointer pOutHeight);
    int dorlalix_webcam_start(Pointer deviceId, int width, int height, int fps);
    int dorlalix_webcam_stop();
    int dorlalix_webcam_drain_frame(Pointer buffer, int bufferSize, Pointer pOutW, Pointer pOutH);

    /**
     * Callers must check this before get(), which returns null when loading failed or was skipped.
     */
    static boolean available() {
        return Holder.INSTANCE != null;
    }

    static SCCaptureLib get() {
        return Holder.INSTANCE;
    }

    static String loadError() {
        return Holder.LOAD_ERROR;
    }
}
