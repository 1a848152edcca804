package com.dorlalix.token;

import com.dorlalix.testsupport.UnlicensedServer;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import java.nio.file.Path;
import java.util.UUID;

import stubhost.backend.BackendStandIn;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertNull;

/** TokenBroker against the backend stand-in, on a server whose licence is refused. */
class TokenBrokerTest {

    @TempDir Path dir;

    @Test
    void theBackendsRefusalComesBackAsTheErrorWithNoToken() throws Exception {
        try (UnlicensedServer server = UnlicensedServer.withLapsedKey(dir)) {
            TokenBroker.TokenResponse response = new TokenBroker(server.backend.url())
                .requestToken(server.licenseManager.getLicenseKey(), server.licenseManager.getServerId(),
                    UUID.randomUUID(), "Steve").join();

            assertEquals(BackendStandIn.PAID_CALL_REFUSED, response.error());
            assertNull(response.token());
            assertNull(response.serverUrl());
            assertEquals(1, server.backend.requestCount("POST", "/token"));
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
