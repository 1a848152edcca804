package com.dorlalix.share;

import com.dorlalix.testsupport.UnlicensedServer;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import java.nio.file.Path;
import java.util.List;
import java.util.UUID;

import stubhost.backend.BackendStandIn;

import static org.junit.jupiter.api.Assertions.assertEquals;

/** ShareBroker against the backend stand-in, on a server whose licence is refused. */
class ShareBrokerTest {

    @TempDir Path dir;

    @Test
    void theBackendsRefusalComesBackAsTheError() throws Exception {
        try (UnlicensedServer server = UnlicensedServer.withLapsedKey(dir)) {
            ShareBroker broker = new ShareBroker(server.backend.url());
            String key = server.licenseManager.getLicenseKey();

            // Each call reads the refusal its own way; all hand the backend's message on.
            assertEquals(new ShareResponse(null, null, 0, BackendStandIn.PAID_CALL_REFUSED),
                broker.mintShare(key, server.licenseManager.getServerId(), UUID.randomUUID(), "Steve",
                    List.of("WEBCAM", "SCREEN")).join());
            assertEquals(new ShareBroker.VanityResult(null, BackendStandIn.PAID_CALL_REFUSED),
                broker.claimVanitySlug(key, "steve-live", UUID.randomUUID().toString(), "Steve").join());
            assertEquals(new ShareBroker.RestreamResult("FAILED", BackendStandIn.PAID_CALL_REFUSED),
                broker.startRestream(key, "rtmp://127.0.0.1/live2", "abcd-efgh").join());
        }
    }
}
