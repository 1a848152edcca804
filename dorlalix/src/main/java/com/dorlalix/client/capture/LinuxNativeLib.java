package com.dorlalix.client.capture;

import com.dorlalix.client.DorlaLixClient;
import com.sun.jna.Library;
import com.sun.jna.Native;
import com.sun.jna.Pointer;
import com.sun.jna.ptr.IntByReference;

import java.util.Locale;

/**
 * Native Linux backend — wraps {@code libstreamcraft_linux.so} through a JNA int32 return-code
 * C ABI.
 *
 * <p>The library is loaded lazily on Linux only; any load failure leaves {@link #get()}
 * returning {@code null} and {@link #loadError()} holding the failure message.
 */
public interface LinuxNativeLib extends Library {

    // ── Error codes ───────────────────────────────────────────────────────
    int RC_OK               = 0;
    /**
     * These are positive codes. play_open returns them negated, which is why the sink logs
     * -handle.
     */
    int RC_UNAVAILABLE      = 1;
    int RC_NO_DEVICE        = 2;
    int RC_PERMISSION       = 3;
    int RC_BUSY             = 4;
    int RC_USER_DECLINED    = 5;
    int RC_INVALID_ARG      = 10;
    int RC_NO_DBUS          = 11;
    int RC_NOT_STARTED      = 12;
    int RC_BAD_FORMAT       = 13;
    int RC_OTHER            = 99;

    // ── Identity ──────────────────────────────────────────────────────────
    String dorlalix_linux_version();

    // ── Webcam ────────────────────────────────────────────────────────────
    int dorlalix_webcam_get_device_count();

    /**
     * Caller-supplied buffers receive the name and id; the lengths bound the native writes.
     */
    int dorlalix_webcam_get_device_info(int index,
                                           byte[] nameBuf, int nameBufLen,
                                           byte[] idBuf, int idBufLen);

    int dorlalix_webcam_start(String deviceId, int width, int height, int fps);

    int dorlalix_webcam_stop();

    /** Fills {@code outBuf} with the latest frame and reports its width and height. */
    int dorlalix_webcam_drain_frame(Pointer outBuf, int bufLen,
                                       IntByReference outWidth, IntByReference outHeight);

    int dorlalix_webcam_is_running();

    long dorlalix_webcam_get_frame_counter();

    // ── Screen ────────────────────────────────────────────────────────────
    int dorlalix_screen_init_portal();

    int dorlalix_screen_get_display_count();

    int dorlalix_screen_get_display_info(int index,
                                            IntByReference x, IntByReference y,
                                            IntByReference width, IntByReference height,
                                            byte[] nameBuf, int nameBufLen);

    int dorlalix_screen_start(int displayIndex, int targetWidth, int targetHeight, int fps);

    int dorlalix_screen_stop();

    int dorlalix_screen_drain_frame(Pointer outBuf, int bufLen,
                                       IntByReference outWidth, IntByReference outHeight);

    /** Copies a persistence token into {@code outBuf}. */
    int dorlalix_screen_get_restore_token(byte[] outBuf, int bufLen);

    /** Sets a persisted restore token. */
    int dorlalix_screen_set_restore_token(String token);

    int dorlalix_screen_is_running();

    // ── Audio ─────────────────────────────────────────────────────────────

    /** Writes the available audio sources into {@code outBuf}. */
    int dorlalix_audio_enumerate_sources(byte[] outBuf, int bufLen);

    int dorlalix_audio_start(String deviceId);

    int dorlalix_audio_stop();

    /** Drains up to {@code bufLen} bytes of PCM into {@code outBuf}. */
    int dorlalix_audio_drain(Pointer outBuf, int bufLen);

    int dorlalix_audio_get_sample_rate();

    int dorlalix_audio_get_channels();

    /** 0 = no native backend. */
    int dorlalix_audio_get_backend();

    // ── Audio playback (remote audio → speakers) ──

