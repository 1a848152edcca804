package com.dorlalix.terms;

import com.dorlalix.testsupport.UnlicensedServer;
import com.google.gson.JsonObject;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import java.nio.file.Path;
import java.util.List;
import java.util.UUID;

import static org.junit.jupiter.api.Assertions.assertEquals;

/** TermsBroker against the backend stand-in, on a server whose licence is refused. */
class TermsBrokerTest {

    @TempDir Path dir;

    @Test
    void resentAcceptanceKeepsItsEventIdAndIsRecordedOnce() throws Exception {
        try (UnlicensedServer server = UnlicensedServer.withLapsedKey(dir)) {
            TermsBroker broker = new TermsBroker(server.backend.url());
            String key = server.licenseManager.getLicenseKey();
            UUID player = UUID.randomUUID();
            String acceptedAt = "2026-01-02T03:04:05Z";

            broker.recordAcceptance(key, player, "Steve", "1.3", "AGE_16_PLUS", acceptedAt, "127.0.0.1").join();
            broker.recordAcceptance(key, player, "Steve", "1.3", "AGE_16_PLUS", acceptedAt, "127.0.0.1").join();

            assertEquals(2, server.backend.requestCount("POST", "/terms-acceptance"));
            List<JsonObject> records = server.backend.termsAcceptances();
            assertEquals(1, records.size());
            assertEquals(player + ":1.3:" + acceptedAt, records.getFirst().get("eventId").getAsString());
            assertEquals("AGE_16_PLUS", records.getFirst().get("ageBand").getAsString());
            assertEquals("127.0.0.1", records.getFirst().get("playerIp").getAsString());
        }
    }
}
