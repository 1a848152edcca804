// Stand-in host: the client's end of its connection to a server (a dedicated server over TCP, or
// the integrated server of single-player in memory). It says HELLO with the player's name and the
// payload channels the client takes; the server's login makes the client enter the world and runs
// ClientPacketListener.handleLogin (where the mod's mixin sends its handshake). From then on the
// server's frames are applied on the client thread: payloads decoded by their registered CODEC and
// run by their client handler, system messages, block states, block entity data and player
// positions. As the listener's Outbound it sends the mod's payloads, chat and commands.
package stubhost.client;

import com.mojang.authlib.GameProfile;

import java.io.IOException;
import java.util.Comparator;
import java.util.List;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.ConcurrentHashMap;

import com.mojang.brigadier.exceptions.CommandSyntaxException;
import net.minecraft.client.Minecraft;
import net.minecraft.client.multiplayer.ClientLevel;
import net.minecraft.client.multiplayer.ClientPacketListener;
import net.minecraft.client.player.LocalPlayer;
import net.minecraft.client.player.RemotePlayer;
import net.minecraft.core.BlockPos;
import net.minecraft.network.Connection;
import net.minecraft.network.FriendlyByteBuf;
import net.minecraft.network.chat.Component;
import net.minecraft.network.protocol.PacketFlow;
import net.minecraft.network.protocol.common.custom.CustomPacketPayload;
import net.minecraft.network.protocol.game.ClientboundBlockEntityDataPacket;
import net.minecraft.network.protocol.game.ClientboundLoginPacket;
import net.minecraft.resources.Identifier;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.phys.Vec3;
import net.neoforged.neoforge.network.registration.NetworkRegistry;
import stubhost.HostCommands;
import stubhost.net.ComponentWire;
import stubhost.net.Frame;
import stubhost.net.FrameLink;

public final class ClientConnection implements ClientPacketListener.Outbound {
    private final Minecraft minecraft;
    private final FrameLink link;
    private final GameProfile profile;
    /** The other players by their server entity id (entity ids are per JVM). */
    private final Map<Integer, RemotePlayer> remotePlayers = new ConcurrentHashMap<>();
    private final CompletableFuture<Boolean> joined = new CompletableFuture<>();
    private final CompletableFuture<Component> ended = new CompletableFuture<>();
    private volatile ClientPacketListener listener;
    private volatile Component disconnectReason;
    private volatile boolean logPayloads = true;

    private ClientConnection(Minecraft minecraft, FrameLink link, GameProfile profile) {
        this.minecraft = minecraft;
        this.link = link;
        this.profile = profile;
    }

    /** Says HELLO over the link and starts reading the server's frames. */
    public static ClientConnection open(Minecraft minecraft, FrameLink link, GameProfile profile) {
        ClientConnection connection = new ClientConnection(minecraft, link, profile);
        connection.sendHello();
        Thread reader = new Thread(connection::readLoop, "Client connection reader");
        reader.setDaemon(true);
        reader.start();
        return connection;
    }

    /** Completes with true once the client is in the world, false if the connection ended first. */
    public CompletableFuture<Boolean> joined() {
        return this.joined;
    }

    /** Completes with the reason once the connection has ended and the client left the world. */
    public CompletableFuture<Component> ended() {
        return this.ended;
    }

    public ClientPacketListener listener() {
        return this.listener;
    }

    /** Whether each mod payload sent and received is printed (the console's ":netlog"). */
    public void setLogPayloads(boolean logPayloads) {
        this.logPayloads = logPayloads;
    }

    /** Leaves the server: the link ends, and the client leaves the world as the reader sees the end. */
    public void disconnect() {
        this.link.close();
    }

    private void sendHello() {
        // The client takes every payload the mod registered to travel to the client, with the
        // registrar's network version, so the server can tell which it may send.
        List<Identifier> channels = NetworkRegistry.ids().stream()
            .filter(id -> NetworkRegistry.entry(id).flow() == PacketFlow.CLIENTBOUND)
            .sorted(Comparator.comparing(Identifier::toString))
            .toList();
        this.link.send(Frame.build(Frame.Type.HELLO, buf -> {
            buf.writeVarInt(Frame.WIRE_VERSION);
            buf.writeUtf(this.profile.name(), 64);
            buf.writeUUID(this.profile.id());
            buf.writeCollection(channels, (b, id) -> {
                b.writeIdentifier(id);
                b.writeUtf(NetworkRegistry.entry(id).version(), 64);
            });
        }));
    }

