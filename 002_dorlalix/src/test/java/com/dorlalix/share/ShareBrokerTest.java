package com.dorlalix.share;

import com.dorlalix.testsupport.UnlicensedServer;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import java.net.URI;
import java.net.http.HttpClient;
import java.net.http.HttpRequest;
import java.net.http.HttpResponse;
import java.nio.file.Path;
import java.util.List;
import java.util.UUID;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

/** ShareBroker against the backend stand-in, on a server whose licence is refused. */
class ShareBrokerTest {

    @TempDir Path dir;
    private UnlicensedServer server;
    private ShareBroker broker;
    private String licenseKey;

    @BeforeEach
    void setUp() throws Exception {
        server = UnlicensedServer.withLapsedKey(dir);
        broker = new ShareBroker(server.backend.url());
        licenseKey = server.licenseManager.getLicenseKey();
    }

    @AfterEach
    void tearDown() {
        server.close();
    }

    private static int statusOf(String url) throws Exception {
        return HttpClient.newHttpClient()
            .send(HttpRequest.newBuilder(URI.create(url)).GET().build(), HttpResponse.BodyHandlers.discarding())
            .statusCode();
    }

    @Test
    void mintedShareIsViewableUntilRevoked() throws Exception {
        ShareResponse share = broker.mintShare(licenseKey, server.licenseManager.getServerId(),
            UUID.randomUUID(), "Steve", List.of("WEBCAM", "SCREEN")).join();

        assertNull(share.error());
        assertNotNull(share.code());
        assertTrue(share.expiresAtEpochMillis() > System.currentTimeMillis());
        assertEquals(200, statusOf(share.viewerUrl()));

        broker.revokeShare(licenseKey, share.code()).join();
        assertEquals(404, statusOf(share.viewerUrl()));
    }

    @Test
    void vanitySlugIsClaimedReadBackAndTakenForOthers() {
        String steve = UUID.randomUUID().toString();
        assertEquals(new ShareBroker.VanityInfo(null, null, null), broker.getVanitySlug(licenseKey, steve).join(),
            "nothing claimed yet");

        ShareBroker.VanityResult claimed = broker.claimVanitySlug(licenseKey, "steve-live", steve, "Steve").join();
        assertNull(claimed.error());
        ShareBroker.VanityInfo info = broker.getVanitySlug(licenseKey, steve).join();
        assertEquals("steve-live", info.slug());
        assertEquals(claimed.url(), info.url());

        ShareBroker.VanityResult other = broker.claimVanitySlug(licenseKey, "steve-live",
            UUID.randomUUID().toString(), "Alex").join();
        assertNull(other.url());
        // DorlaLixNetworking tells the player TAKEN when the message says so.
        assertTrue(other.error().contains("taken"), other.error());
    }

    @Test
    void restreamStartsStopsAndRefusesABadIngest() {
        assertEquals(new ShareBroker.RestreamResult("STARTING", null),
            broker.startRestream(licenseKey, "rtmp://ingest.example/live2", "abcd-efgh").join());
        assertEquals(new ShareBroker.RestreamResult("STOPPED", null), broker.stopRestream(licenseKey).join());

        ShareBroker.RestreamResult refused = broker.startRestream(licenseKey, "https://ingest.example/", "abcd").join();
        assertEquals("FAILED", refused.status());
        assertNotNull(refused.error());
    }
}
