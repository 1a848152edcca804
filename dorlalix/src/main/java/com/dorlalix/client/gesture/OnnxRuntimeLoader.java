package com.dorlalix.client.gesture;

import com.dorlalix.client.DorlaLixClient;
import com.dorlalix.loader.DorlaLixLoaderAdapter;

import java.io.IOException;
import java.io.InputStream;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.StandardCopyOption;

/**
 * Extracts the ONNX Runtime native libraries for the current OS/arch and
 * publishes their paths via {@code onnxruntime.native.*} system properties.
 *
 * <p>Natives are embedded in the mod jar at
 * {@code /natives/<os>-<arch>/<libname>}:
 * <ul>
 *   <li>{@code onnxruntime.<ext>} — the core ORT library
 *   <li>{@code onnxruntime4j_jni.<ext>} — the JNI bridge
 * </ul>
 *
 * <p>They are copied to {@code <config>/dorlalix/natives/<os>-<arch>/}.
 *
 * <p>{@link #ensureLoaded} returns {@code false} on unsupported OS/arch or
 * extraction failure instead of throwing, so the gesture subsystem is simply
 * disabled.
 */
public final class OnnxRuntimeLoader {

    private OnnxRuntimeLoader() {
    }

    /**
     * Makes at most one attempt per JVM: the first outcome, success or failure, is cached in
     * available and returned after that. Synchronized so concurrent callers don't extract at the
     * same time.
     */
    public static synchronized boolean ensureLoaded() {
        if (available != null) return available;   // idempotent — already tried / loaded
        try {
            String platform = detectPlatform();
            Path nativesDir = DorlaLixLoaderAdapter.INSTANCE.getConfigDir()
                    .resolve("dorlalix").resolve("natives").resolve(platform);
            Files.createDirectories(nativesDir);

            // Both libraries are written before any property is set, so a failure on either leaves
            // no property set by this call.
            Path ortLib    = extract(platform, nativesDir, libFileName(LIB_ORT));
            Path jniBridge = extract(platform, nativesDir, libFileName(LIB_JNI));

            System.setProperty(PROP_PREFIX + "path", nativesDir.toAbsolutePath().toString());
            System.setProperty(PROP_PREFIX + LIB_ORT + ".path",
                    ortLib.toAbsolutePath().toString());
            System.setProperty(PROP_PREFIX + LIB_JNI + ".path",
                    jniBridge.toAbsolutePath().toString());

            DorlaLixClient.LOGGER.info("[Gesture] ONNX Runtime natives ready ({}) at {}", platform, nativesDir);
            available = true;
        } catch (Throwable t) {
            // Unsupported OS/arch or extraction failure — disable gesture detection
            // instead of throwing.
            unavailableReason = t.getMessage() != null ? t.getMessage() : t.toString();
            DorlaLixClient.LOGGER.warn("[Gesture] ONNX Runtime unavailable — gesture detection disabled: {}",
                    unavailableReason);
            available = false;
        }
        return available;
    }

    /** Whether ONNX natives were extracted successfully. {@code null} = not yet attempted. */
    private static volatile Boolean available;

    private static volatile String unavailableReason;

    /** Why ONNX Runtime is unavailable, or null if it loaded fine / not yet tried. */
    public static String unavailableReason() {
        return unavailableReason;
    }

    private static final String PROP_PREFIX = "onnxruntime.native.";
    private static final String LIB_ORT     = "onnxruntime";
    private static final String LIB_JNI     = "onnxruntime4j_jni";

    /**
     * Copies the bundled native from the mod jar to disk, overwriting any
     * existing file, and returns the on-disk path. If the jar lacks the
     * resource, an already-present file is used instead.
     */
    private static Path extract(String platform, Path destDir, String fileName) throws IOException {
        String resourcePath = "/natives/" + platform + "/" + fileName;
        Path destPath = destDir.resolve(fileName);
        try (InputStream is = OnnxRuntimeLoader.class.getResourceAsStream(resourcePath)) {
            // A missing resource falls back to a file already on disk, and fails only if neither
            // exists.
            if (is == null) {
                if (Files.exists(destPath)) {
                    return destPath;
                }
                throw new IOException("bundled native missing from JAR: " + resourcePath);
            }
            // REPLACE_EXISTING rewrites the file on every attempt, so natives from a different jar
            // replace what is on disk.
            Files.copy(is, destPath, StandardCopyOption.REPLACE_EXISTING);
        }
        return destPath;
    }

    private static String detectPlatform() {
        String os   = System.getProperty("os.name", "").toLowerCase();
        String arch = System.getProperty("os.arch", "").toLowerCase();

        String osName;
        if (os.contains("win"))                            osName = "windows";
        else if (os.contains("linux"))                     osName = "linux";
        else if (os.contains("mac") || os.contains("darwin")) osName = "macos";
        else throw new IllegalStateException("Unsupported OS: " + os);

        String archName;
        // Both JVM spellings of an architecture map to one folder name, e.g. amd64 and x86_64 both
        // give x86_64.
        if (arch.equals("amd64") || arch.equals("x86_64")) archName = "x86_64";
        else if (arch.equals("aarch64") || arch.equals("arm64")) archName = "aarch64";
        else throw new IllegalStateException("Unsupported architecture: " + arch);

        // A result such as linux-x86_64 names both the jar resource folder and the on-disk
        // subfolder.
        return osName + "-" + archName;
    }

    private static String libFileName(String base) {
        String os = System.getProperty("os.name", "").toLowerCase();
        // Example: the base name onnxruntime gives onnxruntime.dll on Windows,
        // libonnxruntime.dylib on macOS and libonnxruntime.so otherwise.
        if (os.contains("win"))                          return base + ".dll";
        if (os.contains("mac") || os.contains("darwin")) return "lib" + base + ".dylib";
        return "lib" + base + ".so";
    }
}
