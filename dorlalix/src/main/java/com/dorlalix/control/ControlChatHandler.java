/*
 * Shows an incoming chat item to every online player on the server thread, then passes it to
 * SoulCraftWebChatBridge.
 */
package com.dorlalix.control;

import java.util.UUID;

import net.minecraft.network.chat.Component;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerPlayer;

public final class ControlChatHandler {

    private ControlChatHandler() {
    }

    public static void handle(MinecraftServer server, ChatItem item, UUID ownerUuid) {
        // A null or blank text drops the item entirely, including the bridge delivery. A blank or
        // missing sender shows as viewer.
        if (server == null || item == null || item.text() == null || item.text().isBlank()) return;
        final String sender = item.sender() != null && !item.sender().isBlank()
                ? item.sender()
                : "viewer";
        final String text = item.text();

        // The messages are queued to the server thread, so the bridge call below can run before
        // any player sees them.
        server.execute(() -> {
            Component plain = Component.literal("[live] " + sender + ": " + text);
            ServerPlayer owner = ownerUuid != null ? server.getPlayerList().getPlayer(ownerUuid) : null;
            for (ServerPlayer p : server.getPlayerList().getPlayers()) {
                // Only the owner sees the item id, and only when the id is positive. If the owner
                // is offline or unknown, every player gets the plain form.
                if (p == owner && item.id() > 0) {
                    p.sendSystemMessage(
                            Component.literal("[live #" + item.id() + "] " + sender + ": " + text));
                } else {
                    p.sendSystemMessage(plain);
                }
            }
        });

        SoulCraftWebChatBridge.deliver(server, sender, item.sourceId(), text);
    }
}
