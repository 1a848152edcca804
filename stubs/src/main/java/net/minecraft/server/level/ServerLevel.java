// Stand-in for the host: the server's level. Adds to Level a queue of scheduled block ticks run
// by the server tick, and sends block changes and block entity update packets to its players.
package net.minecraft.server.level;

import java.util.ArrayList;
import java.util.List;
import java.util.PriorityQueue;

import net.minecraft.core.BlockPos;
import net.minecraft.network.protocol.Packet;
import net.minecraft.server.MinecraftServer;
import net.minecraft.util.RandomSource;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.entity.BlockEntity;
import net.minecraft.world.level.block.state.BlockState;

public class ServerLevel extends Level {
    private final MinecraftServer server;
    private final RandomSource random = RandomSource.create();
    private final PriorityQueue<ScheduledTick> scheduledTicks = new PriorityQueue<>();
    private long nextTickOrder;

    public ServerLevel(MinecraftServer server) {
        super(false);
        this.server = server;
    }

    public MinecraftServer getServer() {
        return this.server;
    }

    public RandomSource getRandom() {
        return this.random;
    }

    /** The players in this level. */
    @Override
    public List<ServerPlayer> players() {
        List<ServerPlayer> inLevel = new ArrayList<>();
        for (ServerPlayer player : this.server.getPlayerList().getPlayers()) {
            if (player.level() == this) inLevel.add(player);
        }
        return inLevel;
    }

    /** Queues block's tick at pos after delay ticks (at least one); a tick already queued for the
     *  same block and position is kept and the new one dropped, as in the game. */
    @Override
    public synchronized void scheduleTick(BlockPos pos, Block block, int delay) {
        if (hasScheduledTick(pos, block)) return;
        this.scheduledTicks.add(new ScheduledTick(pos.immutable(), block, this.gameTime + Math.max(1, delay), this.nextTickOrder++));
    }

    public synchronized boolean hasScheduledTick(BlockPos pos, Block block) {
        for (ScheduledTick tick : this.scheduledTicks) {
            if (tick.block() == block && tick.pos().equals(pos)) return true;
        }
        return false;
    }

    /** One level tick: the clock advances and the scheduled ticks that fall due run, each only if
     *  its block is still at its position. */
    public void tick() {
        this.gameTime++;
        List<ScheduledTick> due = new ArrayList<>();
        synchronized (this) {
            while (!this.scheduledTicks.isEmpty() && this.scheduledTicks.peek().dueTime() <= this.gameTime) {
                due.add(this.scheduledTicks.poll());
            }
        }
        for (ScheduledTick tick : due) {
            BlockState state = getBlockState(tick.pos());
            if (state.is(tick.block())) {
                state.tick(this, tick.pos(), this.random);
            }
        }
    }

    @Override
    protected void blockRemoved(BlockPos pos, BlockState oldState) {
        oldState.affectNeighborsAfterRemoval(this, pos, false);
    }

    /** Sends the new state to the level's players, then the block entity's update packet if the
     *  position has a block entity that makes one. */
    @Override
    public void sendBlockUpdated(BlockPos pos, BlockState oldState, BlockState newState, int flags) {
        List<ServerPlayer> watchers = players();
        for (ServerPlayer player : watchers) {
            if (player.connection != null) player.connection.sendBlockState(pos, newState);
        }
        BlockEntity blockEntity = getBlockEntity(pos);
        if (blockEntity == null) return;
        Packet<?> packet = blockEntity.getUpdatePacket();
        if (packet == null) return;
        for (ServerPlayer player : watchers) {
            if (player.connection != null) player.connection.send(packet);
        }
    }

    @Override
    public String toString() {
        return "ServerLevel[overworld]";
    }

    private record ScheduledTick(BlockPos pos, Block block, long dueTime, long order) implements Comparable<ScheduledTick> {
        @Override
        public int compareTo(ScheduledTick other) {
            int byTime = Long.compare(this.dueTime, other.dueTime);
            return byTime != 0 ? byTime : Long.compare(this.order, other.order);
        }
    }
}