    /** Open a playback stream. Returns a handle ≥ 0, or a negative error code. */
    int dorlalix_audio_play_open(int sampleRate, int channels);

    /** Write s16le PCM. */
    int dorlalix_audio_play_write(int handle, byte[] pcm, int len);

    /** Bytes queued but not yet played, or a negative error code. Pacing headroom source. */
    int dorlalix_audio_play_pending(int handle);

    /**
     * Server output quantum in bytes, or {@code 0} if not yet known.
     * {@code LinuxNativeAudioSink} sizes its pacing cushion from it.
     */
    int dorlalix_audio_play_quantum_bytes(int handle);

    /** Close a stream. */
    int dorlalix_audio_play_close(int handle);

    int dorlalix_audio_play_get_backend();

    // ── Mic capture ───────────────────────────────────────────────────────

    int dorlalix_mic_start(String deviceId);

    int dorlalix_mic_stop();

    /** Drain up to {@code bufLen} bytes of mic PCM into {@code outBuf}. */
    int dorlalix_mic_drain(Pointer outBuf, int bufLen);

    int dorlalix_mic_get_sample_rate();

    int dorlalix_mic_get_channels();

    /** 0 = no native backend. */
    int dorlalix_mic_get_backend();

    /** Number of mic devices. */
    int dorlalix_mic_get_device_count();

    int dorlalix_mic_get_device_info(int index,
                                        byte[] outName, int nameLen,
                                        byte[] outId, int idLen);

    // ── Availability ──────────────────────────────────────────────────────

    /** Whether {@code libstreamcraft_linux.so} loaded; the load happens on first use. */
    static boolean available() {
        // The first call triggers the Holder class init and with it the whole load attempt. It
        // runs at most once: a failure is never retried for the life of the process.
        return Holder.INSTANCE != null;
    }

    static LinuxNativeLib get() {
        return Holder.INSTANCE;
    }

    /** Load failure message, or {@code null}; used in {@code CaptureFactory.captureSupportError}. */
    static String loadError() {
        return Holder.LOAD_ERROR;
    }

    /** Nested holder so the load happens lazily and outside of interface clinit. */
    final class Holder {
        static final LinuxNativeLib INSTANCE;
        static final String LOAD_ERROR;
        static {
            // On other operating systems both stay null, so available() is false and loadError()
            // is null.
            LinuxNativeLib lib = null;
            String err = null;
            String os = System.getProperty("os.name", "").toLowerCase(Locale.ROOT);
            if (os.contains("nux") || os.contains("nix")) {
                try {
                    // Extract the bundled native libraries and prime the JNA library path
                    // before loading libstreamcraft_linux.so.
                    String ver = "0.21.2";
                    // Extraction and path priming must run before Native.load, or the library
                    // cannot be found on the JNA search path.
                    NativeDownloader.extractToCache(ver);
                    JavaCvNativeLoader.primeJnaLibraryPath(ver);
                    lib = Native.load("dorlalix_linux", LinuxNativeLib.class);
                    // A version call straight after load means a library missing this symbol fails
                    // here, inside the try, not later during capture.
                    String libVer = lib.dorlalix_linux_version();
                    DorlaLixClient.LOGGER.info("[LinuxNative] loaded libstreamcraft_linux.so v{}", libVer);
                } catch (UnsatisfiedLinkError | NoClassDefFoundError e) {
                    // The message may be null, so loadError() can return null even after a
                    // failure.
                    err = e.getMessage();
                    DorlaLixClient.LOGGER.warn("[LinuxNative] .so not loadable: {}", err);
                } catch (Throwable t) {
                    err = t.getMessage();
                    DorlaLixClient.LOGGER.warn("[LinuxNative] unexpected load failure: {}", err);
                    lib = null;
                }
            }
            INSTANCE = lib;
            LOAD_ERROR = err;
        }
        private Holder() {}
    }
}
