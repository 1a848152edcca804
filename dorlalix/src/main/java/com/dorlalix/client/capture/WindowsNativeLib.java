package com.dorlalix.client.capture;

import com.dorlalix.client.DorlaLixClient;
import com.sun.jna.Library;
import com.sun.jna.Native;
import com.sun.jna.Pointer;
import com.sun.jna.ptr.IntByReference;
import com.sun.jna.ptr.LongByReference;

import java.util.Locale;

/**
 * JNA binding to {@code libstreamcraft_windows.dll}, the Windows webcam,
 * screen and audio capture layer.
 *
 * <p>Load failure is non-fatal: the {@link #available()} guard lets every
 * call site fall back to another capture path.
 *
 * <p>Buffer-based entry points take caller-allocated byte arrays with an
 * explicit length.
 */
public interface WindowsNativeLib extends Library {

    /* Return codes. */
    int RC_OK = 0;
    /**
     * Codes 6–9 and 11 are not defined here.
     */
    int RC_UNAVAILABLE = 1;
    int RC_NO_DEVICE = 2;
    int RC_PERMISSION = 3;
    int RC_BUSY = 4;
    int RC_USER_DECLINED = 5;
    int RC_INVALID_ARG = 10;
    int RC_NOT_STARTED = 12;
    int RC_BAD_FORMAT = 13;
    int RC_DECODER_MISSING = 14;
    int RC_OTHER = 99;

    /** Build/version string. */
    String dorlalix_windows_version();

    // ---------- Webcam ----------
    int dorlalix_webcam_get_device_count();

    /**
     * The dylib writes NUL-terminated text into byte arrays limited by the given max lengths.
     */
    int dorlalix_webcam_get_device_info(int index,
                                           byte[] outName, int outNameMaxLen,
                                           byte[] outDeviceId, int outDeviceIdMaxLen);

    int dorlalix_webcam_start(String deviceId, int width, int height, int fps);

    int dorlalix_webcam_stop();

    /**
     * Returns the number of bytes written into outBuffer, which the caller allocates with at least
     * maxLength bytes.
     */
    int dorlalix_webcam_drain_frame(Pointer outBuffer, int maxLength,
                                       IntByReference outWidth, IntByReference outHeight);

    int dorlalix_webcam_is_running();

    long dorlalix_webcam_get_frame_counter();

    // ---------- Screen ----------
    int dorlalix_screen_is_supported();

    int dorlalix_screen_get_display_count();

    /**
     * Unlike the capture dylib, this variant reports flags and a name, but no x/y position.
     */
    int dorlalix_screen_get_display_info(int index,
                                            IntByReference outId,
                                            IntByReference outWidth, IntByReference outHeight,
                                            IntByReference outFlags,
                                            byte[] outName, int outNameMaxLen);

    int dorlalix_screen_start(int displayId, int width, int height, int fps);

    int dorlalix_screen_stop();

    int dorlalix_screen_drain_frame(Pointer outBuffer, int maxLength,
                                       IntByReference outWidth, IntByReference outHeight);

    // ---------- Windows ----------
    int dorlalix_window_get_count();

    /**
     * The id is 64-bit, matching WindowInfo.id.
     */
    int dorlalix_window_get_info(int index, LongByReference outId,
                                    byte[] outTitle, int outTitleMaxLen,
                                    byte[] outApp, int outAppMaxLen,
                                    IntByReference outWidth, IntByReference outHeight,
                                    IntByReference outFlags);

    int dorlalix_screen_start_window(long windowId, int width, int height, int fps);

    int dorlalix_screen_is_running();

    int dorlalix_screen_set_exclude_self(int exclude);

    // ---------- Audio ----------
    int dorlalix_audio_start(String deviceId);

    int dorlalix_audio_stop();

    int dorlalix_audio_drain(Pointer outBuffer, int maxBytes);

    int dorlalix_audio_get_sample_rate();

    int dorlalix_audio_get_channels();

    int dorlalix_audio_get_backend();

    /* Lazy holder: a load failure (no DLL, missing dependencies) leaves
     * INSTANCE null forever. */
    final class Holder {
        static final WindowsNativeLib INSTANCE;
        /** Human-readable reason when INSTANCE is null (null when available). */
        static final String LOAD_ERROR;

        static {
            WindowsNativeLib lib = null;
            String err = null;
            // A missing property reads as an empty string, so the DLL is never loaded and INSTANCE
            // stays null.
            String os = System.getProperty("os.name", "").toLowerCase(Locale.ROOT);
            // Any OS name containing "win" takes the load path; on other platforms the library
            // stays unavailable with no error recorded.
            if (os.contains("win")) {
                try {
                    /* Extract the natives into the cache folder and prime
                     * JNA's library path before loading. A failed extraction
                     * still falls through to Native.load, which may find the
                     * DLL elsewhere; if not, it throws and we fall back. */
                    String modVersion = "0.21.2";
                    // The version string picks the cache folder for both extraction and the
                    // library path.
                    if (NativeDownloader.extractToCache(modVersion)) {
                        JavaCvNativeLoader.primeJnaLibraryPath(modVersion);
                    }
                    // On success the version call also checks that the DLL exports the expected
                    // symbols.
                    lib = Native.load("dorlalix_windows", WindowsNativeLib.class);
                    String libVer = lib.dorlalix_windows_version();
                    DorlaLixClient.LOGGER.info(
                            "[WindowsNative] loaded libstreamcraft_windows.dll v{}", libVer);
                } catch (UnsatisfiedLinkError | NoClassDefFoundError e) {
                    err = e.getMessage();
                    DorlaLixClient.LOGGER.warn(
                            "[WindowsNative] .dll not loadable (falling back to VfW path): {}", err);
                    lib = null;
                } catch (Throwable t) {
                    err = t.getMessage();
                    DorlaLixClient.LOGGER.warn(
                            "[WindowsNative] unexpected load failure: {}", err);
                    // Resets lib in case the failure came after Native.load returned, such as from
                    // the version call.
                    lib = null;
                }
            }
            // Final static fields are assigned once, in class initialization, so a failed load is
            // never retried in this JVM.
            INSTANCE = lib;
            LOAD_ERROR = err;
        }

        private Holder() {
        }
    }

    /** True iff the DLL loaded — call sites route to the native path only then. */
    static boolean available() {
        return Holder.INSTANCE != null;
    }

    /** The loaded library, or null. Only dereference when {@link #available()}. */
    static WindowsNativeLib get() {
        // Returns null on non-Windows systems or after a failed load.
        return Holder.INSTANCE;
    }

    /** Why the DLL is unavailable (null when available). */
    static String loadError() {
        return Holder.LOAD_ERROR;
    }
}
