// Stand-in for Minecraft's ClientGamePacketListener: the client's handler of play packets (the
// client stand-in's ClientPacketListener implements it).
package net.minecraft.network.protocol.game;

import net.minecraft.network.PacketListener;

public interface ClientGamePacketListener extends PacketListener {
    void handleLogin(ClientboundLoginPacket packet);

    void handleBlockEntityData(ClientboundBlockEntityDataPacket packet);
}
