// Stand-in for the host: data attached to a block position (the display's settings). It keeps
// its level, position and current state; saving and client updates go through the overridable
// saveAdditional/loadAdditional and getUpdateTag/getUpdatePacket.
package net.minecraft.world.level.block.entity;

import net.minecraft.core.BlockPos;
import net.minecraft.core.HolderLookup;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.network.protocol.Packet;
import net.minecraft.network.protocol.game.ClientGamePacketListener;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.storage.ValueInput;
import net.minecraft.world.level.storage.ValueOutput;

public abstract class BlockEntity {
    private final BlockEntityType<?> type;
    protected final BlockPos worldPosition;
    protected Level level;
    protected boolean remove;
    private BlockState blockState;
    /** Counts setChanged calls; the stand-in has no save file, tests and the host can read it. */
    private int changeCount;

    public BlockEntity(BlockEntityType<?> type, BlockPos pos, BlockState blockState) {
        this.type = type;
        this.worldPosition = pos.immutable();
        this.blockState = blockState;
    }

    public BlockEntityType<?> getType() {
        return this.type;
    }

    public BlockPos getBlockPos() {
        return this.worldPosition;
    }

    public Level getLevel() {
        return this.level;
    }

    public boolean hasLevel() {
        return this.level != null;
    }

    public void setLevel(Level level) {
        this.level = level;
    }

    public BlockState getBlockState() {
        return this.blockState;
    }

    /** The level keeps the cached state current when the block's state changes in place. */
    public void setBlockState(BlockState blockState) {
        this.blockState = blockState;
    }

    /** Marks the data as changed (to be saved). It does not send anything to clients. */
    public void setChanged() {
        this.changeCount++;
    }

    public int getChangeCount() {
        return this.changeCount;
    }

    public boolean isRemoved() {
        return this.remove;
    }

    public void setRemoved() {
        this.remove = true;
    }

    public void clearRemoved() {
        this.remove = false;
    }

    protected void saveAdditional(ValueOutput output) {
    }

    protected void loadAdditional(ValueInput input) {
    }

    /** Writes this block entity's own data (what saveAdditional writes). */
    public final void saveCustomOnly(ValueOutput output) {
        saveAdditional(output);
    }

    /** Reads data written by saveCustomOnly, or the data of a client update. */
    public final void loadCustomOnly(ValueInput input) {
        loadAdditional(input);
    }

    /** The data sent to clients when the chunk is sent or the block is updated. */
    public CompoundTag getUpdateTag(HolderLookup.Provider registries) {
        return new CompoundTag();
    }

    /** The packet ServerLevel.sendBlockUpdated sends to players; null sends nothing. */
    public Packet<ClientGamePacketListener> getUpdatePacket() {
        return null;
    }

    @Override
    public String toString() {
        return getClass().getSimpleName() + "@" + this.worldPosition;
    }
}
