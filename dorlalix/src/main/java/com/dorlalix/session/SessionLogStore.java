package com.dorlalix.session;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.dorlalix.DorlaLix;

import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.AtomicMoveNotSupportedException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.StandardCopyOption;
import java.nio.file.StandardOpenOption;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;

/**
 * Persistent buffer of session events not yet acknowledged by the backend, so events recorded
 * while offline, unlicensed or rate-limited survive a restart.
 *
 * <p>Stored as JSON lines in config/dorlalix/session-log.jsonl (beside config.properties), one
 * event per line, with {@code type} as {@link SessionEvent.Type#wireName}. An append adds one
 * line; marking events synced rewrites the file with what is left. A line that cannot be read (a
 * write cut short by a crash) is skipped on load.</p>
 *
 * <p>SessionLog appends on the server thread while SessionReporter reads and marks on its own
 * thread, so every method is synchronized.</p>
 */
public class SessionLogStore {

    private static final Path DEFAULT_FILE = Path.of("config/dorlalix", "session-log.jsonl");

    /**
     * Upper bound on buffered events. Without a license key nothing is ever flushed, so the
     * oldest events are dropped beyond this rather than letting the file grow without end.
     */
    static final int MAX_BUFFERED_EVENTS = 10_000;

    private final Path file;
    /** Unsynced events by id, oldest first. */
    private final LinkedHashMap<String, SessionEvent> unsynced = new LinkedHashMap<>();

    public SessionLogStore() {
        this(DEFAULT_FILE);
    }

    /** A store at another path; the server uses the default one. */
    public SessionLogStore(Path file) {
        this.file = file;
        readFile();
    }

    public synchronized void appendEvent(SessionEvent event) {
        unsynced.put(event.id(), event);
        if (unsynced.size() > MAX_BUFFERED_EVENTS) {
            Iterator<String> oldest = unsynced.keySet().iterator();
            int dropped = 0;
            while (unsynced.size() > MAX_BUFFERED_EVENTS && oldest.hasNext()) {
                oldest.next();
                oldest.remove();
                dropped++;
            }
            DorlaLix.LOGGER.warn("[SessionLogStore] buffer full — dropped {} oldest unsynced event(s)", dropped);
            rewriteFile();
            return;
        }
        try {
            ensureDirectory();
            Files.writeString(file, toJson(event).toString() + "\n", StandardCharsets.UTF_8,
                StandardOpenOption.CREATE, StandardOpenOption.APPEND);
        } catch (IOException e) {
            // The event stays in memory and is reported this run; only a restart would lose it.
            DorlaLix.LOGGER.error("[SessionLogStore] failed to append event: {}", e.getMessage());
        }
    }

    /** Every unsynced event, oldest first, as a copy the caller may keep. */
    public synchronized List<SessionEvent> loadUnsynced() {
        return new ArrayList<>(unsynced.values());
    }

    /** Drops the acknowledged events; ids not in the buffer are ignored. */
    public synchronized void markSynced(List<String> ids) {
        if (ids == null || ids.isEmpty()) return;
        boolean changed = false;
        for (String id : ids) {
            if (id != null && unsynced.remove(id) != null) changed = true;
        }
        if (changed) rewriteFile();
    }

    // ---- file ----

    private void readFile() {
        if (!Files.exists(file)) return;
        List<String> lines;
        try {
            lines = Files.readAllLines(file, StandardCharsets.UTF_8);
        } catch (IOException e) {
            DorlaLix.LOGGER.error("[SessionLogStore] failed to read {}: {}", file, e.getMessage());
            return;
        }
        int skipped = 0;
        for (String line : lines) {
            if (line.isBlank()) continue;
            SessionEvent event = fromJson(line);
            if (event == null) {
                skipped++;
                continue;
            }
            unsynced.put(event.id(), event);
        }
        if (skipped > 0) {
            DorlaLix.LOGGER.warn("[SessionLogStore] skipped {} unreadable line(s) in {}", skipped, file);
        }
        while (unsynced.size() > MAX_BUFFERED_EVENTS) {
            unsynced.remove(unsynced.keySet().iterator().next());
        }
        if (!unsynced.isEmpty()) {
            DorlaLix.LOGGER.info("[SessionLogStore] {} unsynced event(s) carried over from an earlier run", unsynced.size());
        }
    }

