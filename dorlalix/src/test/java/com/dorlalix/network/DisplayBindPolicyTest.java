package com.dorlalix.network;

import com.dorlalix.block.DisplayBlock;
import com.dorlalix.block.DisplayBlockEntity;
import com.dorlalix.network.payloads.DisplayStreamingC2S;
import com.dorlalix.network.payloads.StreamUpdateC2S;
import com.dorlalix.proximity.StreamerRegistry;
import com.dorlalix.testsupport.DisplayHost;

import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

import java.util.List;
import java.util.UUID;

import net.minecraft.core.BlockPos;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import stubhost.HostPlayers;
import stubhost.net.MemoryPayloadSink;

import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

/** Which tracks a player may bind to a display, on a server without a licence. */
class DisplayBindPolicyTest {

    private StreamerRegistry registry;
    private ServerLevel level;
    private ServerPlayer alice;
    private ServerPlayer bob;

    @BeforeEach
    void setUp() throws Exception {
        MinecraftServer server = DisplayHost.server();
        level = server.overworld();
        registry = DisplayHost.dorlaLix().getStreamerRegistry();
        alice = HostPlayers.join(server, "Alice", new MemoryPayloadSink());
        bob = HostPlayers.join(server, "Bob", new MemoryPayloadSink());
    }

    @Test
    void ownTracksMayBeBoundWithoutStreaming() {
        assertTrue(DisplayBindPolicy.mayBind("camera-" + alice.getUUID(), alice.getUUID()));
        assertTrue(DisplayBindPolicy.mayBind("screen-" + alice.getUUID(), alice.getUUID()));
    }

    @Test
    void malformedTrackIdsAreRefused() {
        UUID own = alice.getUUID();
        assertFalse(DisplayBindPolicy.mayBind(null, own));
        assertFalse(DisplayBindPolicy.mayBind("video-" + own, own));
        assertFalse(DisplayBindPolicy.mayBind("camera-alice", own));
        assertFalse(DisplayBindPolicy.mayBind("camera-1-2-3-4-5", new UUID(0x0001_0002_0003L, 0x0004_0000_0000_0005L)),
            "a short form of a uuid is not its track id");
    }

    @Test
    void anotherPlayersTrackNeedsThemRegisteredAsStreamingThatType() {
        // Without a licence the server turns Bob's stream start away, so his track stays off limits.
        bob.connection.handleCustomPayload(new StreamUpdateC2S(true, List.of("camera"), "Linux", "6.8", "amd64"));
        assertFalse(registry.isStreaming(bob.getUUID()));
        assertFalse(DisplayBindPolicy.mayBind("camera-" + bob.getUUID(), alice.getUUID()));

        // What handleStreamUpdate records on a licensed server.
        registry.update(bob, true, List.of("camera"));
        assertTrue(DisplayBindPolicy.mayBind("camera-" + bob.getUUID(), alice.getUUID()));
        assertFalse(DisplayBindPolicy.mayBind("screen-" + bob.getUUID(), alice.getUUID()), "not advertised");
    }

    @Test
    void refusedBindLeavesTheDisplayUnbound() {
        BlockPos pos = new BlockPos(1, 64, 1);
        level.setBlockAndUpdate(pos, DisplayHost.displayState());

        alice.connection.handleCustomPayload(new DisplayStreamingC2S(pos, true, "camera-" + bob.getUUID()));

        assertNull(((DisplayBlockEntity) level.getBlockEntity(pos)).getBoundTrackId());
        assertFalse(level.getBlockState(pos).getValue(DisplayBlock.STREAMING));
    }
}
