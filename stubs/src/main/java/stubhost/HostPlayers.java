// Stand-in host: joins a player to a server without a network connection. The player gets a
// connection whose outbound traffic goes to the given PayloadSink (tests pass a
// MemoryPayloadSink; the stand-in's TCP server passes its connection writer).
package stubhost;

import com.mojang.authlib.GameProfile;

import java.net.SocketAddress;

import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.server.network.ServerGamePacketListenerImpl;
import stubhost.net.PayloadSink;

public final class HostPlayers {
    /** Where a new player stands: the middle of the (empty) world, at ground height. */
    public static final double SPAWN_X = 0.5;
    public static final double SPAWN_Y = 64.0;
    public static final double SPAWN_Z = 0.5;

    private HostPlayers() {
    }

    /** An offline-mode player of that name (uuid from the name, as the game does offline). */
    public static ServerPlayer join(MinecraftServer server, String name, PayloadSink sink) {
        return join(server, GameProfile.offline(name), sink, null);
    }

    /** Creates the player in the overworld at spawn, connects it to sink and places it on the
     *  player list (which posts PlayerLoggedInEvent). Must run on the server thread once the
     *  server thread runs. */
    public static ServerPlayer join(MinecraftServer server, GameProfile profile, PayloadSink sink, SocketAddress remoteAddress) {
        ServerPlayer player = new ServerPlayer(server, server.overworld(), profile);
        player.setPos(SPAWN_X, SPAWN_Y, SPAWN_Z);
        new ServerGamePacketListenerImpl(server, player, sink, remoteAddress);
        server.getPlayerList().placeNewPlayer(player);
        return player;
    }
}
