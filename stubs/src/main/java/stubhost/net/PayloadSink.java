// Stand-in host: where a server player's outbound traffic goes. The in-memory sink
// (MemoryPayloadSink) keeps it for tests; the TCP connection of the stand-in host plugs in here
// to write it to a client. Everything but payloads has a default that drops it.
package stubhost.net;

import net.minecraft.core.BlockPos;
import net.minecraft.network.chat.Component;
import net.minecraft.network.protocol.Packet;
import net.minecraft.network.protocol.common.custom.CustomPacketPayload;
import net.minecraft.world.level.block.state.BlockState;

public interface PayloadSink {
    /** A mod payload for the client (what PacketDistributor.sendToPlayer sends). */
    void sendPayload(CustomPacketPayload payload);

    /** A game packet, e.g. a block entity's update packet from ServerLevel.sendBlockUpdated. */
    default void sendPacket(Packet<?> packet) {
    }

    /** A system (chat) message shown to the player. */
    default void sendSystemMessage(Component message) {
    }

    /** A block state change in the player's level (the block update the client applies). */
    default void sendBlockState(BlockPos pos, BlockState state) {
    }

    /** A player's position in the level (the player itself or another one). */
    default void sendPlayerPosition(int entityId, java.util.UUID uuid, String name, double x, double y, double z) {
    }

    /** Another player left the level (logout); the client forgets it. */
    default void sendPlayerRemoved(int entityId, java.util.UUID uuid) {
    }

    /** The server ends the connection. */
    default void disconnect(Component reason) {
    }
}
