// Stand-in for Minecraft's ClientboundLoginPacket: the server's "you have joined" packet. It
// carries only what the stand-in's client uses: the player's entity id and the server's limits.
package net.minecraft.network.protocol.game;

import net.minecraft.network.FriendlyByteBuf;
import net.minecraft.network.codec.StreamCodec;
import net.minecraft.network.protocol.Packet;

public record ClientboundLoginPacket(int playerId, boolean hardcore, int maxPlayers) implements Packet<ClientGamePacketListener> {
    public static final StreamCodec<FriendlyByteBuf, ClientboundLoginPacket> STREAM_CODEC = StreamCodec.of(
        (buf, packet) -> {
            buf.writeInt(packet.playerId);
            buf.writeBoolean(packet.hardcore);
            buf.writeVarInt(packet.maxPlayers);
        },
        buf -> new ClientboundLoginPacket(buf.readInt(), buf.readBoolean(), buf.readVarInt()));

    @Override
    public void handle(ClientGamePacketListener listener) {
        listener.handleLogin(this);
    }
}
