// Stand-in host: the server's network side. A dedicated server listens on its port (on the
// loopback address only: the stand-in talks to nothing but localhost); an integrated server
// takes its own client over an in-memory link and listens once it is opened to others
// ("Open to LAN"). Each client gets a ServerConnection.
package stubhost.net;

import java.io.IOException;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.net.SocketException;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

import net.minecraft.server.MinecraftServer;

public final class ServerNetwork {
    private final MinecraftServer server;
    private final List<ServerConnection> connections = new CopyOnWriteArrayList<>();
    private volatile ServerSocket listener;

    public ServerNetwork(MinecraftServer server) {
        this.server = server;
    }

    /** Starts accepting clients on the port (0: any free port); returns the port it listens on. */
    public synchronized int listen(int port) throws IOException {
        if (this.listener != null) throw new IllegalStateException("Already listening on port " + this.listener.getLocalPort());
        ServerSocket socket = new ServerSocket();
        socket.setReuseAddress(true);
        socket.bind(new InetSocketAddress(InetAddress.getLoopbackAddress(), port));
        this.listener = socket;
        Thread acceptor = new Thread(() -> acceptLoop(socket), "Server connection listener");
        acceptor.setDaemon(true);
        acceptor.start();
        MinecraftServer.LOGGER.info("Listening for clients on {}", socket.getLocalSocketAddress());
        return socket.getLocalPort();
    }

    public boolean isListening() {
        return this.listener != null;
    }

    /** A client in this JVM (single-player): returns the client's end of an in-memory link. */
    public FrameLink connectLocal() {
        MemoryFrameLink[] ends = MemoryFrameLink.pair();
        accept(ends[1], "Local client");
        return ends[0];
    }

    /** Stops accepting; connected clients stay until the server disconnects them. */
    public synchronized void stopListening() {
        ServerSocket socket = this.listener;
        this.listener = null;
        if (socket != null) {
            try {
                socket.close();
            } catch (IOException ignored) {
                // closing anyway
            }
        }
    }

    public List<ServerConnection> connections() {
        return List.copyOf(this.connections);
    }

    private void acceptLoop(ServerSocket socket) {
        while (!socket.isClosed()) {
            try {
                Socket client = socket.accept();
                accept(new TcpFrameLink(client, "Server connection " + client.getRemoteSocketAddress()),
                    "Client " + client.getRemoteSocketAddress());
            } catch (SocketException e) {
                // The listener was closed.
                break;
            } catch (IOException e) {
                MinecraftServer.LOGGER.warn("Could not accept a client: {}", e.toString());
            }
        }
    }

    private void accept(FrameLink link, String name) {
        ServerConnection connection = new ServerConnection(this.server, link);
        this.connections.add(connection);
        Thread reader = new Thread(() -> {
            try {
                connection.run();
            } finally {
                this.connections.remove(connection);
            }
        }, name + " reader");
        reader.setDaemon(true);
        reader.start();
    }
}
