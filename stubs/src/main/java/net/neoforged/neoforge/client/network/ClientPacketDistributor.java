// Stand-in for NeoForge's client packet distributor: sends a payload to the server over the client's
// connection.
package net.neoforged.neoforge.client.network;

import net.minecraft.client.Minecraft;
import net.minecraft.client.multiplayer.ClientPacketListener;
import net.minecraft.network.protocol.common.custom.CustomPacketPayload;

public final class ClientPacketDistributor {
    private ClientPacketDistributor() {}

    public static void sendToServer(CustomPacketPayload payload, CustomPacketPayload... others) {
        ClientPacketListener connection = Minecraft.getInstance().getConnection();
        if (connection == null) {
            throw new IllegalStateException("Cannot send payloads to the server while not in game: " + payload.type().id());
        }
        connection.send(payload);
        for (CustomPacketPayload other : others) {
            connection.send(other);
        }
    }
}
