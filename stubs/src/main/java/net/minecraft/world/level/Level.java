// Stand-in for the host: a world (server or client side). Blocks and block entities live in
// LevelChunk maps; setting a block creates, keeps or removes its block entity. The server level
// adds scheduled ticks and sends changes to players.
package net.minecraft.world.level;

import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import net.minecraft.core.BlockPos;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.EntityBlock;
import net.minecraft.world.level.block.entity.BlockEntity;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.chunk.LevelChunk;

public abstract class Level {
    private final boolean isClientSide;
    private final Map<Long, LevelChunk> chunks = new ConcurrentHashMap<>();
    protected long gameTime;

    protected Level(boolean isClientSide) {
        this.isClientSide = isClientSide;
    }

    public boolean isClientSide() {
        return this.isClientSide;
    }

    public long getGameTime() {
        return this.gameTime;
    }

    /** The chunk at chunk coordinates x, z (block coordinate >> 4); an empty one if never used. */
    public LevelChunk getChunk(int x, int z) {
        return this.chunks.computeIfAbsent(chunkKey(x, z), key -> new LevelChunk(this, x, z));
    }

    public LevelChunk getChunkAt(BlockPos pos) {
        return getChunk(pos.getX() >> 4, pos.getZ() >> 4);
    }

    /** The chunks that hold anything, for the host (e.g. sending a level to a joining client). */
    public Iterable<LevelChunk> loadedChunks() {
        return List.copyOf(this.chunks.values());
    }

    public BlockState getBlockState(BlockPos pos) {
        return getChunkAt(pos).getBlockState(pos);
    }

    public boolean setBlockAndUpdate(BlockPos pos, BlockState state) {
        return setBlock(pos, state, Block.UPDATE_ALL);
    }

    public boolean removeBlock(BlockPos pos, boolean isMoving) {
        return setBlock(pos, net.minecraft.world.level.block.Blocks.AIR.defaultBlockState(), Block.UPDATE_ALL);
    }

    /**
     * Puts state at pos. A different block drops the old block entity and, for an entity block,
     * creates the new one; a new state of the same block keeps the block entity. On the server a
     * replaced block hears of its removal (affectNeighborsAfterRemoval) and the new state's
     * onPlace runs for every change; with UPDATE_CLIENTS the change is sent on (sendBlockUpdated).
     * Returns false when nothing changed.
     */
    public boolean setBlock(BlockPos pos, BlockState state, int flags) {
        BlockPos key = pos.immutable();
        LevelChunk chunk = getChunkAt(key);
        BlockState old = chunk.getBlockState(key);
        if (old == state) return false;
        chunk.setBlockState(key, state);

        BlockEntity existing = chunk.getBlockEntity(key);
        if (old.getBlock() != state.getBlock()) {
            if (existing != null) {
                existing.setRemoved();
                chunk.removeBlockEntity(key);
            }
            if (state.getBlock() instanceof EntityBlock entityBlock) {
                BlockEntity created = entityBlock.newBlockEntity(key, state);
                if (created != null) setBlockEntity(created);
            }
        } else if (existing != null) {
            existing.setBlockState(state);
        }

        if (old.getBlock() != state.getBlock()) {
            blockRemoved(key, old);
        }
        if (!this.isClientSide) {
            state.onPlace(this, key, old, false);
        }
        if ((flags & Block.UPDATE_CLIENTS) != 0) {
            sendBlockUpdated(key, old, state, flags);
        }
        return true;
    }

    /** A different block replaced oldState's block at pos; the server level tells the old block. */
    protected void blockRemoved(BlockPos pos, BlockState oldState) {
    }

    public BlockEntity getBlockEntity(BlockPos pos) {
        return getChunkAt(pos).getBlockEntity(pos);
    }

    /** Adds a block entity at its position (replacing any there) and gives it this level. */
    public void setBlockEntity(BlockEntity blockEntity) {
        LevelChunk chunk = getChunkAt(blockEntity.getBlockPos());
        BlockEntity previous = chunk.getBlockEntity(blockEntity.getBlockPos());
        if (previous != null && previous != blockEntity) previous.setRemoved();
        chunk.setBlockEntity(blockEntity);
        blockEntity.clearRemoved();
        blockEntity.setLevel(this);
    }

    public void removeBlockEntity(BlockPos pos) {
        BlockEntity removed = getChunkAt(pos).removeBlockEntity(pos);
        if (removed != null) removed.setRemoved();
    }

    /** Asks for block's tick at pos after delay ticks. Only the server level keeps the request. */
    public void scheduleTick(BlockPos pos, Block block, int delay) {
    }

    /** Tells watchers that the block at pos changed; only the server level sends anything. */
    public void sendBlockUpdated(BlockPos pos, BlockState oldState, BlockState newState, int flags) {
    }

    public Entity getEntity(int id) {
        for (Player player : players()) {
            if (player.getId() == id) return player;
        }
        return null;
    }

    public abstract List<? extends Player> players();

    private static long chunkKey(int x, int z) {
        return ((long) x & 0xFFFFFFFFL) | (((long) z & 0xFFFFFFFFL) << 32);
    }
}
