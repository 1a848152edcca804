package com.dorlalix.client.capture;

/**
 * Describes a monitor's properties for the source picker and region
 * capture calculations.
 *
 * @param index Zero-based monitor index.
 * @param name Human-readable monitor name provided by the platform.
 * @param x Left edge of the monitor in platform coordinates.
 * @param y Top edge of the monitor in platform coordinates.
 * @param width Width of the monitor in pixels.
 * @param height Height of the monitor in pixels.
 */
public record MonitorInfo(int index, String name, int x, int y, int width, int height) {

    /**
     * Finds the enumerated monitor matching the given rectangle.
     *
     * @param monitors Monitors enumerated by the capture backend.
     * @param x Left edge of the target monitor in platform coordinates.
     * @param y Top edge of the target monitor in platform coordinates.
     * @param width Target monitor width in pixels.
     * @param height Target monitor height in pixels.
     * @return Matching monitor index, {@code 0} as the fallback when none
     *         matches, or {@code -1} when there are no monitors.
     */
    public static int indexOfRect(MonitorInfo[] monitors, int x, int y, int width, int height) {
        // -1 is kept separate from the 0 fallback, so callers can tell an empty list from an
        // unmatched rectangle.
        if (monitors == null || monitors.length == 0) {
            return -1;
        }

        for (int i = 0; i < monitors.length; i++) {
            MonitorInfo monitor = monitors[i];
            // Null entries are skipped but still take up an index, so a returned index always
            // points into the given array.
            if (monitor == null) {
                continue;
            }
            // Only an exact match on all four values counts; the name and index fields are
            // ignored.
            if (monitor.x() == x
                    && monitor.y() == y
                    && monitor.width() == width
                    && monitor.height() == height) {
                return i;
            }
        }
        // With no match the first entry is chosen, even when it is null.
        return 0;
    }
}
