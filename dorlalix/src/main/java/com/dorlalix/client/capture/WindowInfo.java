package com.dorlalix.client.capture;

/**
 * Host-side view of an OS-level window the player can share. Carries enough
 * metadata for the window list and log lines. The native id is 64-bit.
 */
public record WindowInfo(long id, String title, String app,
                         int width, int height, int flags) {

    /** Window is minimized. */
    public static final int FLAG_MINIMIZED = 1 << 0;
    /** Window belongs to this process. */
    public static final int FLAG_OWN_PROCESS = 1 << 1;

    public boolean isMinimized() {
        return (flags & FLAG_MINIMIZED) != 0;
    }

    public boolean isOwnProcess() {
        return (flags & FLAG_OWN_PROCESS) != 0;
    }

    /**
     * Single-line label: the trimmed title, followed by the app name when
     * the app name is present and differs from the title. Never returns
     * null.
     */
    public String label() {
        String t = title == null ? "" : title.trim();
        String a = app == null ? "" : app.trim();
        // The comparison ignores case, so a title equal to the app name produces no " — app"
        // suffix.
        if (a.isEmpty() || t.equalsIgnoreCase(a)) {
            return t;
        }
        return t + " — " + a;
    }

    /** True when the window is a usable capture target: a real id, real
     *  dimensions, AND a non-blank title. */
    public boolean isShareable() {
        // Requires a non-zero id, positive width and height, and a title that is not blank.
        return id != 0L && width > 0 && height > 0
                && title != null && !title.isBlank();
    }
}
