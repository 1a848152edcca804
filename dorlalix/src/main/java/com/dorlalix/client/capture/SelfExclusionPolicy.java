package com.dorlalix.client.capture;

/**
 * Pure policy for the self-exclusion toggle (hiding the game's own window
 * in display captures), kept free of game state so it is unit-testable.
 *
 * <p>Every rule here keys on the capture source: in window mode the game
 * is not in the stream, so nothing needs to be hidden.
 */
public final class SelfExclusionPolicy {
    /** A game window at ≥95% of the selected display's dimensions covers
     *  the whole screen; the exclusion would hide nearly every pixel. */
    public static final double COVERAGE_WARN_FRACTION = 0.95;

    /**
     * Static policy only; no instances.
     */
    private SelfExclusionPolicy() {
    }

    /** True when self-exclusion is meaningful for a captured source —
     *  only display captures carry the game in the stream. Null = not
     *  selected yet. */
    public static boolean appliesTo(CaptureSource source) {
        // Null is treated as a display source, so the toggle shows before any source has been
        // picked.
        return source == null || source.kind() == CaptureSource.Kind.MONITOR;
    }

    /** Visibility of the toggle: hidden when the native side lacks support
     *  AND on window targets. */
    public static boolean toggleVisible(CaptureSource source, boolean nativeSupported) {
        // Both conditions are needed: native support, and a source that contains the game.
        return nativeSupported && appliesTo(source);
    }

    /** Whether the exclusion should be active: the user's intent gated by
     *  the source — window targets force it off. */
    public static boolean desired(boolean userEnabled, boolean windowMode) {
        return userEnabled && !windowMode;
    }

    /** Whether the game's own window covers the whole selected display. */
    public static boolean gameCoversScreen(WindowInfo ownWindow, MonitorInfo monitor) {
        // Unknown or degenerate sizes never warn; a zero-sized monitor would otherwise give a
        // threshold of 0.
        if (ownWindow == null || monitor == null
                || monitor.width() <= 0 || monitor.height() <= 0) {
            return false;
        }
        // For example, on a 1920×1080 display the window must be at least 1824×1026 to count as
        // covering it.
        return ownWindow.width() >= monitor.width() * COVERAGE_WARN_FRACTION
                && ownWindow.height() >= monitor.height() * COVERAGE_WARN_FRACTION;
    }
}
