// Stand-in for Minecraft's CommandSourceStack: who runs a command (console or player), with what
// permission level, on which server, and where its feedback goes.
package net.minecraft.commands;

import com.mojang.brigadier.LiteralMessage;
import com.mojang.brigadier.exceptions.CommandSyntaxException;
import net.minecraft.ChatFormatting;
import net.minecraft.network.chat.Component;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerPlayer;

import java.util.function.Supplier;

public class CommandSourceStack {
    private final CommandSource source;
    private final int permissionLevel;
    private final String textName;
    private final Component displayName;
    private final MinecraftServer server;
    private final ServerPlayer player;

    public CommandSourceStack(CommandSource source, int permissionLevel, String textName, Component displayName,
                              MinecraftServer server, ServerPlayer player) {
        this.source = source;
        this.permissionLevel = permissionLevel;
        this.textName = textName;
        this.displayName = displayName;
        this.server = server;
        this.player = player;
    }

    /** Named after the player, or "Server" when there is none. */
    public CommandSourceStack(CommandSource source, MinecraftServer server, ServerPlayer player, int permissionLevel) {
        this(source, permissionLevel,
            player != null ? player.getName().getString() : "Server",
            player != null ? player.getName() : Component.literal("Server"),
            server, player);
    }

    /** The server console: permission level 4 (owner), named "Server", feedback to {@code output}. */
    public static CommandSourceStack forConsole(MinecraftServer server, CommandSource output) {
        return new CommandSourceStack(output, Commands.LEVEL_OWNERS, "Server", Component.literal("Server"), server, null);
    }

    /** A player: feedback goes to the player's system messages. */
    public static CommandSourceStack forPlayer(ServerPlayer player, int permissionLevel, MinecraftServer server) {
        Component name = player.getName();
        return new CommandSourceStack(player::sendSystemMessage, permissionLevel, name.getString(), name, server, player);
    }

    /** The player running the command, or null for the console. */
    public ServerPlayer getPlayer() {
        return player;
    }

    public ServerPlayer getPlayerOrException() throws CommandSyntaxException {
        if (player == null) {
            throw new CommandSyntaxException(new LiteralMessage("A player is required to run this command here"));
        }
        return player;
    }

    public MinecraftServer getServer() {
        return server;
    }

    public String getTextName() {
        return textName;
    }

    public Component getDisplayName() {
        return displayName;
    }

    public int getPermissionLevel() {
        return permissionLevel;
    }

    public boolean hasPermission(int level) {
        return permissionLevel >= level;
    }

    public void sendSuccess(Supplier<Component> message, boolean informAdmins) {
        if (source.acceptsSuccess()) {
            source.sendSystemMessage(message.get());
        }
    }

    /** Sends the message in red, as the game shows command failures. */
    public void sendFailure(Component message) {
        if (source.acceptsFailure()) {
            source.sendSystemMessage(Component.empty().append(message).withStyle(ChatFormatting.RED));
        }
    }

    public void sendSystemMessage(Component message) {
        source.sendSystemMessage(message);
    }
}
