package com.dorlalix.client.capture;

import java.util.Locale;

/**
 * Operating-system facts from the JVM's system properties. The family, version and architecture
 * strings are sent to the server with stream updates, so they use one stable spelling per
 * platform.
 */
public final class PlatformUtil {

    private PlatformUtil() {
    }

    private static String osName() {
        return System.getProperty("os.name", "").toLowerCase(Locale.ROOT);
    }

    /** Same rule as {@link CaptureFactory}: any name containing "win" is Windows. */
    public static boolean isWindows() {
        return osName().contains("win");
    }

    public static boolean isMacOS() {
        String os = osName();
        // "darwin" contains "win", so Windows is excluded first, as CaptureFactory does.
        return !os.contains("win") && (os.contains("mac") || os.contains("darwin"));
    }

    /**
     * True when running inside the Android host app. Its JVM reports "Linux"; what sets it apart is
     * the capture-bridge socket the host app passes ({@code dorlalix.capture.socket}, read by
     * {@link AndroidCaptureBridge}) or an Android runtime vendor.
     */
    public static boolean isAndroid() {
        String socket = System.getProperty("dorlalix.capture.socket");
        if (socket != null && !socket.isEmpty()) return true;
        String vendor = System.getProperty("java.vendor", "") + " " + System.getProperty("java.vm.vendor", "");
        return vendor.toLowerCase(Locale.ROOT).contains("android");
    }

    /**
     * Major macOS version ("13.4.1" gives 13, "10.15.7" gives 10); 0 off macOS or when the
     * version string cannot be read, which callers treat as too old.
     */
    public static int getMacOSMajorVersion() {
        if (!isMacOS()) return 0;
        String v = System.getProperty("os.version", "");
        int end = 0;
        while (end < v.length() && Character.isDigit(v.charAt(end))) end++;
        if (end == 0) return 0;
        try {
            return Integer.parseInt(v.substring(0, end));
        } catch (NumberFormatException e) {
            return 0;
        }
    }

    /** "windows", "macos", "android", "linux", or the lower-cased os.name for anything else. */
    public static String getOsFamily() {
        if (isWindows()) return "windows";
        if (isMacOS()) return "macos";
        if (isAndroid()) return "android";
        String os = osName();
        if (os.contains("nux") || os.contains("nix")) return "linux";
        return os.isEmpty() ? "unknown" : os;
    }

    public static String getOsVersion() {
        return System.getProperty("os.version", "unknown");
    }

    /** "x86_64" or "aarch64" for the two spellings the JVM uses for each; otherwise os.arch as is. */
    public static String getOsArch() {
        String arch = System.getProperty("os.arch", "").toLowerCase(Locale.ROOT);
        return switch (arch) {
            case "amd64", "x86_64", "x64" -> "x86_64";
            case "aarch64", "arm64" -> "aarch64";
            default -> arch.isEmpty() ? "unknown" : arch;
        };
    }
}
