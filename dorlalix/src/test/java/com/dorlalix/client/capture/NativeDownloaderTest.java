package com.dorlalix.client.capture;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import java.io.IOException;
import java.net.URL;
import java.net.URLClassLoader;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.attribute.FileTime;
import java.security.MessageDigest;
import java.util.HexFormat;
import java.util.Optional;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

class NativeDownloaderTest {

    private static final String PLATFORM = "linux-x86_64";
    private static final byte[] LIB = "not really a library".getBytes(StandardCharsets.UTF_8);

    @TempDir
    Path tmp;

    /** A classpath root laid out like the mod jar's bundle, with the given checksum for the file. */
    private ClassLoader jarWith(String sha256) throws Exception {
        Path dir = tmp.resolve("jar").resolve(NativeDownloader.JAR_BUNDLE_ROOT).resolve(PLATFORM);
        Files.createDirectories(dir);
        Files.write(dir.resolve("libdorlalix_linux.so"), LIB);
        Files.writeString(dir.resolve("libdorlalix_linux.so.sha256"), sha256 + "\n");
        Files.writeString(dir.resolve(NativeDownloader.BUNDLE_LIST), "libdorlalix_linux.so\n");
        return new URLClassLoader(new URL[]{tmp.resolve("jar").toUri().toURL()}, null);
    }

    private static String sha256(byte[] data) throws Exception {
        return HexFormat.of().formatHex(MessageDigest.getInstance("SHA-256").digest(data));
    }

    @Test
    void extractsTheJarBundleIntoTheVersionCacheWhereItIsFound() throws Exception {
        Path root = tmp.resolve("cache");
        NativeDownloader.extract("0.21.2", PLATFORM, jarWith(sha256(LIB)), root, NativeDownloader.Progress.NONE);

        Path lib = root.resolve("0.21.2").resolve(PLATFORM).resolve("libdorlalix_linux.so");
        assertArrayEquals(LIB, Files.readAllBytes(lib));
        assertEquals(Optional.of("0.21.2"), NativeBundleCache.findInstalledBundle(root, PLATFORM));
        assertEquals(Optional.empty(), NativeBundleCache.findInstalledBundle(root, "linux-aarch64"));
    }

    @Test
    void checksumMismatchFailsAndLeavesNoInstalledBundle() throws Exception {
        Path root = tmp.resolve("cache");
        ClassLoader jar = jarWith(sha256("other bytes".getBytes(StandardCharsets.UTF_8)));

        assertThrows(IOException.class,
                () -> NativeDownloader.extract("0.21.2", PLATFORM, jar, root, NativeDownloader.Progress.NONE));
        assertEquals(Optional.empty(), NativeBundleCache.findInstalledBundle(root, PLATFORM));
    }

    @Test
    void anUpToDateCacheIsNotRewritten() throws Exception {
        Path root = tmp.resolve("cache");
        ClassLoader jar = jarWith(sha256(LIB));
        NativeDownloader.extract("0.21.2", PLATFORM, jar, root, NativeDownloader.Progress.NONE);
        Path lib = root.resolve("0.21.2").resolve(PLATFORM).resolve("libdorlalix_linux.so");
        FileTime old = FileTime.fromMillis(1_000_000L);
        Files.setLastModifiedTime(lib, old);

        // A library that may already be loaded in this process must stay untouched.
        NativeDownloader.extract("0.21.2", PLATFORM, jar, root, NativeDownloader.Progress.NONE);
        assertEquals(old, Files.getLastModifiedTime(lib));
    }

    @Test
    void cacheLookupSkipsIncompleteBundlesAndPrefersTheHighestVersion() throws Exception {
        Path root = tmp.resolve("cache");
        ClassLoader jar = jarWith(sha256(LIB));
        NativeDownloader.extract("0.9.0", PLATFORM, jar, root, NativeDownloader.Progress.NONE);
        NativeDownloader.extract("0.21.2", PLATFORM, jar, root, NativeDownloader.Progress.NONE);
        NativeDownloader.extract("0.30.0", PLATFORM, jar, root, NativeDownloader.Progress.NONE);
        // 0.30.0 lost a file: its marker no longer describes what is on disk.
        Files.delete(root.resolve("0.30.0").resolve(PLATFORM).resolve("libdorlalix_linux.so"));

        assertEquals(Optional.of("0.21.2"), NativeBundleCache.findInstalledBundle(root, PLATFORM));
    }

    @Test
    void aJarWithoutBundleFailsUnlessTheCacheHasOne() throws Exception {
        Path root = tmp.resolve("cache");
        ClassLoader empty = new URLClassLoader(new URL[]{Files.createDirectories(tmp.resolve("empty")).toUri().toURL()}, null);

        assertThrows(IOException.class,
                () -> NativeDownloader.extract("0.21.2", PLATFORM, empty, root, NativeDownloader.Progress.NONE));

        NativeDownloader.extract("0.21.2", PLATFORM, jarWith(sha256(LIB)), root, NativeDownloader.Progress.NONE);
        NativeDownloader.extract("0.21.2", PLATFORM, empty, root, NativeDownloader.Progress.NONE);
        assertTrue(NativeBundleCache.findInstalledBundle(root, PLATFORM).isPresent());
    }
}
