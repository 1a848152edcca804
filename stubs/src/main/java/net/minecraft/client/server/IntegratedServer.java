// Stand-in for the host (the single-player server running inside the client): the host server, not
// dedicated, published only after "Open to LAN" (publishServer), with the single-player profile.
package net.minecraft.client.server;

import com.mojang.authlib.GameProfile;
import net.minecraft.server.MinecraftServer;

public class IntegratedServer extends MinecraftServer {

    /** port: the port used once the world is opened to others. */
    public IntegratedServer(int port) {
        super(port);
    }

    public IntegratedServer(int port, GameProfile singleplayerProfile) {
        super(port);
        setSingleplayerProfile(singleplayerProfile);
    }

    @Override
    public boolean isDedicatedServer() {
        return false;
    }
}
