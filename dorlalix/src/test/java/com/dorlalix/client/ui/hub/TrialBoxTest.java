package com.dorlalix.client.ui.hub;

import com.dorlalix.client.DorlaLixClientState;
import com.dorlalix.testsupport.ClientInWorld;

import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import static org.junit.jupiter.api.Assertions.assertFalse;

/**
 * The hub's sidebar shows the trial box only while the server reports trial time. A server whose
 * trial the backend refused sends no trial status, so no box offers an extension request.
 */
class TrialBoxTest {

    @TempDir
    static Path gameDir;

    @BeforeAll
    static void isolatedGameDir() throws IOException {
        System.setProperty("stubhost.gameDir", gameDir.toString());
        Files.createDirectories(gameDir.resolve("config"));
    }

    @Test
    void withoutATrialThereIsNoTrialBox() {
        ClientInWorld client = new ClientInWorld(gameDir);
        DorlaLixClientState.reset();
        HubScreen.open(null, HubScreen.PageId.HOW_IT_WORKS);
        assertFalse(client.keys().contains("dorlalix.ui.hub.trial_request"));
        assertFalse(client.keys().contains("dorlalix.ui.hub.trial_pending"));
    }
}
