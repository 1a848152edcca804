// Stand-in for Minecraft's Util: the platform's "open this link" hook. Here it only prints the
// address; the stand-in never launches a browser.
package net.minecraft.util;

import java.net.URI;

public final class Util {
    private Util() {
    }

    public static OS getPlatform() {
        return OS.CURRENT;
    }

    public enum OS {
        LINUX,
        WINDOWS,
        OSX,
        UNKNOWN;

        static final OS CURRENT = detect();

        private static OS detect() {
            String name = System.getProperty("os.name", "").toLowerCase(java.util.Locale.ROOT);
            if (name.contains("win")) return WINDOWS;
            if (name.contains("mac")) return OSX;
            if (name.contains("linux") || name.contains("unix")) return LINUX;
            return UNKNOWN;
        }

        public void openUri(URI uri) {
            System.out.println("[stand-in] open URI: " + uri);
        }
    }
}