    // ---- from the server ------------------------------------------------------------------------

    private void readLoop() {
        try {
            byte[] bytes;
            while ((bytes = this.link.receive()) != null) {
                Frame frame = Frame.parse(bytes);
                Runnable apply = read(frame);
                frame.expectEnd();
                if (apply != null) this.minecraft.execute(apply);
            }
        } catch (IOException | RuntimeException e) {
            System.out.println("[client] connection failed: " + e);
            this.disconnectReason = Component.literal("Internal exception: " + e);
        } finally {
            this.link.close();
            this.minecraft.execute(this::onEnd);
        }
    }

    /** Reads a frame on the reader thread; returns what applies it on the client thread. */
    private Runnable read(Frame frame) {
        FriendlyByteBuf body = frame.body();
        switch (frame.type()) {
            case LOGIN -> {
                int wireVersion = body.readVarInt();
                if (wireVersion != Frame.WIRE_VERSION) {
                    throw new IllegalStateException("The server speaks stand-in wire version " + wireVersion
                        + ", this client " + Frame.WIRE_VERSION);
                }
                ClientboundLoginPacket packet = ClientboundLoginPacket.STREAM_CODEC.decode(body);
                return () -> handleLogin(packet);
            }
            case PAYLOAD -> {
                Identifier id = body.readIdentifier();
                byte[] payloadBody = body.readByteArray(Frame.MAX_FRAME);
                NetworkRegistry.Entry<?> entry = NetworkRegistry.entry(id);
                if (entry == null || entry.flow() != PacketFlow.CLIENTBOUND) {
                    System.out.println("[client] dropped payload " + id + ": the client takes no such payload");
                    return null;
                }
                CustomPacketPayload payload = NetworkRegistry.decode(id, payloadBody);
                if (this.logPayloads) System.out.println("[client] <- " + id);
                return () -> handlePayload(payload);
            }
            case SYSTEM_MESSAGE -> {
                Component message = ComponentWire.read(body);
                return () -> handleSystemMessage(message);
            }
            case BLOCK_STATE -> {
                BlockPos pos = body.readBlockPos();
                String state = body.readUtf(1024);
                return () -> handleBlockState(pos, state);
            }
            case BLOCK_ENTITY_DATA -> {
                ClientboundBlockEntityDataPacket packet = ClientboundBlockEntityDataPacket.STREAM_CODEC.decode(body);
                return () -> {
                    if (this.listener != null) packet.handle(this.listener);
                };
            }
            case PLAYER_POSITION -> {
                int entityId = body.readVarInt();
                UUID uuid = body.readUUID();
                String name = body.readUtf(64);
                double x = body.readDouble();
                double y = body.readDouble();
                double z = body.readDouble();
                return () -> handlePlayerPosition(entityId, new GameProfile(uuid, name), x, y, z);
            }
            case PLAYER_REMOVED -> {
                int entityId = body.readVarInt();
                UUID uuid = body.readUUID();
                return () -> handlePlayerRemoved(entityId, uuid);
            }
            case DISCONNECT -> {
                this.disconnectReason = ComponentWire.read(body);
                return null;
            }
            default -> throw new IllegalStateException("A server does not send " + frame.type());
        }
    }

    /** The server took the login: the client enters a fresh level with its player, then the
     *  login packet is handled (the mod's mixin sends its handshake at its end). */
    private void handleLogin(ClientboundLoginPacket packet) {
        ClientLevel level = new ClientLevel();
        ClientPacketListener packetListener = new ClientPacketListener(this.minecraft, new Connection(this.link.remoteAddress()));
        packetListener.setOutbound(this);
        LocalPlayer player = new LocalPlayer(level, this.profile, packetListener);
        this.listener = packetListener;
        this.minecraft.enterWorld(level, player, packetListener);
        packetListener.addPlayer(this.profile);
        packetListener.handleLogin(packet);
        this.joined.complete(true);
    }

