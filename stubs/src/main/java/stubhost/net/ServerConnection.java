// Stand-in host: the server's end of one client's connection. It reads the client's HELLO (name,
// uuid, the payload channels it takes), joins the player on the server thread (login packet
// first, then the level's blocks and block entities, then the player list announces it), and from
// then on hands the client's frames to the player's ServerGamePacketListenerImpl: payloads decoded
// by their registered CODEC, chat, commands, moves and block right-clicks. As the player's
// PayloadSink it writes what the server sends the player as frames.
package stubhost.net;

import com.mojang.authlib.GameProfile;

import java.io.IOException;
import java.net.SocketAddress;
import java.util.HashSet;
import java.util.List;
import java.util.Set;
import java.util.UUID;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.TimeoutException;
import java.util.regex.Pattern;

import net.minecraft.core.BlockPos;
import net.minecraft.network.FriendlyByteBuf;
import net.minecraft.network.chat.Component;
import net.minecraft.network.protocol.Packet;
import net.minecraft.network.protocol.PacketFlow;
import net.minecraft.network.protocol.common.custom.CustomPacketPayload;
import net.minecraft.network.protocol.game.ClientboundBlockEntityDataPacket;
import net.minecraft.network.protocol.game.ClientboundLoginPacket;
import net.minecraft.resources.Identifier;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.server.network.ServerGamePacketListenerImpl;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.InteractionResult;
import net.minecraft.world.level.block.entity.BlockEntity;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.chunk.LevelChunk;
import net.minecraft.world.phys.BlockHitResult;
import net.minecraft.world.phys.Vec3;
import net.neoforged.neoforge.common.NeoForge;
import net.neoforged.neoforge.event.entity.player.PlayerInteractEvent;
import net.neoforged.neoforge.network.registration.NetworkRegistry;
import stubhost.HostPlayers;

public final class ServerConnection implements PayloadSink {
    /** The player limit the login packet reports. */
    public static final int MAX_PLAYERS = 20;
    /** Player names as the game allows them. */
    private static final Pattern NAME = Pattern.compile("[A-Za-z0-9_]{1,16}");

    private final MinecraftServer server;
    private final FrameLink link;
    private volatile ServerGamePacketListenerImpl listener;

    ServerConnection(MinecraftServer server, FrameLink link) {
        this.server = server;
        this.link = link;
    }

    /** The player's connection once joined, else null. */
    public ServerGamePacketListenerImpl listener() {
        return this.listener;
    }

    /** Reads the client's frames until the link ends; runs on the connection's reader thread. */
    void run() {
        Component reason = Component.literal("Disconnected");
        try {
            byte[] first = this.link.receive();
            if (first == null) return;
            Frame hello = Frame.parse(first);
            if (hello.type() != Frame.Type.HELLO) {
                refuse("Expected HELLO, got " + hello.type());
                return;
            }
            this.listener = login(hello);
            if (this.listener == null) return;
            byte[] bytes;
            while ((bytes = this.link.receive()) != null) {
                handle(Frame.parse(bytes));
                if (!this.listener.isConnected()) break;
            }
        } catch (IOException | RuntimeException e) {
            MinecraftServer.LOGGER.warn("Connection to {} failed: {}", describe(), e.toString());
            reason = Component.literal("Internal exception: " + e);
            if (this.listener != null && this.listener.isConnected()) this.listener.disconnect(reason);
        } finally {
            this.link.close();
            if (this.listener != null) this.listener.onDisconnect(reason);
        }
    }

    private String describe() {
        SocketAddress address = this.link.remoteAddress();
        ServerGamePacketListenerImpl joined = this.listener;
        String who = joined != null ? joined.getPlayer().getGameProfile().name() : "a client";
        return who + (address != null ? " (" + address + ")" : " (local)");
    }

    // ---- login ----------------------------------------------------------------------------------

