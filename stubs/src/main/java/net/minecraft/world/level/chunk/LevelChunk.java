// Stand-in for the host: one 16x16 column of a level, holding its block states and block
// entities in maps (positions without an entry are air). No terrain, no saving.
package net.minecraft.world.level.chunk;

import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.Map;

import net.minecraft.core.BlockPos;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.block.entity.BlockEntity;
import net.minecraft.world.level.block.state.BlockState;

public class LevelChunk {
    private final Level level;
    private final int x;
    private final int z;
    private final Map<BlockPos, BlockState> blockStates = new LinkedHashMap<>();
    private final Map<BlockPos, BlockEntity> blockEntities = new LinkedHashMap<>();

    public LevelChunk(Level level, int x, int z) {
        this.level = level;
        this.x = x;
        this.z = z;
    }

    public Level getLevel() {
        return this.level;
    }

    public int getX() {
        return this.x;
    }

    public int getZ() {
        return this.z;
    }

    public BlockState getBlockState(BlockPos pos) {
        BlockState state = this.blockStates.get(pos);
        return state != null ? state : Blocks.AIR.defaultBlockState();
    }

    /** Stores the state and returns the one it replaced. Air is stored as no entry. */
    public BlockState setBlockState(BlockPos pos, BlockState state) {
        BlockState old = state.isAir() ? this.blockStates.remove(pos) : this.blockStates.put(pos.immutable(), state);
        return old != null ? old : Blocks.AIR.defaultBlockState();
    }

    /** The non-air block states of this chunk by position. */
    public Map<BlockPos, BlockState> getBlockStates() {
        return Collections.unmodifiableMap(this.blockStates);
    }

    public Map<BlockPos, BlockEntity> getBlockEntities() {
        return Collections.unmodifiableMap(this.blockEntities);
    }

    public BlockEntity getBlockEntity(BlockPos pos) {
        return this.blockEntities.get(pos);
    }

    public void setBlockEntity(BlockEntity blockEntity) {
        this.blockEntities.put(blockEntity.getBlockPos(), blockEntity);
    }

    public BlockEntity removeBlockEntity(BlockPos pos) {
        return this.blockEntities.remove(pos);
    }
}
