package com.dorlalix.client.capture;

import com.dorlalix.client.DorlaLixClient;
import com.dorlalix.client.capture.NativeDownloadState.Stage;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.FileSystemException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.StandardCopyOption;
import java.security.DigestInputStream;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.ArrayList;
import java.util.HexFormat;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.CancellationException;
import java.util.regex.Pattern;

/**
 * Unpacks the native bundle that ships inside the mod jar into the per-version cache directory
 * ({@link NativeBundleCache}), from where {@link JavaCvNativeLoader#primeJnaLibraryPath(String)}
 * lets JNA load it.
 *
 * <p>Jar layout, one folder per platform the jar was built for:
 * <pre>
 *   dorlalix-natives/&lt;platform&gt;/bundle.list        file names, one a line
 *   dorlalix-natives/&lt;platform&gt;/&lt;file&gt;             the libraries
 *   dorlalix-natives/&lt;platform&gt;/&lt;file&gt;.sha256      their SHA-256, hex
 * </pre>
 * {@code <platform>} is {@link #currentPlatform()}, the same string the jar's
 * {@code META-INF/dorlalix-platform.txt} marker holds.
 *
 * <p>Every file is copied to a temporary name, checked against its checksum and then moved into
 * place; the completion marker is written last. A cache that already holds the same files is left
 * alone, so a library that is already loaded is never rewritten.
 */
public final class NativeDownloader {

    static final String JAR_BUNDLE_ROOT = "dorlalix-natives";
    static final String BUNDLE_LIST = "bundle.list";
    private static final Pattern SAFE_FILE = Pattern.compile("[A-Za-z0-9._+-]+");

    /** Serialises extractions: the capture libraries' loaders and the setup gate may race. */
    private static final Object LOCK = new Object();

    private NativeDownloader() {
    }

    /** Stage reports and cancellation checks of one extraction. */
    interface Progress {
        Progress NONE = new Progress() {
            @Override public void stage(Stage stage) { }
            @Override public boolean cancelled() { return false; }
        };

        void stage(Stage stage);

        boolean cancelled();
    }

    /** {@code <os>-<arch>}: os is windows, macos or linux; arch x86_64 or aarch64. */
    public static String currentPlatform() {
        String os = PlatformUtil.isWindows() ? "windows" : PlatformUtil.isMacOS() ? "macos" : "linux";
        return os + "-" + PlatformUtil.getOsArch();
    }

    /**
     * Synchronous extraction for the library loaders. On success the bundle is also recorded as
     * ready for this session ({@link NativeDownloadState#markPreInstalled}).
     *
     * @return true when a complete bundle of this version is in the cache afterwards
     */
    public static boolean extractToCache(String version) {
        String platform = currentPlatform();
        try {
            Path root = NativeBundleCache.cacheRoot();
            synchronized (LOCK) {
                extract(version, platform, NativeDownloader.class.getClassLoader(), root, Progress.NONE);
            }
            NativeDownloadState.markPreInstalled(platform, version);
            return true;
        } catch (Throwable t) {
            DorlaLixClient.LOGGER.warn("[Natives] bundle {} for {} not extracted: {}",
                    version, platform, describe(t));
            return false;
        }
    }

    /**
     * The setup gate's extraction: long-running, meant for its own thread ("DorlaLix-NativeExtract",
     * made by the caller). Progress and the outcome go to {@link NativeDownloadState}; an interrupt
     * ends it as CANCELLED, and a {@link NativeDownloadState#reset()} meanwhile makes it stop
     * without reporting.
     */
    public static void extractFromJar(String version) {
        int token = NativeDownloadState.begin();
        String platform = currentPlatform();
        Progress progress = new Progress() {
            @Override public void stage(Stage stage) {
                NativeDownloadState.advance(token, stage);
            }

            @Override public boolean cancelled() {
                return Thread.currentThread().isInterrupted() || !NativeDownloadState.isCurrent(token);
            }
        };
        try {
            Path root = NativeBundleCache.cacheRoot();
            synchronized (LOCK) {
                extract(version, platform, NativeDownloader.class.getClassLoader(), root, progress);
            }
            NativeDownloadState.done(token, platform, version);
            DorlaLixClient.LOGGER.info("[Natives] bundle {} for {} ready", version, platform);
        } catch (CancellationException e) {
            NativeDownloadState.fail(token, Stage.CANCELLED, "Cancelled");
            DorlaLixClient.LOGGER.info("[Natives] extraction cancelled");
        } catch (Throwable t) {
            NativeDownloadState.fail(token, Stage.FAILED, describe(t));
            DorlaLixClient.LOGGER.warn("[Natives] extraction of bundle {} for {} failed: {}",
                    version, platform, describe(t));
        }
    }

