package com.dorlalix.client.capture;

import com.dorlalix.client.DorlaLixClient;
import com.dorlalix.loader.DorlaLixLoaderAdapter;

import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.DirectoryStream;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.StandardCopyOption;
import java.util.ArrayList;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.regex.Pattern;

/**
 * The on-disk cache of extracted native bundles:
 * {@code <config>/dorlalix/native-bundle/<version>/<platform>/}. A bundle directory counts as
 * installed only when its completion marker ({@value #COMPLETE_MARKER}) is present and every file
 * the marker lists is there with the recorded size; the marker is written last, so an extraction
 * that died halfway never counts.
 */
public final class NativeBundleCache {

    /** Written after all files of a bundle are in place; one line per file: name, size, SHA-256. */
    static final String COMPLETE_MARKER = ".bundle-complete";

    /** Versions and platforms become directory names, so only plain names are accepted. */
    private static final Pattern SAFE_NAME = Pattern.compile("[A-Za-z0-9._-]+");

    private NativeBundleCache() {
    }

    /** One file of a bundle as the completion marker records it. */
    record FileEntry(String name, long size, String sha256) {
    }

    /**
     * Version of a complete bundle for {@code platform} already in the cache; the highest version
     * when several are. Empty when none is, or when the config directory is not available.
     */
    public static Optional<String> findInstalledBundle(String platform) {
        Path root;
        try {
            root = cacheRoot();
        } catch (Throwable t) {
            DorlaLixClient.LOGGER.warn("[Natives] bundle cache unavailable: {}", t.toString());
            return Optional.empty();
        }
        return findInstalledBundle(root, platform);
    }

    static Optional<String> findInstalledBundle(Path root, String platform) {
        if (platform == null || !SAFE_NAME.matcher(platform).matches() || !Files.isDirectory(root)) {
            return Optional.empty();
        }
        List<String> found = new ArrayList<>();
        try (DirectoryStream<Path> versions = Files.newDirectoryStream(root, Files::isDirectory)) {
            for (Path versionDir : versions) {
                String version = versionDir.getFileName().toString();
                if (!SAFE_NAME.matcher(version).matches()) continue;
                if (readComplete(versionDir.resolve(platform)) != null) found.add(version);
            }
        } catch (IOException e) {
            DorlaLixClient.LOGGER.warn("[Natives] could not scan {}: {}", root, e.toString());
            return Optional.empty();
        }
        return found.stream().max(NativeBundleCache::compareVersions);
    }

    /** {@code <config>/dorlalix/native-bundle}; throws when the loader adapter has no config dir. */
    static Path cacheRoot() {
        return DorlaLixLoaderAdapter.INSTANCE.getConfigDir().resolve("dorlalix").resolve("native-bundle");
    }

    static Path bundleDir(Path root, String version, String platform) {
        if (version == null || !SAFE_NAME.matcher(version).matches()) {
            throw new IllegalArgumentException("bad bundle version: " + version);
        }
        if (platform == null || !SAFE_NAME.matcher(platform).matches()) {
            throw new IllegalArgumentException("bad platform: " + platform);
        }
        return root.resolve(version).resolve(platform);
    }

    /**
     * The files of a complete bundle in {@code dir}, in marker order, or null when the marker is
     * missing or unreadable, or any listed file is missing or has another size.
     */
    static Map<String, FileEntry> readComplete(Path dir) {
        Path marker = dir.resolve(COMPLETE_MARKER);
        if (!Files.isRegularFile(marker)) return null;
        Map<String, FileEntry> entries = new LinkedHashMap<>();
        try {
            for (String line : Files.readAllLines(marker, StandardCharsets.UTF_8)) {
                if (line.isBlank()) continue;
                String[] parts = line.split("\t");
                if (parts.length != 3 || !SAFE_NAME.matcher(parts[0]).matches()) return null;
                FileEntry e = new FileEntry(parts[0], Long.parseLong(parts[1]), parts[2]);
                Path file = dir.resolve(e.name());
                if (!Files.isRegularFile(file) || Files.size(file) != e.size()) return null;
                entries.put(e.name(), e);
            }
        } catch (IOException | NumberFormatException e) {
            return null;
        }
        // A marker that lists nothing describes no bundle.
        return entries.isEmpty() ? null : Collections.unmodifiableMap(entries);
    }

    /** Writes the completion marker atomically, after the files it lists are in place. */
    static void writeComplete(Path dir, List<FileEntry> files) throws IOException {
        StringBuilder sb = new StringBuilder();
        for (FileEntry e : files) {
            sb.append(e.name()).append('\t').append(e.size()).append('\t').append(e.sha256()).append('\n');
        }
        Path tmp = dir.resolve(COMPLETE_MARKER + ".tmp");
        Files.writeString(tmp, sb.toString(), StandardCharsets.UTF_8);
        Files.move(tmp, dir.resolve(COMPLETE_MARKER),
                StandardCopyOption.REPLACE_EXISTING, StandardCopyOption.ATOMIC_MOVE);
    }

    /** Dotted versions compared part by part, numerically where both parts are numbers. */
    static int compareVersions(String a, String b) {
        String[] pa = a.split("[.-]");
        String[] pb = b.split("[.-]");
        for (int i = 0; i < Math.max(pa.length, pb.length); i++) {
            String x = i < pa.length ? pa[i] : "0";
            String y = i < pb.length ? pb[i] : "0";
            int c;
            if (x.matches("\\d+") && y.matches("\\d+")) {
                c = Long.compare(Long.parseLong(x), Long.parseLong(y));
            } else {
                c = x.compareTo(y);
            }
            if (c != 0) return c;
        }
        return 0;
    }
}
