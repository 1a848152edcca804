// Stand-in for the host: the players on the server. Joining and leaving post NeoForge's
// PlayerLoggedInEvent/PlayerLoggedOutEvent and tell the other players' clients.
package net.minecraft.server.players;

import java.util.List;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArrayList;

import net.minecraft.ChatFormatting;
import net.minecraft.network.chat.Component;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerPlayer;
import net.neoforged.neoforge.common.NeoForge;
import net.neoforged.neoforge.event.entity.player.PlayerEvent;

public class PlayerList {
    private final MinecraftServer server;
    private final List<ServerPlayer> players = new CopyOnWriteArrayList<>();
    private final Map<UUID, ServerPlayer> playersByUUID = new ConcurrentHashMap<>();

    public PlayerList(MinecraftServer server) {
        this.server = server;
    }

    public MinecraftServer getServer() {
        return this.server;
    }

    /** The players at this moment, in join order (a snapshot; joins and leaves do not change it). */
    public List<ServerPlayer> getPlayers() {
        return List.copyOf(this.players);
    }

    public int getPlayerCount() {
        return this.players.size();
    }

    public ServerPlayer getPlayer(UUID uuid) {
        return this.playersByUUID.get(uuid);
    }

    public ServerPlayer getPlayerByName(String name) {
        for (ServerPlayer player : this.players) {
            if (player.getGameProfile().name().equalsIgnoreCase(name)) return player;
        }
        return null;
    }

    /** Adds a connected player: the others learn of it, it learns of them, the join is announced
     *  and PlayerLoggedInEvent is posted. */
    public void placeNewPlayer(ServerPlayer player) {
        if (this.playersByUUID.putIfAbsent(player.getUUID(), player) != null) {
            throw new IllegalStateException("Player " + player.getGameProfile().name() + " is already on the server");
        }
        this.players.add(player);
        MinecraftServer.LOGGER.info("{} joined the game at ({}, {}, {})",
            player.getGameProfile().name(), player.getX(), player.getY(), player.getZ());
        for (ServerPlayer other : this.players) {
            if (other.connection != null) other.connection.sendPlayerPosition(player);
            if (other != player && player.connection != null) player.connection.sendPlayerPosition(other);
        }
        broadcastSystemMessage(Component.literal(player.getGameProfile().name() + " joined the game").withStyle(ChatFormatting.YELLOW), false);
        NeoForge.EVENT_BUS.post(new PlayerEvent.PlayerLoggedInEvent(player));
    }

    /** Removes a player: PlayerLoggedOutEvent is posted first (the player is still listed, as in
     *  the game), then the others are told it left. */
    public void remove(ServerPlayer player) {
        if (!this.playersByUUID.remove(player.getUUID(), player)) return;
        NeoForge.EVENT_BUS.post(new PlayerEvent.PlayerLoggedOutEvent(player));
        this.players.remove(player);
        for (ServerPlayer other : this.players) {
            if (other.connection != null) other.connection.sendPlayerRemoved(player);
        }
        broadcastSystemMessage(Component.literal(player.getGameProfile().name() + " left the game").withStyle(ChatFormatting.YELLOW), false);
    }

    /** Disconnects everyone (server shutdown). */
    public void removeAll() {
        for (ServerPlayer player : getPlayers()) {
            if (player.connection != null && player.connection.isConnected()) {
                player.connection.disconnect(Component.literal("Server closed"));
            }
            remove(player);
        }
    }

    /** Sends the message to every player and prints it on the server console. */
    public void broadcastSystemMessage(Component message, boolean overlay) {
        this.server.sendSystemMessage(message);
        for (ServerPlayer player : this.players) {
            if (player.connection != null) player.connection.sendSystemMessage(message);
        }
    }

    /** Tells every player's client (the mover's included) where the player is now. */
    public void broadcastPosition(ServerPlayer moved) {
        for (ServerPlayer player : this.players) {
            if (player.connection != null && player.level() == moved.level()) player.connection.sendPlayerPosition(moved);
        }
    }
}
