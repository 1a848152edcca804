package com.dorlalix.block;

import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.WeakHashMap;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.util.RandomSource;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.EntityBlock;
import net.minecraft.world.level.block.entity.BlockEntity;
import net.minecraft.world.level.block.state.BlockBehaviour;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.block.state.StateDefinition;
import net.minecraft.world.level.block.state.properties.BooleanProperty;
import net.minecraft.world.level.block.state.properties.EnumProperty;

/**
 * The projection display block. Its block entity ({@link DisplayBlockEntity}) holds the bound
 * stream and the picture settings; the block state holds what clients need without the block
 * entity: STREAMING (which also makes the block emit light) and APPEARANCE (the vanilla look it
 * imitates).
 *
 * <p><b>Groups.</b> Adjacent display blocks form one display with one master, the only block that
 * draws (the renderer skips non-masters), so a wall of blocks does not paint the picture once per
 * block. A newly placed block joins the group of an adjacent block whose master has auto-connect
 * on ("auto-discover adjacent overlay blocks"); otherwise it stays its own master. A member that
 * gets a stream bound takes over as master, since the block a player configured is the one that
 * should draw. When a block is removed, each piece of its group that lost its master elects a new
 * one, preferring a member that has a stream bound.</p>
 *
 * <p><b>Streaming tick.</b> While STREAMING, the block re-ticks every second (DisplayBlockEntity
 * .setLevel schedules the first tick again after a load, since scheduled ticks are what keeps a
 * streaming display checked): a streaming block with nothing bound goes dark, and a streaming
 * member whose master shows nothing takes over as master.</p>
 */
public class DisplayBlock extends Block implements EntityBlock {

    public static final BooleanProperty STREAMING = BooleanProperty.create("streaming");
    public static final EnumProperty<DisplayAppearance> APPEARANCE =
        EnumProperty.create("appearance", DisplayAppearance.class);

    /** Ticks between checks while streaming: once a second at 20 TPS. */
    static final int STREAMING_CHECK_TICKS = 20;

    /**
     * Bound on a group walk. A picture is at most 50 by 50 blocks, so a larger group is already
     * more than one display needs; the walk stops there rather than crawling a huge structure.
     */
    static final int MAX_GROUP_BLOCKS = 2500;

    /** Block-update flag that sends the change to clients (Block.UPDATE_CLIENTS). */
    private static final int UPDATE_CLIENTS = 2;

    /**
     * New blocks whose block entity did not exist yet in onPlace; their scheduled tick joins the
     * group instead. Weak keys, so a stopped server's levels are not kept alive.
     */
    private final Map<ServerLevel, Set<BlockPos>> pendingJoins = new WeakHashMap<>();

    public DisplayBlock(BlockBehaviour.Properties properties) {
        super(properties);
        this.registerDefaultState(this.stateDefinition.any()
            .setValue(STREAMING, false)
            .setValue(APPEARANCE, DisplayAppearance.values()[0]));
    }

    @Override
    protected void createBlockStateDefinition(StateDefinition.Builder<Block, BlockState> builder) {
        builder.add(STREAMING, APPEARANCE);
    }

    @Override
    public BlockEntity newBlockEntity(BlockPos pos, BlockState state) {
        return new DisplayBlockEntity(pos, state);
    }

    // ---- placement and state changes ----

    @Override
    protected void onPlace(BlockState state, Level level, BlockPos pos, BlockState oldState, boolean movedByPiston) {
        super.onPlace(state, level, pos, oldState, movedByPiston);
        if (!(level instanceof ServerLevel serverLevel)) return;

        if (!(oldState.getBlock() instanceof DisplayBlock)) {
            // A new display block: join a neighbouring group now if the block entity exists,
            // otherwise on its first tick.
            if (level.getBlockEntity(pos) instanceof DisplayBlockEntity be) {
                joinAdjacentGroup(serverLevel, pos, be);
            } else {
                pendingJoins.computeIfAbsent(serverLevel, l -> new HashSet<>()).add(pos.immutable());
            }
            serverLevel.scheduleTick(pos, this, 1);
            return;
        }

        boolean wasStreaming = oldState.getValue(STREAMING);
        boolean streaming = state.getValue(STREAMING);
        if (wasStreaming == streaming) return;
        if (!streaming || !(level.getBlockEntity(pos) instanceof DisplayBlockEntity be)) return;
        // A member that got a stream bound becomes the one that draws: the latest binding in a
        // group wins.
        if (!be.isMaster() && be.getBoundTrackId() != null) {
            promoteToMaster(serverLevel, pos, be);
        }
        serverLevel.scheduleTick(pos, this, 1);
    }

    @Override
    protected void affectNeighborsAfterRemoval(BlockState state, ServerLevel level, BlockPos pos, boolean movedByPiston) {
        super.affectNeighborsAfterRemoval(state, level, pos, movedByPiston);
        // Only a real removal changes the groups; a change to another state of this block keeps
        // its block entity and its place in the group.
        if (level.getBlockState(pos).getBlock() instanceof DisplayBlock) return;
        Set<BlockPos> pending = pendingJoins.get(level);
        if (pending != null) pending.remove(pos);
        regroupAround(level, pos);
    }

    // ---- streaming tick ----