    private ServerGamePacketListenerImpl login(Frame hello) throws IOException {
        FriendlyByteBuf body = hello.body();
        int wireVersion = body.readVarInt();
        String name = body.readUtf(64);
        UUID uuid = body.readUUID();
        List<Channel> channels = body.readList(buf -> new Channel(buf.readIdentifier(), buf.readUtf(64)));
        hello.expectEnd();
        if (wireVersion != Frame.WIRE_VERSION) {
            refuse("Outdated " + (wireVersion < Frame.WIRE_VERSION ? "client" : "server")
                + ": stand-in wire version " + wireVersion + ", this server speaks " + Frame.WIRE_VERSION);
            return null;
        }
        if (!NAME.matcher(name).matches()) {
            refuse("Invalid player name '" + name + "'");
            return null;
        }
        // A channel counts when the server registered it with the same network version, as
        // NeoForge only opens channels both sides agree on.
        Set<Identifier> accepted = new HashSet<>();
        for (Channel channel : channels) {
            NetworkRegistry.Entry<?> entry = NetworkRegistry.entry(channel.id());
            if (entry != null && entry.flow() == PacketFlow.CLIENTBOUND && entry.version().equals(channel.version())) {
                accepted.add(channel.id());
            }
        }
        GameProfile profile = new GameProfile(uuid, name);
        CompletableFuture<ServerGamePacketListenerImpl> joined = new CompletableFuture<>();
        this.server.execute(() -> {
            try {
                joined.complete(join(profile, accepted));
            } catch (RuntimeException e) {
                joined.completeExceptionally(e);
            }
        });
        try {
            return joined.get(30, TimeUnit.SECONDS);
        } catch (InterruptedException e) {
            Thread.currentThread().interrupt();
            return null;
        } catch (ExecutionException e) {
            throw new IOException("Login of " + name + " failed", e.getCause());
        } catch (TimeoutException e) {
            throw new IOException("The server thread did not take the login of " + name + " in time");
        }
    }

    /** Runs on the server thread: the player enters the world. */
    private ServerGamePacketListenerImpl join(GameProfile profile, Set<Identifier> channels) {
        if (this.server.getPlayerList().getPlayer(profile.id()) != null
                || this.server.getPlayerList().getPlayerByName(profile.name()) != null) {
            refuse("A player named " + profile.name() + " is already on this server");
            return null;
        }
        ServerPlayer player = new ServerPlayer(this.server, this.server.overworld(), profile);
        player.setPos(HostPlayers.SPAWN_X, HostPlayers.SPAWN_Y, HostPlayers.SPAWN_Z);
        // The single-player host owns the world (as with cheats allowed); everyone else starts
        // without operator rights, which the console grants with "op <name>".
        if (profile.equals(this.server.getSingleplayerProfile())) player.setPermissionLevel(4);
        ServerGamePacketListenerImpl connection = new ServerGamePacketListenerImpl(this.server, player, this, this.link.remoteAddress());
        connection.setChannels(channels);
        MinecraftServer.LOGGER.info("{} logged in from {} with {} payload channels", profile.name(),
            this.link.remoteAddress() != null ? this.link.remoteAddress() : "this JVM", channels.size());
        sendPacket(new ClientboundLoginPacket(player.getId(), false, MAX_PLAYERS));
        sendLevel(player.level());
        this.server.getPlayerList().placeNewPlayer(player);
        return connection;
    }

    /** What the client needs of the level: its blocks, then its block entities' data. */
    private void sendLevel(ServerLevel level) {
        for (LevelChunk chunk : level.loadedChunks()) {
            chunk.getBlockStates().forEach((pos, state) -> {
                if (!state.isAir()) sendBlockState(pos, state);
            });
        }
        for (LevelChunk chunk : level.loadedChunks()) {
            for (BlockEntity blockEntity : chunk.getBlockEntities().values()) {
                sendPacket(ClientboundBlockEntityDataPacket.create(blockEntity));
            }
        }
    }

    /** Ends a connection that never joined, telling the client why. */
    private void refuse(String reason) {
        MinecraftServer.LOGGER.info("Refused {}: {}", describe(), reason);
        disconnect(Component.literal(reason));
    }

    // ---- from the client --------------------------------------------------------------------------

    private void handle(Frame frame) {
        FriendlyByteBuf body = frame.body();
        ServerGamePacketListenerImpl connection = this.listener;
        switch (frame.type()) {
            case PAYLOAD -> {
                Identifier id = body.readIdentifier();
                byte[] payloadBody = body.readByteArray(Frame.MAX_FRAME);
                frame.expectEnd();
                NetworkRegistry.Entry<?> entry = NetworkRegistry.entry(id);
                if (entry == null || entry.flow() != PacketFlow.SERVERBOUND) {
                    MinecraftServer.LOGGER.warn("Dropping payload {} from {}: the server takes no such payload", id, describe());
                    return;
                }
                // A payload its codec cannot read ends the connection, as in the game.
                CustomPacketPayload payload = NetworkRegistry.decode(id, payloadBody);
                connection.handleCustomPayload(payload);
            }
            case CHAT -> {
                String message = body.readUtf(256);
                frame.expectEnd();
                connection.handleChat(message);
            }
            case COMMAND -> {
                String command = body.readUtf(32767);
                frame.expectEnd();
                connection.handleChatCommand(command);
            }
            case MOVE -> {
                double x = body.readDouble();
                double y = body.readDouble();
                double z = body.readDouble();
                frame.expectEnd();
                connection.handleMovePlayer(x, y, z);
            }
            case USE_BLOCK -> {
                BlockPos pos = body.readBlockPos();
                Vec3 location = new Vec3(body.readDouble(), body.readDouble(), body.readDouble());
                frame.expectEnd();
                this.server.execute(() -> useBlock(connection.getPlayer(), pos, location));
            }
            default -> throw new IllegalStateException("A client does not send " + frame.type());
        }
    }

