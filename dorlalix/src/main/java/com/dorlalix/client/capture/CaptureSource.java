package com.dorlalix.client.capture;

/**
 * Unified capture source descriptor: a monitor, a top-level window, or the system dialog.
 *
 * <p>{@link #kind} tells which arm is active: {@link #monitor} is set for {@code MONITOR},
 * {@link #window} for {@code WINDOW}, and neither for {@code SYSTEM_DIALOG}.
 */
public record CaptureSource(Kind kind, MonitorInfo monitor, WindowInfo window) {

    public enum Kind { MONITOR, WINDOW, SYSTEM_DIALOG }

    public static CaptureSource monitor(MonitorInfo m) { return new CaptureSource(Kind.MONITOR, m, null); }
    public static CaptureSource window(WindowInfo w) { return new CaptureSource(Kind.WINDOW, null, w); }
    /** Source with neither a monitor nor a window, labelled "System dialog". */
    public static CaptureSource systemDialog() { return new CaptureSource(Kind.SYSTEM_DIALOG, null, null); }

    /** Human-readable label for the source — includes name and resolution for monitors. */
    public String label() {
        return switch (kind) {
            // A null monitor still gets a generic label instead of failing.
            case MONITOR -> monitor == null ? "Entire Screen"
                    : "Entire Screen — " + monitor.name() + " (" + monitor.width() + "x" + monitor.height() + ")";
            case WINDOW -> window == null ? "Window" : window.label();
            case SYSTEM_DIALOG -> "System dialog";
        };
    }

    /** Whether {@code o} refers to the same underlying source (same monitor index or window id). */
    public boolean sameAs(CaptureSource o) {
        // Different kinds are never the same source, and null never matches.
        if (o == null || o.kind != kind) return false;
        switch (kind) {
            // Monitors match by index only, so a monitor whose name or resolution changed still
            // counts as the same. A missing arm on either side never matches.
            case MONITOR -> { return monitor != null && o.monitor != null && monitor.index() == o.monitor.index(); }
            case WINDOW -> { return window != null && o.window != null && window.id() == o.window.id(); }
            // SYSTEM_DIALOG has no identity, so any two dialog sources are equal.
            default -> { return true; }
        }
    }
}
