package com.dorlalix.token;

import com.dorlalix.testsupport.UnlicensedServer;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import java.nio.file.Path;
import java.util.UUID;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

/** TokenBroker against the backend stand-in, on a server whose licence is refused. */
class TokenBrokerTest {

    @TempDir Path dir;

    @Test
    void tokensAreMintedForTheServersRoom() throws Exception {
        try (UnlicensedServer server = UnlicensedServer.withLapsedKey(dir)) {
            TokenBroker broker = new TokenBroker(server.backend.url());
            String key = server.licenseManager.getLicenseKey();
            String serverId = server.licenseManager.getServerId();

            TokenBroker.TokenResponse steve = broker.requestToken(key, serverId, UUID.randomUUID(), "Steve").join();
            TokenBroker.TokenResponse alex = broker.requestToken(key, serverId, UUID.randomUUID(), "Alex").join();

            assertNull(steve.error());
            assertFalse(steve.token().isBlank());
            assertNotNull(steve.serverUrl());
            assertTrue(steve.expiresIn() > 0);
            assertNotNull(steve.roomName());
            assertEquals(steve.roomName(), alex.roomName(), "one room per server");
        }
    }

    @Test
    void withoutAKeyNoTokenIsAsked() throws Exception {
        try (UnlicensedServer server = UnlicensedServer.firstStart(dir)) {
            TokenBroker.TokenResponse response = new TokenBroker(server.backend.url())
                .requestToken(server.licenseManager.getLicenseKey(), server.licenseManager.getServerId(),
                    UUID.randomUUID(), "Steve").join();

            assertNull(response.token());
            assertNotNull(response.error());
            assertEquals(0, server.backend.requestCount("POST", "/token"));
        }
    }
}
