package com.dorlalix.client.ui.hub;

import com.dorlalix.client.DorlaLixClientState;
import com.dorlalix.client.network.DorlaLixClientNetworking;
import com.dorlalix.network.payloads.ExtensionRequestC2S;
import com.dorlalix.network.payloads.ExtensionRequestResultS2C;
import com.dorlalix.network.payloads.TrialStatusS2C;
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
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

/**
 * The hub's sidebar shows the trial box from two hours of trial left down to none; its button
 * opens the extension request, which refuses an empty reason and locks once the request is sent.
 */
class TrialBoxTest {

    private static final String REQUEST = "dorlalix.ui.hub.trial_request";
    private static final String SEND = "dorlalix.extension.send";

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
    }

    /** The server's trial status arrives, then the user opens the hub. */
    private void hubWithTrialLeft(double minutes, boolean pending) {
        DorlaLixClientNetworking.handleTrialStatus(new TrialStatusS2C(minutes, 600, pending));
        HubScreen.open(null, HubScreen.PageId.HOW_IT_WORKS);
    }

    @Test
    void theBoxShowsFromTwoHoursLeftDown() {
        // No trial (the state before any trial status) and more than two hours: the version line.
        HubScreen.open(null, HubScreen.PageId.HOW_IT_WORKS);
        assertFalse(client.keys().contains(REQUEST));
        hubWithTrialLeft(120.5, false);
        assertFalse(client.keys().contains(REQUEST));

        hubWithTrialLeft(120, false);
        assertTrue(client.widget(REQUEST).active);
        hubWithTrialLeft(0, false);
        assertTrue(client.widget(REQUEST).active);

        // A request already waiting: the button says so and sends nothing more.
        hubWithTrialLeft(30, true);
        assertFalse(client.keys().contains(REQUEST));
        assertFalse(client.widget("dorlalix.ui.hub.trial_pending").active);
    }

    @Test
    void theRequestRefusesAnEmptyReasonAndLocksOnceSent() {
        hubWithTrialLeft(45, false);
        client.click(REQUEST);
        client.click(SEND);
        assertTrue(client.sent(ExtensionRequestC2S.class).isEmpty());

        client.click("dorlalix.extension.reason");
        client.mc.typeText("  Teaching a class on Friday ");
        client.click(SEND);
        assertEquals(List.of(new ExtensionRequestC2S("Teaching a class on Friday")),
                client.sent(ExtensionRequestC2S.class));

        // The stand-in backend's answer leaves the form open; a sent request locks it.
        DorlaLixClientNetworking.handleExtensionRequestResult(new ExtensionRequestResultS2C("NOT_ELIGIBLE", null));
        assertTrue(client.widget(SEND).active);
        DorlaLixClientNetworking.handleExtensionRequestResult(new ExtensionRequestResultS2C("SENT", null));
        assertFalse(client.widget(SEND).active);
        assertTrue(DorlaLixClientState.isExtensionRequestPending());
    }
}
