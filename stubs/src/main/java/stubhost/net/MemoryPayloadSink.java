// Stand-in host: a PayloadSink that keeps everything sent to a player in memory, so tests can
// check what a server-side action sent without any connection.
package stubhost.net;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import net.minecraft.core.BlockPos;
import net.minecraft.network.chat.Component;
import net.minecraft.network.protocol.Packet;
import net.minecraft.network.protocol.common.custom.CustomPacketPayload;
import net.minecraft.world.level.block.state.BlockState;

public class MemoryPayloadSink implements PayloadSink {
    private final List<CustomPacketPayload> payloads = new ArrayList<>();
    private final List<Packet<?>> packets = new ArrayList<>();
    private final List<Component> messages = new ArrayList<>();
    private final List<Map.Entry<BlockPos, BlockState>> blockStates = new ArrayList<>();
    private Component disconnectReason;

    @Override
    public synchronized void sendPayload(CustomPacketPayload payload) {
        this.payloads.add(payload);
    }

    @Override
    public synchronized void sendPacket(Packet<?> packet) {
        this.packets.add(packet);
    }

    @Override
    public synchronized void sendSystemMessage(Component message) {
        this.messages.add(message);
    }

    @Override
    public synchronized void sendBlockState(BlockPos pos, BlockState state) {
        this.blockStates.add(Map.entry(pos, state));
    }

    @Override
    public synchronized void disconnect(Component reason) {
        this.disconnectReason = reason;
    }

    /** Every payload sent, in order. */
    public synchronized List<CustomPacketPayload> payloads() {
        return List.copyOf(this.payloads);
    }

    /** The payloads of one record type, in order. */
    public synchronized <T extends CustomPacketPayload> List<T> payloads(Class<T> type) {
        List<T> matching = new ArrayList<>();
        for (CustomPacketPayload payload : this.payloads) {
            if (type.isInstance(payload)) matching.add(type.cast(payload));
        }
        return matching;
    }

    public synchronized List<Packet<?>> packets() {
        return List.copyOf(this.packets);
    }

    public synchronized <T extends Packet<?>> List<T> packets(Class<T> type) {
        List<T> matching = new ArrayList<>();
        for (Packet<?> packet : this.packets) {
            if (type.isInstance(packet)) matching.add(type.cast(packet));
        }
        return matching;
    }

    public synchronized List<Component> messages() {
        return List.copyOf(this.messages);
    }

    /** The system messages as plain strings (formatting codes kept). */
    public synchronized List<String> messageStrings() {
        List<String> strings = new ArrayList<>();
        for (Component message : this.messages) strings.add(message.getString());
        return strings;
    }

    public synchronized List<Map.Entry<BlockPos, BlockState>> blockStates() {
        return List.copyOf(this.blockStates);
    }

    /** The reason given when the server disconnected the player, or null. */
    public synchronized Component disconnectReason() {
        return this.disconnectReason;
    }

    public synchronized void clear() {
        this.payloads.clear();
        this.packets.clear();
        this.messages.clear();
        this.blockStates.clear();
        this.disconnectReason = null;
    }
}