    /** A right-click on a block, server side: NeoForge's event first, then the block's own use. */
    private void useBlock(ServerPlayer player, BlockPos pos, Vec3 location) {
        ServerLevel level = player.level();
        BlockHitResult hit = new BlockHitResult(location, pos);
        PlayerInteractEvent.RightClickBlock event = NeoForge.EVENT_BUS.post(
            new PlayerInteractEvent.RightClickBlock(player, InteractionHand.MAIN_HAND, pos, hit));
        BlockState state = level.getBlockState(pos);
        InteractionResult result = event.isCanceled() ? event.getCancellationResult() : state.useWithoutItem(level, player, hit);
        MinecraftServer.LOGGER.info("{} right-clicked {} at {}, {}, {}: {}", player.getGameProfile().name(), state,
            pos.getX(), pos.getY(), pos.getZ(), result);
    }

    // ---- to the client (PayloadSink; called on the server thread) ---------------------------------

    @Override
    public void sendPayload(CustomPacketPayload payload) {
        byte[] frame;
        try {
            byte[] body = NetworkRegistry.encode(payload);
            frame = Frame.build(Frame.Type.PAYLOAD, buf -> {
                buf.writeIdentifier(payload.type().id());
                buf.writeByteArray(body);
            });
        } catch (RuntimeException e) {
            MinecraftServer.LOGGER.error("Could not encode payload {} for {}", payload.type().id(), describe(), e);
            return;
        }
        this.link.send(frame);
    }

    @Override
    public void sendPacket(Packet<?> packet) {
        if (packet instanceof ClientboundBlockEntityDataPacket blockEntityData) {
            this.link.send(Frame.build(Frame.Type.BLOCK_ENTITY_DATA,
                buf -> ClientboundBlockEntityDataPacket.STREAM_CODEC.encode(buf, blockEntityData)));
        } else if (packet instanceof ClientboundLoginPacket login) {
            this.link.send(Frame.build(Frame.Type.LOGIN, buf -> {
                buf.writeVarInt(Frame.WIRE_VERSION);
                ClientboundLoginPacket.STREAM_CODEC.encode(buf, login);
            }));
        } else {
            MinecraftServer.LOGGER.warn("The stand-in connection does not carry {}", packet.getClass().getSimpleName());
        }
    }

    @Override
    public void sendSystemMessage(Component message) {
        this.link.send(Frame.build(Frame.Type.SYSTEM_MESSAGE, buf -> ComponentWire.write(buf, message)));
    }

    @Override
    public void sendBlockState(BlockPos pos, BlockState state) {
        this.link.send(Frame.build(Frame.Type.BLOCK_STATE, buf -> {
            buf.writeBlockPos(pos);
            // The block id with its properties, as the setblock command reads it.
            buf.writeUtf(state.toString(), 1024);
        }));
    }

    @Override
    public void sendPlayerPosition(int entityId, UUID uuid, String name, double x, double y, double z) {
        this.link.send(Frame.build(Frame.Type.PLAYER_POSITION, buf -> {
            buf.writeVarInt(entityId);
            buf.writeUUID(uuid);
            buf.writeUtf(name, 64);
            buf.writeDouble(x);
            buf.writeDouble(y);
            buf.writeDouble(z);
        }));
    }

    @Override
    public void sendPlayerRemoved(int entityId, UUID uuid) {
        this.link.send(Frame.build(Frame.Type.PLAYER_REMOVED, buf -> {
            buf.writeVarInt(entityId);
            buf.writeUUID(uuid);
        }));
    }

    @Override
    public void disconnect(Component reason) {
        this.link.send(Frame.build(Frame.Type.DISCONNECT, buf -> ComponentWire.write(buf, reason)));
        this.link.close();
    }

    private record Channel(Identifier id, String version) {
    }
}
