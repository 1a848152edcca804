package com.dorlalix.client.render;

/**
 * Detects the Essential mod without a compile dependency on it, so its presence can be reported
 * with the shader telemetry (it hooks the renderer too). The probe is a class lookup, as
 * {@link ShaderCompat} does for Iris, run once and cached.
 */
public final class EssentialCompat {

    /**
     * Classes only Essential ships: its public API entry point and its main class. Either one
     * loaded means the mod is there.
     */
    private static final String[] MARKER_CLASSES = {
            "gg.essential.api.EssentialAPI",
            "gg.essential.Essential",
    };

    /** Resolved on first use; the holder idiom makes the probe run once, thread-safe. */
    private static final class Holder {
        static final boolean PRESENT = probe();
    }

    private EssentialCompat() {}

    /** Whether Essential is loaded. Never throws. */
    public static boolean isPresent() {
        return Holder.PRESENT;
    }

    private static boolean probe() {
        ClassLoader loader = EssentialCompat.class.getClassLoader();
        for (String name : MARKER_CLASSES) {
            try {
                // initialize=false: only look the class up, run none of Essential's code.
                Class.forName(name, false, loader);
                return true;
            } catch (Throwable ignored) {
                // Not there (or unloadable): try the next marker.
            }
        }
        return false;
    }
}