    private void handlePayload(CustomPacketPayload payload) {
        if (this.minecraft.player == null) return;
        LocalPlayer player = this.minecraft.player;
        NetworkRegistry.handle(payload, () -> player);
    }

    private void handleSystemMessage(Component message) {
        LocalPlayer player = this.minecraft.player;
        if (player != null) {
            player.sendSystemMessage(message);
        } else {
            System.out.println("[chat] " + message.getString());
        }
    }

    private void handleBlockState(BlockPos pos, String text) {
        ClientLevel level = this.minecraft.level;
        if (level == null) return;
        try {
            BlockState state = HostCommands.parseBlockState(text);
            level.setBlockAndUpdate(pos, state);
        } catch (CommandSyntaxException e) {
            System.out.println("[client] unknown block state " + text + " at " + pos + ": " + e.getMessage());
        }
    }

    private void handlePlayerPosition(int entityId, GameProfile who, double x, double y, double z) {
        ClientLevel level = this.minecraft.level;
        ClientPacketListener packetListener = this.listener;
        if (level == null || packetListener == null) return;
        if (who.id().equals(this.profile.id())) {
            if (this.minecraft.player != null) this.minecraft.player.setPos(x, y, z);
            return;
        }
        RemotePlayer other = this.remotePlayers.computeIfAbsent(entityId, id -> {
            RemotePlayer created = new RemotePlayer(level, who);
            level.addEntity(created);
            packetListener.addPlayer(who);
            return created;
        });
        other.setPos(x, y, z);
    }

    private void handlePlayerRemoved(int entityId, UUID uuid) {
        RemotePlayer other = this.remotePlayers.remove(entityId);
        ClientLevel level = this.minecraft.level;
        if (other != null && level != null) level.removeEntity(other.getId());
        if (this.listener != null) this.listener.removePlayer(uuid);
    }

    /** The link has ended: the client leaves the world (the game would show the reason on the
     *  disconnected screen; here it is printed). */
    private void onEnd() {
        Component reason = this.disconnectReason != null ? this.disconnectReason : Component.literal("Connection closed");
        System.out.println("[client] Disconnected: " + reason.getString());
        if (this.listener != null && this.minecraft.getConnection() == this.listener) {
            this.minecraft.disconnect();
        }
        this.joined.complete(false);
        this.ended.complete(reason);
    }

    // ---- to the server (ClientPacketListener.Outbound and the host's own input) -----------------

    @Override
    public void payload(CustomPacketPayload payload) {
        if (NetworkRegistry.direction(payload.type()) != PacketFlow.SERVERBOUND) {
            throw new IllegalStateException("Payload " + payload.type().id() + " is not registered to go to the server");
        }
        byte[] body = NetworkRegistry.encode(payload);
        this.link.send(Frame.build(Frame.Type.PAYLOAD, buf -> {
            buf.writeIdentifier(payload.type().id());
            buf.writeByteArray(body);
        }));
        if (this.logPayloads) System.out.println("[client] -> " + payload.type().id());
    }

    @Override
    public void chat(String message) {
        this.link.send(Frame.build(Frame.Type.CHAT, buf -> buf.writeUtf(message, 256)));
    }

    @Override
    public void command(String command) {
        this.link.send(Frame.build(Frame.Type.COMMAND, buf -> buf.writeUtf(command, 32767)));
    }

    /** The player moved (the host's ":move"); the server tells every client where it is now. */
    public void move(double x, double y, double z) {
        this.link.send(Frame.build(Frame.Type.MOVE, buf -> {
            buf.writeDouble(x);
            buf.writeDouble(y);
            buf.writeDouble(z);
        }));
    }

    /** A right-click on a block goes to the server too, which posts the event on its side. */
    public void useBlock(BlockPos pos, Vec3 location) {
        this.link.send(Frame.build(Frame.Type.USE_BLOCK, buf -> {
            buf.writeBlockPos(pos);
            buf.writeDouble(location.x);
            buf.writeDouble(location.y);
            buf.writeDouble(location.z);
        }));
    }
}
