package com.dorlalix.client.capture;

import com.dorlalix.client.DorlaLixClient;

import java.io.File;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Arrays;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;

/**
 * Makes an extracted native bundle loadable. The name is historical: the bundle once carried the
 * JavaCV (FFmpeg + OpenCV) natives; today it carries the capture libraries and the LiveKit FFI,
 * all loaded by JNA by name.
 */
public final class JavaCvNativeLoader {

    private static final String JNA_PATH = "jna.library.path";

    /** Bundle versions whose libraries {@link #ensureLoaded} already loaded. */
    private static final Set<String> LOADED = new HashSet<>();

    private JavaCvNativeLoader() {
    }

    /**
     * Puts the cache directory of bundle {@code version} for this platform at the front of
     * {@code jna.library.path}, so a following {@code Native.load("dorlalix_linux", …)} (or
     * {@code livekit_ffi}) finds the bundled library before any other copy. Idempotent; a missing
     * directory or an unavailable config dir is logged and leaves the path unchanged.
     */
    public static synchronized void primeJnaLibraryPath(String version) {
        Path dir;
        try {
            dir = NativeBundleCache.bundleDir(NativeBundleCache.cacheRoot(), version, NativeDownloader.currentPlatform());
        } catch (Throwable t) {
            DorlaLixClient.LOGGER.warn("[Natives] cannot locate bundle {}: {}", version,
                    t.getMessage() != null ? t.getMessage() : t.toString());
            return;
        }
        if (!Files.isDirectory(dir)) {
            DorlaLixClient.LOGGER.warn("[Natives] bundle directory {} does not exist; JNA path left as is", dir);
            return;
        }
        prependJnaPath(dir);
    }

    static void prependJnaPath(Path dir) {
        String entry = dir.toAbsolutePath().toString();
        String current = System.getProperty(JNA_PATH, "");
        if (!current.isEmpty() && Arrays.asList(current.split(File.pathSeparator)).contains(entry)) return;
        System.setProperty(JNA_PATH, current.isEmpty() ? entry : entry + File.pathSeparator + current);
        DorlaLixClient.LOGGER.info("[Natives] {} += {}", JNA_PATH, entry);
    }

    /**
     * Older path (macOS before 13, where the capture back-ends do not run): primes the JNA path and
     * loads every library of the bundle into the JVM with {@link System#load}, in bundle order, so
     * later lookups by name resolve to the bundled copies. Once per version; a library that fails
     * to load is logged and the rest are still tried.
     */
    public static synchronized void ensureLoaded(String version) {
        if (LOADED.contains(version)) return;
        primeJnaLibraryPath(version);
        Path dir;
        try {
            dir = NativeBundleCache.bundleDir(NativeBundleCache.cacheRoot(), version, NativeDownloader.currentPlatform());
        } catch (Throwable t) {
            return;
        }
        Map<String, NativeBundleCache.FileEntry> files = NativeBundleCache.readComplete(dir);
        if (files == null) {
            DorlaLixClient.LOGGER.warn("[Natives] no complete bundle {} in {}; nothing loaded", version, dir);
            return;
        }
        int loaded = 0;
        for (String name : files.keySet()) {
            try {
                System.load(dir.resolve(name).toAbsolutePath().toString());
                loaded++;
            } catch (Throwable t) {
                DorlaLixClient.LOGGER.warn("[Natives] could not load {}: {}", name, t.getMessage());
            }
        }
        LOADED.add(version);
        DorlaLixClient.LOGGER.info("[Natives] loaded {}/{} libraries of bundle {}", loaded, files.size(), version);
    }
}
