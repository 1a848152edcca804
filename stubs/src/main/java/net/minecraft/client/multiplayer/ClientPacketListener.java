// Stand-in for the host (the client's play connection handler): handles the login (the mod's mixin
// hooks handleLogin) and block entity data, keeps the online player list, and sends the client's
// payloads, chat and commands through a pluggable outbound (the TCP connection, the integrated
// server, or a test).
package net.minecraft.client.multiplayer;

import java.util.Collection;
import java.util.List;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;

import com.mojang.authlib.GameProfile;
import net.minecraft.client.Minecraft;
import net.minecraft.network.Connection;
import net.minecraft.network.protocol.common.custom.CustomPacketPayload;
import net.minecraft.network.protocol.game.ClientGamePacketListener;
import net.minecraft.network.protocol.game.ClientboundBlockEntityDataPacket;
import net.minecraft.network.protocol.game.ClientboundLoginPacket;
import net.minecraft.world.level.block.entity.BlockEntity;
import net.minecraft.world.level.storage.TagValueInput;

public class ClientPacketListener implements ClientGamePacketListener {

    /** Where the client's outgoing traffic goes. */
    public interface Outbound {
        void payload(CustomPacketPayload payload);

        default void chat(String message) {
            System.out.println("[client] chat not sent (no outbound): " + message);
        }

        default void command(String command) {
            System.out.println("[client] command not sent (no outbound): /" + command);
        }
    }

    private final Minecraft minecraft;
    private final Connection connection;
    private final Map<UUID, PlayerInfo> players = new ConcurrentHashMap<>();
    private volatile Outbound outbound;
    private volatile boolean loggedIn;
    private volatile int playerId = -1;

    public ClientPacketListener(Minecraft minecraft, Connection connection) {
        this.minecraft = minecraft;
        this.connection = connection;
    }

    public Connection getConnection() {
        return connection;
    }

    public void setOutbound(Outbound outbound) {
        this.outbound = outbound;
    }

    // ---- incoming -------------------------------------------------------------------------------

    /** The server accepted the login: the client is now in the game. */
    @Override
    public void handleLogin(ClientboundLoginPacket packet) {
        loggedIn = true;
        playerId = packet.playerId();
        System.out.println("[client] logged in (entity id " + packet.playerId() + ")");
    }

    /** A block entity's update tag: loaded into the client's copy of the block entity, if there is one. */
    @Override
    public void handleBlockEntityData(ClientboundBlockEntityDataPacket packet) {
        ClientLevel level = minecraft.level;
        if (level == null) {
            return;
        }
        BlockEntity blockEntity = level.getBlockEntity(packet.getPos());
        if (blockEntity == null) {
            System.out.println("[client] block entity data for " + packet.getPos() + " but no block entity there");
            return;
        }
        blockEntity.loadCustomOnly(TagValueInput.create(packet.getTag()));
    }

    public boolean isLoggedIn() {
        return loggedIn;
    }

    /** The entity id the server gave the local player at login, or -1 before it. */
    public int playerId() {
        return playerId;
    }

    // ---- players --------------------------------------------------------------------------------

    public Collection<PlayerInfo> getOnlinePlayers() {
        return List.copyOf(players.values());
    }

    public PlayerInfo getPlayerInfo(UUID id) {
        return players.get(id);
    }

    public void addPlayer(GameProfile profile) {
        players.put(profile.id(), new PlayerInfo(profile));
    }

    public void removePlayer(UUID id) {
        players.remove(id);
    }

    // ---- outgoing -------------------------------------------------------------------------------

    public void send(CustomPacketPayload payload) {
        Outbound out = outbound;
        if (out == null) {
            System.out.println("[client] payload not sent (no outbound): " + payload.type().id());
            return;
        }
        out.payload(payload);
    }

    public void sendChat(String message) {
        Outbound out = outbound;
        if (out == null) {
            System.out.println("[client] chat not sent (no outbound): " + message);
            return;
        }
        out.chat(message);
    }

    public void sendCommand(String command) {
        Outbound out = outbound;
        if (out == null) {
            System.out.println("[client] command not sent (no outbound): /" + command);
            return;
        }
        out.command(command);
    }
}