    @Override
    protected void tick(BlockState state, ServerLevel level, BlockPos pos, RandomSource random) {
        Set<BlockPos> pending = pendingJoins.get(level);
        if (pending != null && pending.remove(pos)
                && level.getBlockEntity(pos) instanceof DisplayBlockEntity joining) {
            joinAdjacentGroup(level, pos, joining);
        }
        if (!state.getValue(STREAMING)) return;
        if (!(level.getBlockEntity(pos) instanceof DisplayBlockEntity be)) return;

        if (be.getBoundTrackId() == null) {
            // Streaming with nothing bound shows nothing (a state saved by an older version, or
            // a binding cleared without the state); the block goes dark and stops ticking.
            level.setBlockAndUpdate(pos, state.setValue(STREAMING, false));
            return;
        }
        // A streaming member whose master shows nothing takes over, e.g. after a load that
        // restored a binding made before its group formed. While the master streams it stays a
        // member, so two bound blocks never swap the master back and forth.
        if (!be.isMaster() && !isStreamingMaster(level, be.getMasterPos())) {
            promoteToMaster(level, pos, be);
        }
        level.scheduleTick(pos, this, STREAMING_CHECK_TICKS);
    }

    // ---- groups ----

    /** Joins the group of the first adjacent display whose master exists and auto-connects. */
    private static void joinAdjacentGroup(ServerLevel level, BlockPos pos, DisplayBlockEntity self) {
        for (Direction direction : Direction.values()) {
            BlockPos neighbourPos = pos.relative(direction);
            if (!(level.getBlockEntity(neighbourPos) instanceof DisplayBlockEntity neighbour)) continue;
            BlockPos masterPos = neighbour.getMasterPos();
            if (!(level.getBlockEntity(masterPos) instanceof DisplayBlockEntity master) || !master.isMaster()) continue;
            if (!master.isAutoConnect()) continue;
            self.setMasterPos(masterPos.immutable());
            level.sendBlockUpdated(pos, level.getBlockState(pos), level.getBlockState(pos), UPDATE_CLIENTS);
            return;
        }
    }

    /** Makes {@code self} the master of every block connected to it in its current group. */
    private static void promoteToMaster(ServerLevel level, BlockPos pos, DisplayBlockEntity self) {
        BlockPos newMaster = pos.immutable();
        for (DisplayBlockEntity member : collectGroup(level, pos, self.getMasterPos())) {
            setMaster(level, member, newMaster);
        }
    }

    /**
     * After a removal at {@code removedPos}: every neighbouring piece of a group that no longer
     * contains its master gets a new one. A removed member can split a group, so each neighbour is
     * checked, not only the removed block's own group.
     */
    private static void regroupAround(ServerLevel level, BlockPos removedPos) {
        Set<BlockPos> settled = new HashSet<>();
        for (Direction direction : Direction.values()) {
            BlockPos start = removedPos.relative(direction);
            if (settled.contains(start)) continue;
            if (!(level.getBlockEntity(start) instanceof DisplayBlockEntity first)) continue;
            BlockPos groupMaster = first.getMasterPos();
            List<DisplayBlockEntity> piece = collectGroup(level, start, groupMaster);
            boolean hasMaster = false;
            DisplayBlockEntity heir = first;
            for (DisplayBlockEntity member : piece) {
                settled.add(member.getBlockPos());
                if (member.getBlockPos().equals(groupMaster)) hasMaster = true;
                if (heir.getBoundTrackId() == null && member.getBoundTrackId() != null) heir = member;
            }
            if (hasMaster) continue;
            BlockPos newMaster = heir.getBlockPos().immutable();
            for (DisplayBlockEntity member : piece) {
                setMaster(level, member, newMaster);
            }
        }
    }

    private static boolean isStreamingMaster(ServerLevel level, BlockPos masterPos) {
        BlockState masterState = level.getBlockState(masterPos);
        return masterState.getBlock() instanceof DisplayBlock
            && masterState.getValue(STREAMING)
            && level.getBlockEntity(masterPos) instanceof DisplayBlockEntity master
            && master.isMaster();
    }

    /**
     * The display blocks connected to {@code start} (through faces) that belong to the group of
     * {@code masterPos}, start included, at most {@link #MAX_GROUP_BLOCKS}.
     */
    private static List<DisplayBlockEntity> collectGroup(ServerLevel level, BlockPos start, BlockPos masterPos) {
        List<DisplayBlockEntity> group = new ArrayList<>();
        Set<BlockPos> seen = new HashSet<>();
        ArrayDeque<BlockPos> queue = new ArrayDeque<>();
        seen.add(start.immutable());
        queue.add(start.immutable());
        while (!queue.isEmpty() && group.size() < MAX_GROUP_BLOCKS) {
            BlockPos at = queue.poll();
            if (!(level.getBlockEntity(at) instanceof DisplayBlockEntity be)) continue;
            if (!be.getMasterPos().equals(masterPos)) continue;
            group.add(be);
            for (Direction direction : Direction.values()) {
                BlockPos next = at.relative(direction);
                if (seen.add(next)) queue.add(next);
            }
        }
        return group;
    }

    private static void setMaster(ServerLevel level, DisplayBlockEntity member, BlockPos masterPos) {
        if (member.getMasterPos().equals(masterPos)) return;
        member.setMasterPos(masterPos);
        BlockPos pos = member.getBlockPos();
        BlockState state = level.getBlockState(pos);
        // Clients decide who draws from the block entity data, so they need the new master.
        level.sendBlockUpdated(pos, state, state, UPDATE_CLIENTS);
    }
}
