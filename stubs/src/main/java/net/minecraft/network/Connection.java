// Stand-in for Minecraft's Connection: one network connection, as seen by the mod (its remote
// address). The host's transport keeps the actual socket; it passes the peer address here.
package net.minecraft.network;

import java.net.SocketAddress;

public class Connection {
    private volatile SocketAddress remoteAddress;

    public Connection(SocketAddress remoteAddress) {
        this.remoteAddress = remoteAddress;
    }

    public SocketAddress getRemoteAddress() {
        return remoteAddress;
    }

    public void setRemoteAddress(SocketAddress remoteAddress) {
        this.remoteAddress = remoteAddress;
    }
}