    /**
     * Extracts the bundle for {@code platform} found through {@code jar} into
     * {@code <root>/<version>/<platform>/}. Returns normally when a complete bundle is there
     * afterwards.
     *
     * @throws IOException           when the jar has no bundle for the platform and none is cached,
     *                               a listed file is missing, or a checksum does not match
     * @throws CancellationException when {@code progress} reports cancellation between files
     */
    static void extract(String version, String platform, ClassLoader jar, Path root, Progress progress)
            throws IOException {
        Path dir = NativeBundleCache.bundleDir(root, version, platform);
        progress.stage(Stage.VERIFYING);
        String base = JAR_BUNDLE_ROOT + "/" + platform + "/";
        List<String> names = readList(jar, base + BUNDLE_LIST);
        Map<String, NativeBundleCache.FileEntry> cached = NativeBundleCache.readComplete(dir);
        if (names == null || names.isEmpty()) {
            // A jar without natives for this platform can still run on a bundle extracted earlier.
            if (cached != null) return;
            throw new IOException("this mod jar carries no native bundle for " + platform);
        }
        Map<String, String> expected = new LinkedHashMap<>();
        for (String name : names) {
            if (!SAFE_FILE.matcher(name).matches()) throw new IOException("bad file name in bundle list: " + name);
            if (jar.getResource(base + name) == null) throw new IOException("bundle file missing from the jar: " + name);
            expected.put(name, readChecksum(jar, base + name + ".sha256"));
        }
        if (cached != null && sameFiles(cached, expected)) return;

        checkCancelled(progress);
        progress.stage(Stage.EXTRACTING);
        Files.createDirectories(dir);
        // The directory stops counting as installed before any file in it changes.
        Files.deleteIfExists(dir.resolve(NativeBundleCache.COMPLETE_MARKER));
        List<NativeBundleCache.FileEntry> written = new ArrayList<>();
        for (Map.Entry<String, String> e : expected.entrySet()) {
            checkCancelled(progress);
            written.add(copyVerified(jar, base + e.getKey(), dir, e.getKey(), e.getValue()));
        }
        checkCancelled(progress);
        NativeBundleCache.writeComplete(dir, written);
        DorlaLixClient.LOGGER.info("[Natives] extracted {} file(s) of bundle {} to {}", written.size(), version, dir);
    }

    /** True when the cached bundle holds exactly the listed files with the expected checksums. */
    private static boolean sameFiles(Map<String, NativeBundleCache.FileEntry> cached, Map<String, String> expected) {
        if (!cached.keySet().equals(expected.keySet())) return false;
        for (Map.Entry<String, String> e : expected.entrySet()) {
            // Without a checksum in the jar there is nothing to compare, so the file is rewritten.
            if (e.getValue() == null || !e.getValue().equalsIgnoreCase(cached.get(e.getKey()).sha256())) return false;
        }
        return true;
    }

    private static NativeBundleCache.FileEntry copyVerified(ClassLoader jar, String resource, Path dir,
                                                           String name, String expectedSha) throws IOException {
        Path part = dir.resolve(name + ".part");
        MessageDigest digest = sha256();
        long size;
        try (InputStream raw = jar.getResourceAsStream(resource)) {
            if (raw == null) throw new IOException("bundle file missing from the jar: " + name);
            try (DigestInputStream in = new DigestInputStream(raw, digest);
                 OutputStream out = Files.newOutputStream(part)) {
                size = in.transferTo(out);
            }
        }
        String sha = HexFormat.of().formatHex(digest.digest());
        if (expectedSha != null && !expectedSha.equalsIgnoreCase(sha)) {
            Files.deleteIfExists(part);
            throw new IOException("checksum mismatch for " + name);
        }
        // A move rather than a rewrite in place: a process that mapped the old file keeps it.
        Files.move(part, dir.resolve(name), StandardCopyOption.REPLACE_EXISTING, StandardCopyOption.ATOMIC_MOVE);
        return new NativeBundleCache.FileEntry(name, size, sha);
    }

    /** Non-blank lines of a text resource, or null when the resource does not exist. */
    private static List<String> readList(ClassLoader jar, String resource) throws IOException {
        try (InputStream in = jar.getResourceAsStream(resource)) {
            if (in == null) return null;
            List<String> out = new ArrayList<>();
            for (String line : new String(in.readAllBytes(), StandardCharsets.UTF_8).split("\\R")) {
                if (!line.isBlank()) out.add(line.trim());
            }
            return out;
        }
    }

    /** First token of a checksum resource (tools may append the file name), or null without one. */
    private static String readChecksum(ClassLoader jar, String resource) throws IOException {
        try (InputStream in = jar.getResourceAsStream(resource)) {
            if (in == null) return null;
            String text = new String(in.readAllBytes(), StandardCharsets.UTF_8).trim();
            if (text.isEmpty()) return null;
            return text.split("\\s+")[0];
        }
    }

    private static void checkCancelled(Progress progress) {
        if (progress.cancelled()) throw new CancellationException();
    }

    private static MessageDigest sha256() {
        try {
            return MessageDigest.getInstance("SHA-256");
        } catch (NoSuchAlgorithmException e) {
            throw new IllegalStateException(e);
        }
    }

    private static String describe(Throwable t) {
        // A file-system error's message is only the path; the UI shows this text to the user.
        if (t instanceof FileSystemException fse) {
            return "cannot write " + fse.getFile() + (fse.getReason() != null ? " (" + fse.getReason() + ")" : "")
                    + " [" + t.getClass().getSimpleName() + "]";
        }
        return t.getMessage() != null ? t.getMessage() : t.toString();
    }
}
