// Stand-in host: one end of a connection that carries frames (see Frame). Over TCP between a
// client JVM and a dedicated server (TcpFrameLink), or in memory between a single-player client
// and the integrated server in the same JVM (MemoryFrameLink); both carry the same frames, so
// single-player runs the same encoding, decoding and handling as a remote client.
package stubhost.net;

import java.io.IOException;
import java.net.SocketAddress;

public interface FrameLink {
    /** Queues a frame for the other end; never waits for the other end to read it. */
    void send(byte[] frame);

    /** The next frame from the other end, waiting for it; null once the link has ended. */
    byte[] receive() throws IOException;

    /** The other end's address, or null for an in-memory link. */
    SocketAddress remoteAddress();

    /** Ends the link after the frames already queued have gone out; the other end then reads the end. */
    void close();
}
