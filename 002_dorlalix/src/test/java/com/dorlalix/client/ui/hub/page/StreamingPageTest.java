package com.dorlalix.client.ui.hub.page;

import com.dorlalix.client.DorlaLixClientState;
import com.dorlalix.client.DorlaLixEntitlementState;
import com.dorlalix.client.ui.hub.HubScreen;
import com.dorlalix.license.Feature;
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
 * The vanity link: without the entitlement the page offers the upgrade; with it, a claim goes to
 * the server only for a slug of 3 to 32 lowercase letters, digits and inner hyphens.
 */
class StreamingPageTest {

    private static final String CLAIM = "dorlalix.ui.streaming.claim";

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

    /** Replaces the field's text (Ctrl+A, then typing) and presses Claim. */
    private void claim(String slug) {
        client.click("dorlalix.ui.streaming.vanity");
        client.mc.keyPress(224);
        client.mc.keyTap(4);
        client.mc.keyRelease(224);
        client.mc.typeText(slug);
        client.click(CLAIM);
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

    @Test
    void onlyAValidSlugIsClaimed() {
        DorlaLixEntitlementState.setEntitlements("SUPPORTER", List.of(Feature.VANITY_URL.name()));
        HubScreen.open(null, HubScreen.PageId.STREAMING);
        // Showing the page asks for the current claim with an empty slug.
        assertEquals(List.of(""), claims());

        // Empty, too short, a hyphen at either end: refused on the page.
        client.click(CLAIM);
        claim("ab");
        claim("ab-");
        claim("-ab");
        assertEquals(List.of(""), claims());

        // Capitals are lowered before the check.
        claim("Ab-Dorla");
        assertEquals(List.of("", "ab-dorla"), claims());
    }
}
