package com.dorlalix.client.update;

import java.time.Instant;

/**
 * Update-check state shared by all update surfaces. Populated once a version check
 * resolves; read by every surface.
 *
 * <p> Surfaces poll state, they aren't pushed — a render-time
 * {@code if (UpdateState.isOutdated())} check is enough.
 */
public final class UpdateState {

    /** Result of the latest known check. */
    public enum Status {
        UNKNOWN,         // Check not yet run
        UP_TO_DATE,      // Current version >= latest release
        OUTDATED,        // Current version < latest release (but update not required)
        UPDATE_REQUIRED  // Update flagged as required
    }

    /**
     * Fields are volatile so reads without the lock still see the latest value; isOutdated relies
     * on this.
     */
    private static volatile Status status = Status.UNKNOWN;
    private static volatile String latestVersion = null;
    private static volatile String releaseUrl = null;
    private static volatile Instant lastChecked = null;

    /** Per-session guard flags so toasts/chat don't spam. */
    private static volatile boolean toastShownThisSession = false;
    private static volatile boolean chatShownForCurrentJoin = false;

    private UpdateState() {}

    /**
     * Populate from a version-check result. {@code latest} and {@code url} may be null.
     * Status is derived from this build's version vs latest by numeric segment
     * comparison; the updateRequired flag escalates to UPDATE_REQUIRED.
     */
    public static synchronized void populate(String latest, String url, boolean updateRequired) {
        // Version of this build.
        String current = "0.21.2";

        latestVersion = latest;
        releaseUrl = url;
        // Set on every call, even when latest is null.
        lastChecked = Instant.now();

        // A required update wins even when latest is null or not newer.
        if (updateRequired) {
            status = Status.UPDATE_REQUIRED;
        } else if (latest != null && isNewer(latest, current)) {
            status = Status.OUTDATED;
        } else {
            status = Status.UP_TO_DATE;
        }
    }

    /** True iff a newer version is known or an update is required. */
    public static boolean isOutdated() {
        return status == Status.OUTDATED || status == Status.UPDATE_REQUIRED;
    }

    public static synchronized Status getStatus() { return status; }
    public static synchronized String getLatestVersion() { return latestVersion; }
    public static synchronized String getReleaseUrl() { return releaseUrl; }
    public static synchronized Instant getLastChecked() { return lastChecked; }

    public static synchronized boolean isToastShownThisSession() { return toastShownThisSession; }

    public static synchronized void markToastShown() { toastShownThisSession = true; }

    public static synchronized boolean isChatShownForCurrentJoin() { return chatShownForCurrentJoin; }

    public static synchronized void markChatShown() { chatShownForCurrentJoin = true; }

    /**
     * Only the chat flag resets; the toast flag stays set for the rest of the session.
     */
    public static synchronized void resetForNewJoin() { chatShownForCurrentJoin = false; }

    /**
     * Numeric version comparison: is {@code candidate} strictly newer than {@code current}?
     * Splits both on `.` and compares each segment numerically; missing segments count as 0.
     * Each segment is cut at its first non-digit, and a segment without a leading number counts as 0.
     */
    private static boolean isNewer(String candidate, String current) {
        String[] a = candidate.split("\\.");
        String[] b = current.split("\\.");
        int len = Math.max(a.length, b.length);
        for (int i = 0; i < len; i++) {
            int va = i < a.length ? parseOrZero(a[i]) : 0;
            int vb = i < b.length ? parseOrZero(b[i]) : 0;
            // The first differing segment decides, so "1.10" is newer than "1.9", and "1.0" equals
            // "1".
            if (va != vb) return va > vb;
        }
        return false; // identical
    }

    private static int parseOrZero(String s) {
        // Drops everything from the first non-digit, so "2-beta" gives 2 and "rc1" gives "", which
        // fails to parse and becomes 0. Values too large for an int also give 0.
        try { return Integer.parseInt(s.replaceAll("\\D.*$", "")); }
        catch (NumberFormatException e) { return 0; }
    }
}
