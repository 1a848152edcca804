package com.dorlalix.client.capture;

import java.util.Locale;

/**
 * Factory that creates platform-specific capture implementations.
 */
public final class CaptureFactory {

    public enum Platform {
        WINDOWS, MACOS, LINUX, UNSUPPORTED
    }

    /**
     * Detected once at class init; the platform never changes for the life of the process.
     */
    private static final Platform CURRENT = detectPlatform();

    /** Human-readable error used when macOS is older than 13. */
    private static final String ERR_MACOS_TOO_OLD =
            "DorlaLix v0.8.10+ requires macOS 13 (Ventura) or later. "
                    + "Stay on v0.8.8 or upgrade macOS.";
    private static final String ERR_NATIVES_NOT_LOADED =
            "Native libraries not loaded — open the DorlaLix menu to trigger "
                    + "native bundle extraction.";

    private CaptureFactory() {
        // Not instantiable
    }

    // ── Platform detection ─────────────────────────────────────────────────

    public static Platform getPlatform() {
        return CURRENT;
    }

    public static boolean isCaptureSupported() {
        return switch (CURRENT) {
            case WINDOWS -> true;
            // Both the OS version and the native library must pass; the same pair is checked again
            // before each macOS instance is created.
            case MACOS -> PlatformUtil.getMacOSMajorVersion() >= 13 && SCCaptureLib.available();
            case LINUX -> LinuxNativeLib.available();
            case UNSUPPORTED -> false;
        };
    }

    /**
     * Human-readable reason for why {@link #isCaptureSupported()} is false, or
     * {@code null} when it's true.
     */
    public static String captureSupportError() {
        return switch (CURRENT) {
            case WINDOWS -> null;
            case MACOS -> {
                // Version is checked first, so an old macOS reports the version error even when
                // the library is also missing.
                if (PlatformUtil.getMacOSMajorVersion() < 13) yield ERR_MACOS_TOO_OLD;
                if (!SCCaptureLib.available()) yield ERR_NATIVES_NOT_LOADED;
                yield null;
            }
            case LINUX -> LinuxNativeLib.available() ? null : "Linux native capture not available — libstreamcraft_linux.so missing or failed to load. Load error: " + LinuxNativeLib.loadError();
            case UNSUPPORTED -> "Capture not supported on " + System.getProperty("os.name");
        };
    }

    /**
     * Whether screen capture is available on the current platform.
     *
     * <p>Linux: true when the {@code .so} loaded OK; a Wayland session without {@code DISPLAY}
     * reports false. Otherwise this defers to {@link #isCaptureSupported()}.
     */
    public static boolean isScreenCaptureAvailable() {
        if (CURRENT == Platform.LINUX) {
            // A loaded library wins over the session check. The Wayland-without-DISPLAY case is
            // only reached when loading failed, and then isCaptureSupported would also be false.
            if (LinuxNativeLib.available()) return true;
            String session = System.getenv("XDG_SESSION_TYPE");
            String display = System.getenv("DISPLAY");
            if ("wayland".equalsIgnoreCase(session)
                    && (display == null || display.isEmpty())) {
                return false;
            }
        }
        return isCaptureSupported();
    }

    // ── Instance creation ──────────────────────────────────────────────────

    /**
     * Creates a screen capture instance for the current platform.
     *
     * @throws UnsupportedOperationException if the current platform is not Windows, macOS, or Linux
     * @throws IllegalStateException         if the platform is supported but the runtime
     *                                       dependency is missing (see {@link #captureSupportError()})
     */
    public static ScreenCapture createScreenCapture() {
        return switch (CURRENT) {
            case WINDOWS -> {
                // Prefers the native Windows path only when the library reports support equal to
                // 1; otherwise it falls back to the other Windows implementation.
                if (WindowsNativeLib.available()
                        && WindowsNativeLib.get().dorlalix_screen_is_supported() == 1) {
                    yield new WindowsScreenCaptureNative();
                }
                yield new WindowsScreenCapture();
            }
            case MACOS -> {
                if (PlatformUtil.getMacOSMajorVersion() >= 13 && SCCaptureLib.available()) {
                    yield new SCScreenCapture();
                }
                throw new IllegalStateException(captureSupportError());
            }
            case LINUX -> {
                if (LinuxNativeLib.available()) {
                    yield new LinuxScreenCapture();
                }
                throw new IllegalStateException(
                        "Linux native capture not available — libstreamcraft_linux.so "
                        + "missing or failed to load. Load error: " + LinuxNativeLib.loadError());
            }
            case UNSUPPORTED -> throw new UnsupportedOperationException(
                    "Screen capture not supported on " + System.getProperty("os.name"));
        };
    }

