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

import java.nio.file.Path;

import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerPlayer;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import stubhost.HostPlayers;
import stubhost.backend.BackendStandIn;
import stubhost.net.MemoryPayloadSink;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

/**
 * The multi-party lane's token and connect steps: what the server answers a token request behind
 * the licence check, and what the client does with a token (the connect reaches the LiveKit FFI,
 * whose stand-in has no media server and refuses it).
 */
class MultipartyLaneTest {

    @TempDir
    Path gameDir;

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

    @Test
    void aRefusedConnectLeavesTheLaneFreeToConnectAgain() throws Exception {
        String previousGameDir = System.getProperty("stubhost.gameDir");
        // The stand-in FMLPaths puts the native bundle cache under this property.
        System.setProperty("stubhost.gameDir", gameDir.toString());
        DorlaLixClientState.reset();
        // Events an earlier user of the media layer left queued are handled first.
        DorlaLixMedia.tick();
        try {
            DorlaLixClientNetworking.handleTokenResponse(
                new TokenResponseS2C("room-token", "ws://127.0.0.1:7880", "room", 600, null));
            assertTrue(DorlaLixMedia.isInitialized());
            FfiClient ffi = DorlaLixMedia.getFfiClient();
            // The FFI's connect result arrives on its own thread; the tick handles it.
            UnlicensedServer.await(() -> ffi.getQueueDepth() > 0);
            DorlaLixMedia.tick();
            assertFalse(DorlaLixMedia.isConnected());
            assertEquals("room-token", DorlaLixClientState.getLiveKitToken());

            // The next attach connects with the kept token; a connect still marked in flight would
            // be ignored and nothing would reach the FFI.
            DorlaLixMedia.connect(DorlaLixClientState.getLiveKitServerUrl(), DorlaLixClientState.getLiveKitToken());
            UnlicensedServer.await(() -> ffi.getQueueDepth() > 0);
            DorlaLixMedia.tick();
            assertFalse(DorlaLixMedia.isConnected());
        } finally {
            DorlaLixMedia.destroy();
            DorlaLixClientState.reset();
            if (previousGameDir == null) System.clearProperty("stubhost.gameDir");
            else System.setProperty("stubhost.gameDir", previousGameDir);
        }
    }
}
