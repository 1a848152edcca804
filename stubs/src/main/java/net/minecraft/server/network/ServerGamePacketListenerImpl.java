// Stand-in for the host: a server player's connection. Outbound traffic goes to a pluggable
// PayloadSink (in memory for tests, the stand-in's TCP connection when a client is attached);
// inbound payloads, chat and commands from the client are handed to the server thread here.
package net.minecraft.server.network;

import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.SocketAddress;
import java.util.Set;

import net.minecraft.core.BlockPos;
import net.minecraft.network.chat.Component;
import net.minecraft.network.protocol.Packet;
import net.minecraft.network.protocol.PacketFlow;
import net.minecraft.network.protocol.common.custom.CustomPacketPayload;
import net.minecraft.resources.Identifier;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.level.block.state.BlockState;
import net.neoforged.neoforge.common.NeoForge;
import net.neoforged.neoforge.event.ServerChatEvent;
import net.neoforged.neoforge.network.handling.IPayloadContext;
import net.neoforged.neoforge.network.registration.NetworkRegistry;
import stubhost.net.PayloadSink;

public class ServerGamePacketListenerImpl {
    public final ServerPlayer player;
    private final MinecraftServer server;
    private final PayloadSink sink;
    private final SocketAddress remoteAddress;
    /** The payload channels the client declared; null means it takes every payload (in-memory
     *  clients of tests, which run the whole mod). */
    private volatile Set<Identifier> channels;
    private volatile boolean connected = true;

    public ServerGamePacketListenerImpl(MinecraftServer server, ServerPlayer player, PayloadSink sink, SocketAddress remoteAddress) {
        this.server = server;
        this.player = player;
        this.sink = sink;
        this.remoteAddress = remoteAddress != null ? remoteAddress : new InetSocketAddress(InetAddress.getLoopbackAddress(), 0);
        player.connection = this;
    }

    public ServerPlayer getPlayer() {
        return this.player;
    }

    public PayloadSink sink() {
        return this.sink;
    }

    public boolean isConnected() {
        return this.connected;
    }

    public SocketAddress getRemoteAddress() {
        return this.remoteAddress;
    }

    /** Limits the payloads this client takes to the given channel ids (null: all of them). */
    public void setChannels(Set<Identifier> channels) {
        this.channels = channels == null ? null : Set.copyOf(channels);
    }

    /** Whether the client registered this payload's channel, so that sending it makes sense. */
    public boolean hasChannel(CustomPacketPayload.Type<?> type) {
        Set<Identifier> declared = this.channels;
        return this.connected && (declared == null || declared.contains(type.id()));
    }

    public void send(CustomPacketPayload payload) {
        if (this.connected) this.sink.sendPayload(payload);
    }

    public void send(Packet<?> packet) {
        if (this.connected) this.sink.sendPacket(packet);
    }

    public void sendSystemMessage(Component message) {
        if (this.connected) this.sink.sendSystemMessage(message);
    }

    public void sendBlockState(BlockPos pos, BlockState state) {
        if (this.connected) this.sink.sendBlockState(pos, state);
    }

    public void sendPlayerPosition(ServerPlayer who) {
        if (this.connected) {
            this.sink.sendPlayerPosition(who.getId(), who.getUUID(), who.getGameProfile().name(), who.getX(), who.getY(), who.getZ());
        }
    }

    public void sendPlayerRemoved(ServerPlayer who) {
        if (this.connected) this.sink.sendPlayerRemoved(who.getId(), who.getUUID());
    }

    /** A mod payload from the client: run its registered server handler on the server thread. */
    public void handleCustomPayload(CustomPacketPayload payload) {
        this.server.execute(() -> {
            if (!this.connected) return;
            if (NetworkRegistry.direction(payload.type()) != PacketFlow.SERVERBOUND) {
                MinecraftServer.LOGGER.warn("Dropping payload {} from {}: not registered to the server",
                    payload.type().id(), this.player.getGameProfile().name());
                return;
            }
            ServerPlayer sender = this.player;
            // The handler's context: the sending player (enqueueWork runs at once, already on the
            // server thread).
            IPayloadContext context = () -> sender;
            NetworkRegistry.handle(payload, context);
        });
    }

    /** A chat line from the client: a "/" line is a command, anything else is chat. */
    public void handleChat(String message) {
        if (message.startsWith("/")) {
            handleChatCommand(message.substring(1));
            return;
        }
        this.server.execute(() -> {
            Component line = Component.literal("<" + this.player.getGameProfile().name() + "> " + message);
            ServerChatEvent event = NeoForge.EVENT_BUS.post(new ServerChatEvent(this.player, message, line));
            if (!event.isCanceled()) {
                this.server.getPlayerList().broadcastSystemMessage(event.getMessage(), false);
            }
        });
    }

    public void handleChatCommand(String command) {
        this.server.execute(() -> {
            MinecraftServer.LOGGER.info("{} issued server command: /{}", this.player.getGameProfile().name(), command);
            this.server.getCommands().performPrefixedCommand(this.player.createCommandSourceStack(), command);
        });
    }

    /** The client moved its player. */
    public void handleMovePlayer(double x, double y, double z) {
        this.server.execute(() -> this.player.teleportTo(x, y, z));
    }

    /** The server ends the connection: the client is told and the player leaves the list. */
    public void disconnect(Component reason) {
        if (!this.connected) return;
        this.sink.disconnect(reason);
        onDisconnect(reason);
    }

    /** The connection is gone (either side): the player logs out on the server thread. */
    public void onDisconnect(Component reason) {
        if (!this.connected) return;
        this.connected = false;
        MinecraftServer.LOGGER.info("{} lost connection: {}", this.player.getGameProfile().name(), reason.getString());
        this.server.execute(() -> this.server.getPlayerList().remove(this.player));
    }
}
