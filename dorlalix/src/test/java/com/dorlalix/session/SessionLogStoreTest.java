package com.dorlalix.session;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import java.nio.file.Path;
import java.util.List;

import static org.junit.jupiter.api.Assertions.assertEquals;

class SessionLogStoreTest {

    @Test
    void unsyncedEventsSurviveARestart(@TempDir Path dir) {
        Path file = dir.resolve("session-log.jsonl");
        SessionLogStore store = new SessionLogStore(file);
        SessionEvent start = SessionEvent.start("uuid", "Alex", List.of("camera"), "2026-01-01T00:00:00Z",
            "Linux", "6.1", "amd64");
        SessionEvent click = SessionEvent.supportClick("uuid", "Alex", List.of("discord"), true,
            "2026-01-01T00:01:00Z");
        store.appendEvent(start);
        store.appendEvent(click);
        store.markSynced(List.of(start.id()));

        assertEquals(List.of(click), new SessionLogStore(file).loadUnsynced());
    }
}
