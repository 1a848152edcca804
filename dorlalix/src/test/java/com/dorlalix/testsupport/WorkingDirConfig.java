package com.dorlalix.testsupport;

import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.DirectoryNotEmptyException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.stream.Stream;

/**
 * The server's files under config/dorlalix, which DorlaLixConfig, LicenseStore and SessionLogStore
 * read relative to the working directory (DorlaLix.init() uses those defaults). A test replaces
 * them with its own config.properties and nothing else, so what a developer keeps there (a licence
 * file, a session log, another api_url) cannot change its outcome; close() puts them back.
 */
public final class WorkingDirConfig implements AutoCloseable {

    public static final Path DIR = Path.of("config", "dorlalix");

    private final Map<Path, byte[]> saved = new HashMap<>();
    private final boolean createdConfigDir = !Files.exists(DIR.getParent());
    private final boolean createdDir = !Files.exists(DIR);

    private WorkingDirConfig() throws IOException {
        for (Path file : files()) saved.put(file, Files.readAllBytes(file));
    }

    /** Sets config/dorlalix aside and leaves only a config.properties with these lines. */
    public static WorkingDirConfig replace(String properties) throws IOException {
        WorkingDirConfig config = new WorkingDirConfig();
        config.clear();
        Files.writeString(DIR.resolve("config.properties"), properties, StandardCharsets.UTF_8);
        return config;
    }

    private static List<Path> files() throws IOException {
        if (!Files.isDirectory(DIR)) return List.of();
        try (Stream<Path> listing = Files.list(DIR)) {
            return listing.filter(Files::isRegularFile).toList();
        }
    }

    private void clear() throws IOException {
        for (Path file : files()) Files.delete(file);
        Files.createDirectories(DIR);
    }

    @Override
    public void close() throws IOException {
        clear();
        for (Map.Entry<Path, byte[]> file : saved.entrySet()) Files.write(file.getKey(), file.getValue());
        if (createdDir) deleteIfEmpty(DIR);
        if (createdConfigDir) deleteIfEmpty(DIR.getParent());
    }

    private static void deleteIfEmpty(Path directory) throws IOException {
        try {
            Files.deleteIfExists(directory);
        } catch (DirectoryNotEmptyException othersFilesInside) {
            // something else keeps files there; leave it
        }
    }
}
