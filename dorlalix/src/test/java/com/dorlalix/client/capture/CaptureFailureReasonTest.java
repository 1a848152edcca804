package com.dorlalix.client.capture;

import org.junit.jupiter.api.Test;

import static org.junit.jupiter.api.Assertions.assertEquals;

class CaptureFailureReasonTest {

    @Test
    void nativeReturnCodesMapToReasons() {
        assertEquals(CaptureFailureReason.DEVICE_NOT_FOUND, CaptureFailureReason.fromRc(2));
        assertEquals(CaptureFailureReason.PERMISSION_DENIED, CaptureFailureReason.fromRc(3));
        // A declined portal picker needs the same user action as a refused permission.
        assertEquals(CaptureFailureReason.PERMISSION_DENIED, CaptureFailureReason.fromRc(5));
        assertEquals(CaptureFailureReason.DEVICE_BUSY, CaptureFailureReason.fromRc(4));
        assertEquals(CaptureFailureReason.FORMAT_UNAVAILABLE, CaptureFailureReason.fromRc(13));
        assertEquals(CaptureFailureReason.DECODER_MISSING, CaptureFailureReason.fromRc(14));
        assertEquals(CaptureFailureReason.UNKNOWN, CaptureFailureReason.fromRc(11));
        assertEquals(CaptureFailureReason.UNKNOWN, CaptureFailureReason.fromRc(99));
    }
}
