package com.dorlalix.client.ui.hub;

import net.minecraft.network.chat.Component;

/** User-facing duration formatting shared across the hub's pages. */
public final class HubFormat {
    private HubFormat() {}

    /**
     * Renders a session duration rounded to whole minutes, at least 5:
     * {@code N hours M minutes} (or {@code 1 hour}, omitting zero minutes) at
     * an hour or more, {@code N minutes} beneath.
     */
    public static Component sessionDuration(long ms) {
        // Rounds to the nearest minute with a floor of 5, so 90 seconds shows as 5 minutes and
        // 149,999 ms as 2 hours 30 minutes.
        long total = Math.max(5, Math.round(ms / 60000.0));
        if (total < 60) {
            return Component.translatable("dorlalix.ui.format.session_minutes", total);
        }
        long h = total / 60;
        long m = total % 60;
        Component hours = h == 1
                ? Component.translatable("dorlalix.ui.format.session_hour")
                : Component.translatable("dorlalix.ui.format.session_hours", h);
        if (m == 0) return hours;
        return Component.translatable("dorlalix.ui.format.session_hours_minutes", hours, m);
    }

    /** Fractional minutes down to whole minutes as hours-and-minutes. */
    public static Component minutes(double minutes) {
        // Truncates rather than rounds and clamps negatives to 0, so 119.9 shows as 1 hour 59
        // minutes and -3 as 0 minutes.
        int total = Math.max(0, (int) Math.floor(minutes));
        int h = total / 60;
        int m = total % 60;
        return h > 0
                ? Component.translatable("dorlalix.ui.format.hours_minutes", h, m)
                : Component.translatable("dorlalix.ui.format.minutes", m);
    }
}
