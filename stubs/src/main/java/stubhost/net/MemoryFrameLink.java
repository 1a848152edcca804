// Stand-in host: an in-memory FrameLink, the single-player connection between the client and the
// integrated server in the same JVM (the game's local channel). Frames are handed over as bytes,
// so they are encoded and decoded exactly as over TCP.
package stubhost.net;

import java.net.SocketAddress;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;

public final class MemoryFrameLink implements FrameLink {
    /** Marks the end of the link in a queue (compared by identity). */
    private static final byte[] END = new byte[0];

    private final BlockingQueue<byte[]> inbound = new LinkedBlockingQueue<>();
    private MemoryFrameLink peer;
    private volatile boolean closed;
    private volatile boolean ended;

    private MemoryFrameLink() {
    }

    /** Two connected ends: what one sends, the other receives. */
    public static MemoryFrameLink[] pair() {
        MemoryFrameLink a = new MemoryFrameLink();
        MemoryFrameLink b = new MemoryFrameLink();
        a.peer = b;
        b.peer = a;
        return new MemoryFrameLink[] {a, b};
    }

    @Override
    public void send(byte[] frame) {
        if (!this.closed) this.peer.inbound.add(frame);
    }

    @Override
    public byte[] receive() {
        if (this.ended) return null;
        try {
            byte[] frame = this.inbound.take();
            if (frame == END) {
                this.ended = true;
                return null;
            }
            return frame;
        } catch (InterruptedException e) {
            Thread.currentThread().interrupt();
            this.ended = true;
            return null;
        }
    }

    @Override
    public SocketAddress remoteAddress() {
        return null;
    }

    @Override
    public void close() {
        if (this.closed) return;
        this.closed = true;
        // Both readers end: the peer after the frames sent before, this end at once.
        this.peer.inbound.add(END);
        this.inbound.add(END);
    }
}
