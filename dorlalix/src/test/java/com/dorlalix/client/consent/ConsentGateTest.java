package com.dorlalix.client.consent;

import com.dorlalix.client.DorlaLixClientState;
import com.dorlalix.client.config.DorlaLixClientConfig;
import com.dorlalix.client.config.DorlaLixClientConfig.AgeBand;
import com.dorlalix.client.ui.hub.HubScreen;
import com.dorlalix.client.ui.kit.widget.KitDropdown;
import com.dorlalix.network.DorlaLixNetworking;
import com.dorlalix.network.payloads.TermsAcceptanceC2S;
import com.dorlalix.testsupport.ClientInWorld;

import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.concurrent.atomic.AtomicInteger;

import net.minecraft.client.server.IntegratedServer;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerPlayer;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import stubhost.HostPlayers;
import stubhost.net.MemoryPayloadSink;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

/**
 * Camera, screen and web share go through the consent gate: the terms modal until terms are
 * accepted with an age band, which is sent to the server; then the action for 16+ and 13-15, a
 * notice for under 13; pure single-player skips the gate.
 */
class ConsentGateTest {

    private static final String ACCEPT = "dorlalix.ui.terms.accept";

    @TempDir
    static Path gameDir;

    private ClientInWorld client;
    private final AtomicInteger ran = new AtomicInteger();

    @BeforeAll
    static void isolatedGameDir() throws IOException {
        System.setProperty("stubhost.gameDir", gameDir.toString());
        Files.createDirectories(gameDir.resolve("config"));
    }

    @BeforeEach
    void newUserOnAServer() {
        client = new ClientInWorld(gameDir);
        DorlaLixClientState.reset();
        DorlaLixClientState.setHandshakeState(DorlaLixClientState.HandshakeState.RECEIVED);
        DorlaLixClientState.setServerModVersion("0.21.2");
        // Terms of this version with no age band count as no consent.
        DorlaLixClientConfig.recordTermsAcceptance(AgeBand.UNSET);
        HubScreen.open(null, HubScreen.PageId.HOW_IT_WORKS);
    }

    private void transmit() {
        ConsentGate.requireTransmit(client.mc.gui.screen(), ran::incrementAndGet);
    }

    @SuppressWarnings("unchecked")
    private TermsAcceptanceC2S accept(AgeBand band) {
        KitDropdown<AgeBand> age = (KitDropdown<AgeBand>) client.widget("dorlalix.consent.age.label");
        // What the dropdown's popover does when the user picks an entry.
        age.setValue(band);
        age.onCommitted();
        client.click("dorlalix.consent.agree_short");
        client.click(ACCEPT);
        assertFalse(client.keys().contains(ACCEPT));
        return client.sent(TermsAcceptanceC2S.class).getLast();
    }

    @Test
    void termsFirstThenTheActionForAnAllowedBand() {
        transmit();
        assertEquals(0, ran.get());
        // Accept needs a band and the agreement; clicking it before does nothing.
        assertFalse(client.widget(ACCEPT).active);
        client.click(ACCEPT);
        assertTrue(client.sent(TermsAcceptanceC2S.class).isEmpty());

        TermsAcceptanceC2S sent = accept(AgeBand.AGE_13_15_PARENTAL);
        assertEquals(1, ran.get());
        assertEquals("AGE_13_15_PARENTAL", sent.ageBand());
        assertEquals("1.3", sent.termsVersion());

        // Consent is kept: the next action runs at once.
        transmit();
        assertEquals(2, ran.get());
        assertFalse(client.keys().contains(ACCEPT));
    }

    @Test
    void underThirteenIsRecordedByTheServerAndBlocked() {
        transmit();
        TermsAcceptanceC2S sent = accept(AgeBand.UNDER_13);
        assertEquals(0, ran.get());
        assertEquals("UNDER_13", sent.ageBand());
        assertTrue(client.player.chatLog().contains("dorlalix.consent.under13_blocked"));

        MinecraftServer server = new MinecraftServer(25565);
        ServerPlayer alice = HostPlayers.join(server, "Alice", new MemoryPayloadSink());
        DorlaLixNetworking.handleTermsAcceptance(sent, alice);
        assertTrue(DorlaLixNetworking.isUnder13Session(alice.getUUID()));

        // Later attempts are refused with the notice, without the terms again.
        transmit();
        assertEquals(0, ran.get());
        assertFalse(client.keys().contains(ACCEPT));
        assertEquals(2, client.player.chatLog().stream().filter("dorlalix.consent.under13_blocked"::equals).count());
    }

    @Test
    void pureSinglePlayerSkipsTheGateEvenUnderThirteen() {
        DorlaLixClientConfig.recordTermsAcceptance(AgeBand.UNDER_13);
        client.mc.setSingleplayerServer(new IntegratedServer(25566));
        transmit();
        assertEquals(1, ran.get());
    }
}
