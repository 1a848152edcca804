package com.dorlalix.client.capture;

import org.junit.jupiter.api.Test;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

/** The rules that decide whether a captured frame is pushed, resized or dropped. */
class FrameRulesTest {

    @Test
    void bgrGeometryPrefersReportedSizeThenDiscoveredElseSkips() {
        MonitorInfo discovered = new MonitorInfo(0, "Screen Share", 0, 0, 1280, 720);
        assertArrayEquals(new int[]{1920, 1080}, FrameGeometry.resolveBgr(1920 * 1080 * 3, 1920, 1080, discovered));
        assertArrayEquals(new int[]{1280, 720}, FrameGeometry.resolveBgr(1280 * 720 * 3, 1920, 1080, discovered));
        assertNull(FrameGeometry.resolveBgr(1280 * 720 * 4, 1920, 1080, discovered));
    }

    @Test
    void bgraFitAcceptsPaddingButNotAShortBuffer() {
        assertTrue(FrameGeometry.fitsBgra(640 * 480 * 4 + 64, 640, 480));
        assertFalse(FrameGeometry.fitsBgra(640 * 480 * 4 - 1, 640, 480));
    }

    @Test
    void duplicatesAreSkippedUntilTheForcedPush() {
        DuplicateFramePacer pacer = new DuplicateFramePacer(3, 0);
        assertTrue(pacer.shouldPush(7, 0));
        assertFalse(pacer.shouldPush(7, 1));
        assertFalse(pacer.shouldPush(7, 2));
        assertTrue(pacer.shouldPush(7, 3));
        assertTrue(pacer.shouldPush(8, 4));
    }

    @Test
    void warmupPushesDuplicatesAndResetPushesTheNextFrame() {
        DuplicateFramePacer pacer = new DuplicateFramePacer(30, 100);
        pacer.shouldPush(7, 0);
        pacer.restartWarmup(0);
        assertTrue(pacer.shouldPush(7, 50));
        assertFalse(pacer.shouldPush(7, 150));
        pacer.reset();
        assertTrue(pacer.shouldPush(7, 160));
    }

    @Test
    void windowLossTripsOnceAndAFrameRearms() {
        WindowLossTracker tracker = new WindowLossTracker(2);
        assertFalse(tracker.onFrame(false));
        assertTrue(tracker.onFrame(false));
        assertFalse(tracker.onFrame(false));
        tracker.onFrame(true);
        assertFalse(tracker.onFrame(false));
        assertTrue(tracker.onFrame(false));
    }
}
