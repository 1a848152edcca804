package com.dorlalix.client.ui.hub.page;

import com.dorlalix.client.DorlaLixClientState;
import com.dorlalix.client.ui.hub.HubScreen;
import com.dorlalix.network.payloads.VanityClaimC2S;
import com.dorlalix.network.payloads.VanityInterestC2S;
import com.dorlalix.testsupport.ClientInWorld;

import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.List;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

/**
 * The vanity link behind the licence: without the entitlement the page offers the upgrade and
 * claims nothing.
 */
class StreamingPageTest {

    @TempDir
    static Path gameDir;

    private ClientInWorld client;

    @BeforeAll
    static void isolatedGameDir() throws IOException {
        System.setProperty("stubhost.gameDir", gameDir.toString());
        Files.createDirectories(gameDir.resolve("config"));
    }

    @BeforeEach
    void joined() {
        client = new ClientInWorld(gameDir);
        DorlaLixClientState.reset();
        DorlaLixClientState.setHandshakeState(DorlaLixClientState.HandshakeState.RECEIVED);
    }

    private List<String> claims() {
        return client.sent(VanityClaimC2S.class).stream().map(VanityClaimC2S::slug).toList();
    }

    @Test
    void withoutTheEntitlementLearnMoreOpensTheUpgrade() {
        HubScreen.open(null, HubScreen.PageId.STREAMING);
        // Both pitches (vanity first) offer "Learn more"; nothing is claimed.
        client.click("dorlalix.ui.streaming.learn_more");
        assertEquals(1, client.sent(VanityInterestC2S.class).size());
        assertTrue(client.keys().contains("dorlalix.ui.upgrade.activate"));
        assertTrue(claims().isEmpty());
    }
}
