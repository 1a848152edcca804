// Stand-in for the host: a player on the server, with its connection (where its system
// messages, payloads and block updates go), its permission level and its position.
package net.minecraft.server.level;

import com.mojang.authlib.GameProfile;

import net.minecraft.commands.CommandSource;
import net.minecraft.commands.CommandSourceStack;
import net.minecraft.network.chat.Component;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.network.ServerGamePacketListenerImpl;
import net.minecraft.world.entity.player.Player;

public class ServerPlayer extends Player implements CommandSource {
    /** Set by the connection's constructor; null for a player that was never connected. */
    public ServerGamePacketListenerImpl connection;
    private final MinecraftServer server;
    private int permissionLevel;

    public ServerPlayer(MinecraftServer server, ServerLevel level, GameProfile gameProfile) {
        super(level, gameProfile);
        this.server = server;
    }

    @Override
    public ServerLevel level() {
        return (ServerLevel) super.level();
    }

    public MinecraftServer getServer() {
        return this.server;
    }

    /** Operator level 0-4, as for the game's ops list (4 = owner). */
    public int getPermissionLevel() {
        return this.permissionLevel;
    }

    public void setPermissionLevel(int permissionLevel) {
        this.permissionLevel = Math.clamp(permissionLevel, 0, 4);
    }

    public boolean hasPermissions(int level) {
        return this.permissionLevel >= level;
    }

    /** The source the player's commands run with (its permission level, feedback to it). */
    public CommandSourceStack createCommandSourceStack() {
        return CommandSourceStack.forPlayer(this, this.permissionLevel, this.server);
    }

    /** Shows the message to the player: it is printed on the host console and sent on. */
    @Override
    public void sendSystemMessage(Component message) {
        System.out.println("[-> " + getGameProfile().name() + "] " + stubhost.ConsoleText.plain(message));
        if (this.connection != null) this.connection.sendSystemMessage(message);
    }

    /** Moves the player and tells every client in its level where it is now. */
    @Override
    public void teleportTo(double x, double y, double z) {
        setPos(x, y, z);
        this.server.getPlayerList().broadcastPosition(this);
    }
}
