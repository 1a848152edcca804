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
            case 2 -> DEVICE_NOT_FOUND;
            case 3, 5 -> PERMISSION_DENIED;
            case 4 -> DEVICE_BUSY;
            case 13 -> FORMAT_UNAVAILABLE;
            case 14 -> DECODER_MISSING;
            default -> UNKNOWN;
        };
    }
}
