package com.dorlalix.client.livekit;

import com.dorlalix.DorlaLix;
import com.dorlalix.client.DorlaLixClientState;
import com.dorlalix.client.network.DorlaLixClientNetworking;
import com.dorlalix.license.LicenseState;
import com.dorlalix.network.DorlaLixNetworking;
import com.dorlalix.network.payloads.RequestTokenC2S;
import com.dorlalix.network.payloads.TokenResponseS2C;
import com.dorlalix.testsupport.UnlicensedServer;
import com.dorlalix.testsupport.WorkingDirConfig;

import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerPlayer;

import org.junit.jupiter.api.Test;

import stubhost.HostPlayers;
import stubhost.backend.BackendStandIn;
import stubhost.net.MemoryPayloadSink;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNull;

/**
 * The multi-party lane's token step behind the licence check: the server refuses the token
 * without asking the backend, and the client may ask again later.
 */
class MultipartyLaneTest {

    @Test
    void anUnlicensedServerRefusesTheTokenAndTheClientMayAskAgain() throws Exception {
        try (BackendStandIn backend = BackendStandIn.start("--port", "0");
             WorkingDirConfig files = WorkingDirConfig.replace("api_url=" + backend.url()
                     + "\nvoice_enabled=false\n")) {
            MinecraftServer server = new MinecraftServer(25565);
            DorlaLix mod = new DorlaLix();
            mod.init();
            mod.onServerStarted(server);
            try {
                // The backend refuses the first-start trial.
                UnlicensedServer.await(() -> mod.getLicenseManager().getState() == LicenseState.EXPIRED);
                MemoryPayloadSink sink = new MemoryPayloadSink();
                ServerPlayer alice = HostPlayers.join(server, "Alice", sink);
                DorlaLixClientState.reset();

                // As MultipartyGate.ensureAttached asks for it.
                DorlaLixClientState.setTokenRequestInFlight(true);
                DorlaLixNetworking.handleRequestToken(new RequestTokenC2S(alice.getUUID(), "camera"), alice);
                TokenResponseS2C refusal = sink.payloads(TokenResponseS2C.class).getLast();
                assertEquals("Multi-party video requires the paid DorlaLix service.", refusal.error());
                assertNull(refusal.token());
                assertEquals(0, backend.requestCount("POST", "/token"));

                DorlaLixClientNetworking.handleTokenResponse(refusal);
                assertFalse(DorlaLixClientState.isTokenRequestInFlight(), "a later attach may ask again");
                assertNull(DorlaLixClientState.getLiveKitToken());
                assertFalse(DorlaLixMedia.isConnected());
            } finally {
                mod.onServerStopping(server);
                DorlaLixClientState.reset();
            }
        }
    }
}
