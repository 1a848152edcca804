package com.dorlalix.config;

import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.google.gson.JsonParseException;
import com.dorlalix.DorlaLix;
import com.dorlalix.license.LicenseState;

import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.AtomicMoveNotSupportedException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.StandardCopyOption;
import java.nio.file.attribute.PosixFilePermissions;

/**
 * Persists the server's license record as JSON in config/dorlalix/license.json, beside
 * config.properties (relative to the working directory, as DorlaLixConfig does).
 *
 * <p>Saves come from the server thread and from backend callbacks alike, so they are
 * synchronized and written through a temporary file, so a crash mid-write never leaves a
 * half-written record.</p>
 */
public class LicenseStore {

    private static final Path DEFAULT_FILE = Path.of("config/dorlalix", "license.json");

    /**
     * The stored record. A null state is read as UNINITIALIZED by LicenseManager; lastValidated
     * is an ISO-8601 instant. lastVerified is a reserved slot that LicenseManager always writes
     * as null.
     */
    public record LicenseData(String licenseKey, String serverId, LicenseState state,
                              String lastValidated, String expiresAt, String lastVerified,
                              String instanceUuid, Double trialMinutesRemaining,
                              Double trialMinutesTotal) {}

    private final Path file;
    private final Gson gson = new GsonBuilder().setPrettyPrinting().create();

    public LicenseStore() {
        this(DEFAULT_FILE);
    }

    /** A store at another path; the server uses the default one. */
    public LicenseStore(Path file) {
        this.file = file;
    }

    /**
     * The stored record, or null when there is none or it cannot be read. A state name this
     * version does not know reads as null (Gson's enum handling), so it leads to a fresh trial
     * request rather than a guess.
     */
    public synchronized LicenseData load() {
        if (!Files.exists(file)) return null;
        try {
            String json = Files.readString(file, StandardCharsets.UTF_8);
            LicenseData data = gson.fromJson(json, LicenseData.class);
            if (data == null) {
                DorlaLix.LOGGER.warn("License file {} is empty; ignoring it", file);
            }
            return data;
        } catch (IOException | JsonParseException e) {
            DorlaLix.LOGGER.error("Failed to read license file {}: {}", file, e.getMessage());
            return null;
        }
    }

    public synchronized void save(LicenseData data) {
        try {
            Path dir = file.toAbsolutePath().getParent();
            if (dir != null) Files.createDirectories(dir);
            Path tmp = file.resolveSibling(file.getFileName() + ".tmp");
            Files.writeString(tmp, gson.toJson(data), StandardCharsets.UTF_8);
            restrictToOwner(tmp);
            try {
                Files.move(tmp, file, StandardCopyOption.REPLACE_EXISTING, StandardCopyOption.ATOMIC_MOVE);
            } catch (AtomicMoveNotSupportedException e) {
                Files.move(tmp, file, StandardCopyOption.REPLACE_EXISTING);
            }
        } catch (IOException e) {
            // The in-memory state stays authoritative for this run; only a restart would lose it.
            DorlaLix.LOGGER.error("Failed to save license file {}: {}", file, e.getMessage());
        }
    }

    /** The file holds the license key, so other local users should not read it (POSIX only). */
    private static void restrictToOwner(Path path) {
        try {
            Files.setPosixFilePermissions(path, PosixFilePermissions.fromString("rw-------"));
        } catch (UnsupportedOperationException | IOException ignored) {
            // not a POSIX file system; the platform's defaults apply
        }
    }
}
