package com.dorlalix.client.capture;

/**
 * Outcome of starting a capture device: success, or a failure reason with free-text details for
 * the log and the UI.
 *
 * @param success whether the device started
 * @param reason  why it did not start; null on success
 * @param details human-readable detail; null on success
 */
public record CaptureStartResult(boolean success, CaptureFailureReason reason, String details) {

    public static CaptureStartResult ok() {
        return new CaptureStartResult(true, null, null);
    }

    public static CaptureStartResult fail(CaptureFailureReason reason, String details) {
        // A failure always carries a reason, so callers can switch on it without a null check.
        return new CaptureStartResult(false, reason != null ? reason : CaptureFailureReason.UNKNOWN, details);
    }
}