    /**
     * Creates a webcam capture instance for the current platform.
     *
     * @throws UnsupportedOperationException if the current platform is not Windows, macOS, or Linux
     * @throws IllegalStateException         if the platform is supported but the runtime
     *                                       dependency is missing (see {@link #captureSupportError()})
     */
    public static WebcamCapture createWebcamCapture() {
        return switch (CURRENT) {
            case WINDOWS -> WindowsNativeLib.available()
                    ? new WindowsWebcamCaptureNative()
                    : new WindowsWebcamCapture();
            case MACOS -> {
                if (PlatformUtil.getMacOSMajorVersion() >= 13 && SCCaptureLib.available()) {
                    yield new AVWebcamCapture();
                }
                throw new IllegalStateException(captureSupportError());
            }
            case LINUX -> {
                if (LinuxNativeLib.available()) {
                    yield new LinuxV4L2WebcamCapture();
                }
                throw new IllegalStateException(
                        "Linux native capture not available — libstreamcraft_linux.so "
                        + "missing or failed to load. Load error: " + LinuxNativeLib.loadError());
            }
            case UNSUPPORTED -> throw new UnsupportedOperationException(
                    "Webcam capture not supported on " + System.getProperty("os.name"));
        };
    }

    /**
     * Creates an audio capture instance for desktop/system audio on the current platform.
     *
     * <p>For microphone capture, use {@link #createMicCapture()} instead.
     *
     * @throws UnsupportedOperationException if the current platform is not Windows, macOS, or Linux
     * @throws IllegalStateException         if the platform is supported but the runtime
     *                                       dependency is missing (see {@link #captureSupportError()})
     */
    public static AudioCapture createAudioCapture() {
        return switch (CURRENT) {
            case WINDOWS -> new WindowsAudioCapture();
            case MACOS -> {
                if (PlatformUtil.getMacOSMajorVersion() >= 13 && SCCaptureLib.available()) {
                    yield new SCAudioCapture();
                }
                throw new IllegalStateException(captureSupportError());
            }
            // A native backend code of 0 means none, so Linux falls back to Java Sound instead of
            // throwing, unlike screen and webcam capture.
            case LINUX -> (LinuxNativeLib.available()
                    && LinuxNativeLib.get().dorlalix_audio_get_backend() != 0)
                    ? new PipeWireAudioCapture()
                    : new JavaSoundAudioCapture();
            case UNSUPPORTED -> throw new UnsupportedOperationException(
                    "Audio capture not supported on " + System.getProperty("os.name"));
        };
    }

    /**
     * Creates a microphone audio capture instance for the current platform.
     *
     * <ul>
     *   <li><b>Windows:</b> {@link WindowsMicCapture}.</li>
     *   <li><b>macOS:</b> {@link SCMicCapture} (macOS 13+).</li>
     *   <li><b>Linux:</b> {@link PipeWireMicCapture} when the native mic backend is present,
     *       otherwise {@link JavaSoundAudioCapture}.</li>
     * </ul>
     *
     * @throws UnsupportedOperationException if the current platform is not Windows, macOS, or Linux
     * @throws IllegalStateException         if the platform is supported but the runtime
     *                                       dependency is missing (see {@link #captureSupportError()})
     */
    public static AudioCapture createMicCapture() {
        return switch (CURRENT) {
            case WINDOWS -> new WindowsMicCapture();
            case MACOS -> {
                if (PlatformUtil.getMacOSMajorVersion() >= 13 && SCCaptureLib.available()) {
                    yield new SCMicCapture();
                }
                throw new IllegalStateException(captureSupportError());
            }
            // Same rule as desktop audio, but keyed on the separate mic backend code.
            case LINUX -> (LinuxNativeLib.available()
                    && LinuxNativeLib.get().dorlalix_mic_get_backend() != 0)
                    ? new PipeWireMicCapture()
                    : new JavaSoundAudioCapture();
            case UNSUPPORTED -> throw new UnsupportedOperationException(
                    "Mic capture not supported on " + System.getProperty("os.name"));
        };
    }

    // ── Internal detection ─────────────────────────────────────────────────

    private static Platform detectPlatform() {
        // Missing os.name becomes empty and maps to UNSUPPORTED. Lower-cased with Locale.ROOT so
        // locale rules cannot change the match. Order matters, since "darwin" contains "win":
        // "mac" must be checked after "win" and any name containing "win" is treated as Windows.
        String os = System.getProperty("os.name", "").toLowerCase(Locale.ROOT);
        if (os.contains("win")) {
            return Platform.WINDOWS;
        } else if (os.contains("mac")) {
            return Platform.MACOS;
        } else if (os.contains("nux") || os.contains("nix")) {
            return Platform.LINUX;
        }
        return Platform.UNSUPPORTED;
    }
}
