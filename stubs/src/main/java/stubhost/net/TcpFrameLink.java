// Stand-in host: a FrameLink over a TCP socket (client JVM <-> dedicated server, or a client that
// joined a single-player world opened to others). Each frame is sent as a 4-byte length and the
// frame's bytes. A writer thread sends the queued frames, so the server thread never waits on a
// slow client.
package stubhost.net;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.EOFException;
import java.io.IOException;
import java.net.Socket;
import java.net.SocketAddress;
import java.net.SocketException;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;

public final class TcpFrameLink implements FrameLink {
    /** Marks the end of the outbound queue (compared by identity). */
    private static final byte[] END = new byte[0];

    private final Socket socket;
    private final DataInputStream in;
    private final DataOutputStream out;
    private final BlockingQueue<byte[]> outbound = new LinkedBlockingQueue<>();
    private final SocketAddress remoteAddress;
    private volatile boolean closed;

    public TcpFrameLink(Socket socket, String name) throws IOException {
        this.socket = socket;
        socket.setTcpNoDelay(true);
        this.remoteAddress = socket.getRemoteSocketAddress();
        this.in = new DataInputStream(new BufferedInputStream(socket.getInputStream()));
        this.out = new DataOutputStream(new BufferedOutputStream(socket.getOutputStream()));
        Thread writer = new Thread(this::writeLoop, name + " writer");
        writer.setDaemon(true);
        writer.start();
    }

    @Override
    public void send(byte[] frame) {
        if (!this.closed) this.outbound.add(frame);
    }

    @Override
    public byte[] receive() throws IOException {
        int length;
        try {
            length = this.in.readInt();
        } catch (EOFException | SocketException e) {
            // The other end closed (or this end did): the link has ended.
            return null;
        }
        if (length < 1 || length > Frame.MAX_FRAME) {
            throw new IOException("Bad frame length " + length + " from " + this.remoteAddress);
        }
        byte[] frame = new byte[length];
        try {
            this.in.readFully(frame);
        } catch (EOFException | SocketException e) {
            return null;
        }
        return frame;
    }

    @Override
    public SocketAddress remoteAddress() {
        return this.remoteAddress;
    }

    @Override
    public void close() {
        if (this.closed) return;
        this.closed = true;
        this.outbound.add(END);
    }

    private void writeLoop() {
        try {
            while (true) {
                byte[] frame = this.outbound.take();
                if (frame == END) break;
                this.out.writeInt(frame.length);
                this.out.write(frame);
                // Flush when nothing else waits, so bursts go out together.
                if (this.outbound.isEmpty()) this.out.flush();
            }
            this.out.flush();
        } catch (IOException e) {
            // The other end went away; the reader sees the end too.
        } catch (InterruptedException e) {
            Thread.currentThread().interrupt();
        } finally {
            try {
                this.socket.close();
            } catch (IOException ignored) {
                // closing anyway
            }
        }
    }
}
