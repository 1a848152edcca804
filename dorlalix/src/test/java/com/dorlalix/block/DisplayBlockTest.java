package com.dorlalix.block;

import com.dorlalix.network.payloads.DisplayStreamingC2S;
import com.dorlalix.testsupport.DisplayHost;

import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import java.nio.file.Path;
import java.util.List;
import java.util.stream.IntStream;

import net.minecraft.core.BlockPos;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.block.state.BlockState;
import stubhost.HostPlayers;
import stubhost.net.MemoryPayloadSink;
import stubhost.world.LevelStorage;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

/** The display block on a stand-in server: groups under one master, the streaming tick, a restart. */
class DisplayBlockTest {

    private MinecraftServer server;
    private ServerLevel level;

    @BeforeEach
    void setUp() {
        server = DisplayHost.server();
        level = server.overworld();
    }

    private DisplayBlockEntity at(BlockPos pos) {
        return (DisplayBlockEntity) level.getBlockEntity(pos);
    }

    /** A row of display blocks at y 64, z 0, x 0..count-1, each placed with /setblock. */
    private List<BlockPos> row(int count) {
        List<BlockPos> row = IntStream.range(0, count).mapToObj(x -> new BlockPos(x, 64, 0)).toList();
        row.forEach(pos -> DisplayHost.setblock(server, pos, "dorlalix-server:display_block"));
        return row;
    }

    /** Binds the player's own camera to the block through the real payload handler. */
    private static void bindOwnCamera(ServerPlayer player, BlockPos pos) {
        player.connection.handleCustomPayload(new DisplayStreamingC2S(pos, true, "camera-" + player.getUUID()));
    }

    @Test
    void wallPlacedWithSetblockGroupsUnderOneMaster() {
        BlockPos first = new BlockPos(0, 64, 0);
        for (int y = 64; y <= 65; y++) {
            for (int x = 0; x < 3; x++) {
                DisplayHost.setblock(server, new BlockPos(x, y, 0), "dorlalix-server:display_block");
            }
        }

        for (int y = 64; y <= 65; y++) {
            for (int x = 0; x < 3; x++) {
                assertEquals(first, at(new BlockPos(x, y, 0)).getMasterPos(), "block " + x + "," + y);
            }
        }
        assertTrue(at(first).isMaster());
    }

    @Test
    void neighbourOfAMasterWithoutAutoConnectStaysItsOwnMaster() {
        BlockPos master = new BlockPos(0, 64, 0);
        DisplayHost.setblock(server, master, "dorlalix-server:display_block");
        at(master).setAutoConnect(false);

        BlockPos next = new BlockPos(1, 64, 0);
        DisplayHost.setblock(server, next, "dorlalix-server:display_block");

        assertTrue(at(next).isMaster());
    }

    @Test
    void latestBindingLeadsAndASplitGroupElectsABoundHeir() {
        List<BlockPos> row = row(5);
        ServerPlayer alice = HostPlayers.join(server, "Alice", new MemoryPayloadSink());

        bindOwnCamera(alice, row.get(4));
        bindOwnCamera(alice, row.get(0));
        for (BlockPos pos : row) assertEquals(row.get(0), at(pos).getMasterPos(), "the latest binding draws");
        assertTrue(level.getBlockState(row.get(0)).getValue(DisplayBlock.STREAMING));

        // Removing the middle block cuts x 3..4 off their master at x 0; of the two, the block
        // with a stream bound (x 4) takes over, though x 3 is the removed block's neighbour.
        level.setBlockAndUpdate(row.get(2), Blocks.AIR.defaultBlockState());

        assertEquals(row.get(0), at(row.get(1)).getMasterPos());
        assertEquals(row.get(4), at(row.get(3)).getMasterPos());
        assertTrue(at(row.get(4)).isMaster());
    }

    @Test
    void removedMasterIsReplacedByItsNeighbour() {
        List<BlockPos> row = row(3);

        level.setBlockAndUpdate(row.get(0), Blocks.STONE.defaultBlockState());

        assertTrue(at(row.get(1)).isMaster());
        assertEquals(row.get(1), at(row.get(2)).getMasterPos());
    }

    @Test
    void streamingBlockWithNothingBoundGoesDarkOnItsTick() {
        BlockPos pos = new BlockPos(0, 64, 0);
        DisplayHost.setblock(server, pos, "dorlalix-server:display_block[streaming=true]");
        assertEquals(12, level.getBlockState(pos).getLightEmission());

        level.tick();

        BlockState state = level.getBlockState(pos);
        assertFalse(state.getValue(DisplayBlock.STREAMING));
        assertEquals(0, state.getLightEmission());
    }

    @Test
    void boundWallComesBackAfterARestartAndResumesItsStreamingTick(@TempDir Path dir) throws Exception {
        LevelStorage storage = LevelStorage.inRunDirectory(dir);
        server.setLevelStorage(storage);
        List<BlockPos> row = row(2);
        ServerPlayer alice = HostPlayers.join(server, "Alice", new MemoryPayloadSink());
        bindOwnCamera(alice, row.get(1));
        at(row.get(1)).setPitch(30);
        level.setBlockAndUpdate(row.get(0), level.getBlockState(row.get(0)).setValue(DisplayBlock.APPEARANCE, DisplayAppearance.BRICKS));
        assertTrue(server.saveEverything(false, true, true));

        MinecraftServer restarted = DisplayHost.server();
        restarted.setLevelStorage(LevelStorage.inRunDirectory(dir));
        restarted.loadLevel();
        ServerLevel reloaded = restarted.overworld();

        assertEquals(DisplayAppearance.BRICKS, reloaded.getBlockState(row.get(0)).getValue(DisplayBlock.APPEARANCE));
        DisplayBlockEntity bound = (DisplayBlockEntity) reloaded.getBlockEntity(row.get(1));
        assertEquals("camera-" + alice.getUUID(), bound.getBoundTrackId());
        assertEquals(30, bound.getPitch());
        assertEquals(row.get(1), ((DisplayBlockEntity) reloaded.getBlockEntity(row.get(0))).getMasterPos());
        // setLevel asks for the streaming check again, since the saved level keeps no ticks.
        assertTrue(reloaded.hasScheduledTick(row.get(1), DisplayBlockRegistration.DISPLAY_BLOCK));
    }
}
