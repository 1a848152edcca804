package com.dorlalix.network;

import com.dorlalix.DorlaLix;
import com.dorlalix.network.payloads.VoiceConnectC2S;
import com.dorlalix.network.payloads.VoiceConnectS2C;
import com.dorlalix.testsupport.WorkingDirConfig;

import com.mojang.authlib.GameProfile;

import net.minecraft.client.server.IntegratedServer;
import net.minecraft.server.level.ServerPlayer;

import org.junit.jupiter.api.Test;

import java.util.UUID;

import stubhost.HostPlayers;
import stubhost.backend.BackendStandIn;
import stubhost.net.MemoryPayloadSink;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertNull;

/**
 * The voice handshake on a single-player world: the host's integrated server starts in local
 * mirror mode, where voice is refused with the message that tells the player what to do; once the
 * world is open to LAN the same request is granted.
 */
class VoiceConnectTest {

    @Test
    void aSinglePlayerWorldRefusesVoiceUntilItIsOpenedToLan() throws Exception {
        try (BackendStandIn backend = BackendStandIn.start("--port", "0");
             WorkingDirConfig files = WorkingDirConfig.replace("api_url=" + backend.url()
                     + "\nvoice_bind_address=127.0.0.1\nvoice_relay_port=0\n")) {
            GameProfile host = new GameProfile(UUID.randomUUID(), "Alice");
            IntegratedServer server = new IntegratedServer(25566, host);
            DorlaLix mod = new DorlaLix();
            mod.init();
            mod.onServerStarted(server);
            try {
                MemoryPayloadSink sink = new MemoryPayloadSink();
                ServerPlayer alice = HostPlayers.join(server, host, sink, null);

                DorlaLixNetworking.handleVoiceConnect(new VoiceConnectC2S(alice.getUUID()), alice);
                VoiceConnectS2C refusal = sink.payloads(VoiceConnectS2C.class).getLast();
                assertEquals("Voice needs a shared world — open this world to LAN.", refusal.error());
                assertNull(refusal.secret());

                server.publishServer(25566);
                // The move to the shared mode is checked once a second (every 20 ticks).
                for (int tick = 0; tick < 20; tick++) mod.onServerTick(server);

                DorlaLixNetworking.handleVoiceConnect(new VoiceConnectC2S(alice.getUUID()), alice);
                VoiceConnectS2C grant = sink.payloads(VoiceConnectS2C.class).getLast();
                assertNull(grant.error());
                assertNotNull(grant.secret());
            } finally {
                mod.onServerStopping(server);
            }
        }
    }
}
