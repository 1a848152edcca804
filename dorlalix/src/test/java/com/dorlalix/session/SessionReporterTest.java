package com.dorlalix.session;

import com.dorlalix.testsupport.UnlicensedServer;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import java.nio.file.Path;
import java.util.List;
import java.util.UUID;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

/**
 * SessionReporter against the backend stand-in, on a server whose licence is refused but which
 * still holds the key of an earlier licence (the reporter sends whenever a key is present).
 */
class SessionReporterTest {

    @TempDir Path dir;

    private SessionReporter reporter(UnlicensedServer server, SessionLogStore store) {
        return new SessionReporter(store, server.licenseManager.getValidator(), server.licenseManager);
    }

    @Test
    void flushReportsQueuedEventsAndMarksThemSynced() throws Exception {
        try (UnlicensedServer server = UnlicensedServer.withLapsedKey(dir)) {
            SessionLogStore store = new SessionLogStore(dir.resolve("session-log.jsonl"));
            SessionLog log = new SessionLog(store);
            UUID player = UUID.randomUUID();
            log.recordStart(player, "Steve", List.of("WEBCAM"), "Linux", "6.1", "amd64");
            log.recordEnd(player, "Steve");
            List<String> queued = store.loadUnsynced().stream().map(SessionEvent::id).toList();

            reporter(server, store).flushOnce().join();

            assertTrue(store.loadUnsynced().isEmpty());
            assertEquals(queued, server.backend.sessionEvents().stream()
                .map(event -> event.get("id").getAsString()).toList());
        }
    }

    @Test
    void rateLimitedReportStaysBufferedAndHoldsOffTheNextFlush() throws Exception {
        try (UnlicensedServer server = UnlicensedServer.withLapsedKey(dir, "--report-interval", "60")) {
            SessionLogStore store = new SessionLogStore(dir.resolve("session-log.jsonl"));
            SessionLog log = new SessionLog(store);
            SessionReporter reporter = reporter(server, store);
            UUID player = UUID.randomUUID();
            log.recordYoutubeInterest(player, "Steve");
            reporter.flushOnce().join();

            // A second report within the backend's interval is answered 429 with Retry-After.
            log.recordVanityInterest(player, "Steve");
            reporter.flushOnce().join();
            assertEquals(1, store.loadUnsynced().size(), "the refused event stays buffered");

            // Still inside the Retry-After: the reporter does not ask again.
            reporter.flushOnce().join();
            assertEquals(2, server.backend.requestCount("POST", "/sessions"));
            assertEquals(1, store.loadUnsynced().size());
        }
    }
}
