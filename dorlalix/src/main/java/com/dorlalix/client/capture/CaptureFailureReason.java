package com.dorlalix.client.capture;

/**
 * Why a capture device failed to start, in the terms the UI explains to the user
 * ({@code LiveActions.failureReason} maps every constant, without a default branch).
 */
public enum CaptureFailureReason {
    PERMISSION_DENIED,
    DEVICE_BUSY,
    DEVICE_NOT_FOUND,
    FORMAT_UNAVAILABLE,
    DECODER_MISSING,
    UNKNOWN;

    /**
     * Maps a native return code of the capture libraries (the {@code RC_*} constants shared by
     * {@link LinuxNativeLib}, {@link WindowsNativeLib} and the macOS library) to a reason.
     * A user who declined the OS picker (5) is reported like a refused permission (3): in both
     * cases only the user can make the next start succeed. Codes with no device meaning
     * (unavailable, invalid argument, no D-Bus, not started, other) are {@link #UNKNOWN}.
     */
    public static CaptureFailureReason fromRc(int rc) {
        return switch (rc) {
            case WindowsNativeLib.RC_NO_DEVICE -> DEVICE_NOT_FOUND;
            case WindowsNativeLib.RC_PERMISSION, WindowsNativeLib.RC_USER_DECLINED -> PERMISSION_DENIED;
            case WindowsNativeLib.RC_BUSY -> DEVICE_BUSY;
            case WindowsNativeLib.RC_BAD_FORMAT -> FORMAT_UNAVAILABLE;
            case WindowsNativeLib.RC_DECODER_MISSING -> DECODER_MISSING;
            default -> UNKNOWN;
        };
    }
}