    private void rewriteFile() {
        try {
            ensureDirectory();
            StringBuilder out = new StringBuilder();
            for (SessionEvent event : unsynced.values()) out.append(toJson(event).toString()).append('\n');
            Path tmp = file.resolveSibling(file.getFileName() + ".tmp");
            Files.writeString(tmp, out.toString(), StandardCharsets.UTF_8);
            try {
                Files.move(tmp, file, StandardCopyOption.REPLACE_EXISTING, StandardCopyOption.ATOMIC_MOVE);
            } catch (AtomicMoveNotSupportedException e) {
                Files.move(tmp, file, StandardCopyOption.REPLACE_EXISTING);
            }
        } catch (IOException e) {
            // Synced events left in the file are sent again after a restart; the backend
            // acknowledges them by id, so a repeat is harmless.
            DorlaLix.LOGGER.error("[SessionLogStore] failed to rewrite {}: {}", file, e.getMessage());
        }
    }

    private void ensureDirectory() throws IOException {
        Path dir = file.toAbsolutePath().getParent();
        if (dir != null) Files.createDirectories(dir);
    }

    /**
     * One event as JSON, fields that do not apply left out: a line of this file, and the same
     * shape LicenseValidator sends in a session report.
     */
    public static JsonObject toJson(SessionEvent event) {
        JsonObject o = new JsonObject();
        o.addProperty("id", event.id());
        o.addProperty("ts", event.ts());
        o.addProperty("type", event.type().wireName);
        o.addProperty("playerUuid", event.playerUuid());
        o.addProperty("playerName", event.playerName());
        if (event.kinds() != null) {
            JsonArray kinds = new JsonArray();
            for (String k : event.kinds()) kinds.add(k);
            o.add("kinds", kinds);
        }
        if (event.os() != null) o.addProperty("os", event.os());
        if (event.osVersion() != null) o.addProperty("osVersion", event.osVersion());
        if (event.osArch() != null) o.addProperty("osArch", event.osArch());
        if (event.viewing() != null) o.addProperty("viewing", event.viewing());
        if (event.viewSeconds() != null) o.addProperty("viewSeconds", event.viewSeconds());
        return o;
    }

    /** The event on one line, or null when the line is not a complete event. */
    private static SessionEvent fromJson(String line) {
        try {
            JsonObject o = JsonParser.parseString(line).getAsJsonObject();
            String id = string(o, "id");
            SessionEvent.Type type = typeOf(string(o, "type"));
            if (id == null || type == null) return null;
            List<String> kinds = null;
            if (o.has("kinds") && o.get("kinds").isJsonArray()) {
                kinds = new ArrayList<>();
                for (JsonElement k : o.getAsJsonArray("kinds")) kinds.add(k.getAsString());
                kinds = List.copyOf(kinds);
            }
            Boolean viewing = o.has("viewing") && o.get("viewing").isJsonPrimitive()
                ? o.get("viewing").getAsBoolean() : null;
            Integer viewSeconds = o.has("viewSeconds") && o.get("viewSeconds").isJsonPrimitive()
                ? o.get("viewSeconds").getAsInt() : null;
            return new SessionEvent(id, string(o, "ts"), type, string(o, "playerUuid"),
                string(o, "playerName"), kinds, string(o, "os"), string(o, "osVersion"),
                string(o, "osArch"), viewing, viewSeconds);
        } catch (RuntimeException e) {
            return null;
        }
    }

    private static SessionEvent.Type typeOf(String wireName) {
        for (SessionEvent.Type t : SessionEvent.Type.values()) {
            if (t.wireName.equals(wireName)) return t;
        }
        return null;
    }

    private static String string(JsonObject o, String field) {
        JsonElement e = o.get(field);
        return e != null && e.isJsonPrimitive() ? e.getAsString() : null;
    }
}
