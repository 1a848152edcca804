/*
 * Runs a Unix-domain-socket server on a daemon thread and serves one host app connection at a
 * time. Client calls encode start, stop and playback messages and write them on that connection,
 * while the accept thread reads host messages and stores video frames, PCM and status per source.
 * Every message in both directions is a big-endian u32 length followed by a one-byte type and a
 * body. Capture classes poll the stored state through the accessors rather than receiving
 * callbacks. When the host disconnects, all four source states are reset and the server waits for
 * the next connection.
 */
package com.dorlalix.client.capture;

import com.dorlalix.client.DorlaLixClient;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.net.StandardProtocolFamily;
import java.net.UnixDomainSocketAddress;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.channels.ServerSocketChannel;
import java.nio.channels.SocketChannel;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.concurrent.atomic.AtomicLong;

/**
 * Android-only client half of the screen/camera/mic/game-audio capture bridge, enabled by the
 * <code>dorlalix.capture.socket</code> JVM property.
 *
 * <p>This class listens on a Unix socket named by that property and the host app connects to it.
 * Capture requests ({@code start}/{@code stop}) flow client&rarr;host; frames flow host&rarr;client
 * and are decoded into the per-source state the capture classes ({@code AndroidIpcScreenCapture},
 * &hellip;) read.
 */
public final class AndroidCaptureBridge {

    // protocol.CaptureSource ordinals
    public static final int SOURCE_CAMERA = 0;
    public static final int SOURCE_SCREEN = 1;
    public static final int SOURCE_MIC = 2;
    public static final int SOURCE_GAME_AUDIO = 3;

    // protocol playback sinks
    public static final int SINK_VOICE = 0;
    public static final int SINK_STREAM = 1;

    // protocol PixelFormat ordinals (FrameMessage / StartCapture)
    public static final int FORMAT_BGRA = 1;
    public static final int FORMAT_S16LE = 2;

    // protocol SourceStatus.State ordinals (0=PENDING, 1=ACTIVE, 2=PERMISSION_DENIED, 3=ERROR)
    public static final int STATE_PENDING = 0;
    public static final int STATE_ACTIVE = 1;
    public static final int STATE_DENIED = 2;
    public static final int STATE_ERROR = 3;

    // client->host ControlMessage types
    private static final int MSG_START = 2;
    private static final int MSG_STOP = 3;
    private static final int MSG_PLAY_OPEN = 4;
    private static final int MSG_PLAY_CLOSE = 5;
    // host->client HostMessage types
    private static final int MSG_FRAME = 17;
    private static final int MSG_STATUS = 18;
    private static final int MSG_AUDIO_FRAME = 19;
    private static final int MSG_PLAY_FRAME = 20; // client->host PCM playback frame
    private static final int MAX_MSG = 32 * 1024 * 1024;
    // Cap on buffered unconsumed audio per source so a stalled consumer can never grow memory
    // without bound.
    private static final int MAX_AUDIO_BACKLOG = 256 * 1024;

    /**
     * Set only inside the synchronized get(), after startServer has run.
     */
    private static volatile AndroidCaptureBridge instance;

    private final Path socketPath;
    private volatile ServerSocketChannel server;
    /**
     * Non-null only while a host connection is being read; send, playFrame and isAvailable read it
     * without locking.
     */
    private volatile SocketChannel channel;
    /**
     * Serializes writers so that framed messages from different threads never interleave on the
     * socket.
     */
    private final Object writeLock = new Object();

    /**
     * Frame messages fill the camera and screen state, and audio frames fill mic and gameAudio; a
     * status message goes to whichever of these its source number selects.
     */
    private final SourceState camera = new SourceState();
    private final SourceState screen = new SourceState();
    private final AudioState mic = new AudioState();
    private final AudioState gameAudio = new AudioState();

    private AndroidCaptureBridge(Path socketPath) {
        this.socketPath = socketPath;
    }

    /** Process-wide singleton, lazily started from {@code -Dstreamcraft.capture.socket}. */
    public static synchronized AndroidCaptureBridge get() {
        if (instance == null) {
            // A missing or empty dorlalix.capture.socket property leaves socketPath null, so
            // startServer returns at once and isAvailable stays false, but the instance is still
            // cached and returned.
            String path = System.getProperty("dorlalix.capture.socket");
            AndroidCaptureBridge b = new AndroidCaptureBridge(path != null && !path.isEmpty() ? Path.of(path) : null);
            b.startServer();
            instance = b;
        }
        return instance;
    }

    /** True while a socket path is configured and the host app is connected. Cheap; no I/O. */
    public boolean isAvailable() {
        return socketPath != null && channel != null;
    }

    private void startServer() {
        if (socketPath == null) {
            DorlaLixClient.LOGGER.info("[CaptureBridge] no -Dstreamcraft.capture.socket; capture bridge disabled");
            return;
        }
        try {
            // Creates the parent directory and deletes any leftover socket file first, since
            // binding a Unix socket to a path that already exists fails.
            if (socketPath.getParent() != null) {
                Files.createDirectories(socketPath.getParent());
            }
            Files.deleteIfExists(socketPath);
            ServerSocketChannel s = ServerSocketChannel.open(StandardProtocolFamily.UNIX);
            s.bind(UnixDomainSocketAddress.of(socketPath));
            server = s;
            Thread t = new Thread(this::acceptLoop, "DorlaLix-CaptureBridge");
            // Daemon thread, so a bridge that never gets a connection does not keep the JVM alive.
            t.setDaemon(true);
            t.start();
            DorlaLixClient.LOGGER.info("[CaptureBridge] listening at {}", socketPath);
        } catch (Exception e) {
            // A bind failure is only logged: server stays null and no accept thread runs, so
            // channel is never set and isAvailable returns false.
            DorlaLixClient.LOGGER.warn("[CaptureBridge] failed to bind {}: {}", socketPath, e.toString());
        }
    }

    private void acceptLoop() {
        while (server != null && server.isOpen()) {
            // accept blocks until the host connects; try-with-resources closes the channel once
            // readLoop ends, which happens only through an exception such as a disconnect or a bad
            // length.
            try (SocketChannel ch = server.accept()) {
                // Blocking IO with a dedicated read loop keeps framing simple.
                ch.configureBlocking(true);
                channel = ch;
                DorlaLixClient.LOGGER.info("[CaptureBridge] host app connected");
                readLoop(ch);
            } catch (Exception e) {
                DorlaLixClient.LOGGER.debug("[CaptureBridge] connection ended: {}", e.toString());
            } finally {
                // Clearing channel makes senders drop their messages, and resetting the states
                // keeps capture classes from reading the ended connection's frames, PCM and
                // status.
                channel = null;
                camera.reset();
                screen.reset();
                mic.reset();
                gameAudio.reset();
            }
            try {
                // Pauses 200 ms before accepting again; an interrupt ends the thread for good.
                Thread.sleep(200);
            } catch (InterruptedException ie) {
                return;
            }
        }
    }

    private void readLoop(SocketChannel ch) throws IOException {
        // Reused for every message: each pass reads exactly four length bytes, then exactly len
        // bytes of message.
        ByteBuffer lenBuf = ByteBuffer.allocate(4).order(ByteOrder.BIG_ENDIAN);
        while (true) {
            lenBuf.clear();
            readFully(ch, lenBuf);
            lenBuf.flip();
            int len = lenBuf.getInt();
            // Example: a length of 12 reads a 12-byte message whose first byte is the type; a
            // zero, negative or over-32-MiB length throws, which ends this connection.
            if (len <= 0 || len > MAX_MSG) throw new IOException("bad message length " + len);
            ByteBuffer msg = ByteBuffer.allocate(len).order(ByteOrder.BIG_ENDIAN);
            readFully(ch, msg);
            msg.flip();
            // Unsigned type byte; each handler reads the rest of msg from the current position.
            int type = msg.get() & 0xFF;
            switch (type) {
                case MSG_FRAME -> handleFrame(msg);
                case MSG_AUDIO_FRAME -> handleAudioFrame(msg);
                case MSG_STATUS -> handleStatus(msg);
                default -> { /* ignore unknown host messages */ }
            }
        }
    }

    private void handleFrame(ByteBuffer msg) {
        // Body layout is a source byte, width and height as big-endian ints, a format byte, then
        // pixel bytes to the end; a 1280x720 BGRA frame carries 10 + 3,686,400 bytes after the
        // type.
        int source = msg.get() & 0xFF;
        int width = msg.getInt();
        int height = msg.getInt();
        int format = msg.get() & 0xFF;
        byte[] bytes = new byte[msg.remaining()];
        msg.get(bytes);
        // Any source other than screen lands in the camera state; the counter is bumped last, so a
        // poller that sees the new count and then reads frame gets at least this frame.
        SourceState s = state(source);
        s.width = width;
        s.height = height;
        s.format = format;
        s.frame = bytes;
        s.counter.incrementAndGet();
    }

    private void handleAudioFrame(ByteBuffer msg) {
        // Body is a source byte, sample rate and channel count as ints, then PCM bytes; frames for
        // non-audio sources are read and then discarded.
        int source = msg.get() & 0xFF;
        int sampleRate = msg.getInt();
        int channels = msg.getInt();
        byte[] pcm = new byte[msg.remaining()];
        msg.get(pcm);
        AudioState a = audioState(source);
        if (a == null) return;
        a.sampleRate = sampleRate;
        a.channels = channels;
        a.append(pcm);
    }

    private void handleStatus(ByteBuffer msg) {
        int source = msg.get() & 0xFF;
        int status = msg.get() & 0xFF;
        // The reason length is an unsigned 16-bit count, clamped to the bytes actually left so a
        // short message cannot read past the buffer.
        int reasonLen = msg.getShort() & 0xFFFF;
        byte[] reasonBytes = new byte[Math.min(reasonLen, msg.remaining())];
        msg.get(reasonBytes);
        String reason = new String(reasonBytes, StandardCharsets.UTF_8);
        // Mic and game-audio status go to their AudioState; every other source number goes to the
        // video state chosen by state().
        AudioState a = audioState(source);
        if (a != null) {
            a.statusState = status;
            a.statusReason = reason;
        } else {
            SourceState s = state(source);
            s.statusState = status;
            s.statusReason = reason;
        }
        DorlaLixClient.LOGGER.info("[CaptureBridge] status src={} state={} reason={}", source, status, reason);
    }

    // --- outbound control ---

    /** Requests the host start capturing a source. Audio sources pass {@code fps==0}. */
    public void start(int source, int width, int height, int fps) {
        // Clears the source's old frame, PCM and status before the request, so callers waiting on
        // it see only data and status that arrive afterwards.
        resetSource(source);
        // 14 bytes: type, source, then width, height and fps as big-endian ints; audio capture
        // puts sample rate and channel count in the width and height slots.
        ByteBuffer b = ByteBuffer.allocate(14).order(ByteOrder.BIG_ENDIAN);
        b.put((byte) MSG_START).put((byte) source).putInt(width).putInt(height).putInt(fps);
        send(b);
    }

    public void stop(int source) {
        ByteBuffer b = ByteBuffer.allocate(2).order(ByteOrder.BIG_ENDIAN);
        b.put((byte) MSG_STOP).put((byte) source);
        send(b);
    }

    /** Opens a host playback sink for raw PCM of the given format. */
    public void playOpen(int sink, int sampleRate, int channels) {
        // 10 bytes: type, sink, sample rate and channel count.
        ByteBuffer b = ByteBuffer.allocate(10).order(ByteOrder.BIG_ENDIAN);
        b.put((byte) MSG_PLAY_OPEN).put((byte) sink).putInt(sampleRate).putInt(channels);
        send(b);
    }

    public void playClose(int sink) {
        ByteBuffer b = ByteBuffer.allocate(2).order(ByteOrder.BIG_ENDIAN);
        b.put((byte) MSG_PLAY_CLOSE).put((byte) sink);
        send(b);
    }

    /** Sends a PCM playback frame to the host sink. */
    public void playFrame(int sink, byte[] data, int offset, int length) {
        // Checked here as well, so no buffer of 2 + length bytes is built while no host is
        // connected; offset and length must lie within data, or put throws.
        if (channel == null || length <= 0) return;
        ByteBuffer b = ByteBuffer.allocate(2 + length).order(ByteOrder.BIG_ENDIAN);
        b.put((byte) MSG_PLAY_FRAME).put((byte) sink).put(data, offset, length);
        send(b);
    }

    private void send(ByteBuffer payload) {
        // Frame: [u32 len][payload]. After flip() the payload spans position 0..limit.
        payload.flip();
        SocketChannel ch = channel;
        // Read once into a local so a concurrent disconnect cannot null it between the check and
        // the write; with no host connected the message is silently dropped.
        if (ch == null) return;
        ByteBuffer framed = ByteBuffer.allocate(4 + payload.remaining()).order(ByteOrder.BIG_ENDIAN);
        framed.putInt(payload.remaining()).put(payload);
        framed.flip();
        synchronized (writeLock) {
            // Loops because one write may send only part of the buffer; an IOException abandons
            // the rest of this message and is logged only at debug.
            try {
                while (framed.hasRemaining()) ch.write(framed);
            } catch (IOException e) {
                DorlaLixClient.LOGGER.debug("[CaptureBridge] control write failed: {}", e.toString());
            }
        }
    }

    // --- screen/camera frame accessors (back AndroidIpcScreenCapture / AndroidIpcWebcamCapture) ---

    public byte[] frame(int source) { return state(source).frame; }
    /**
     * Read without locking from volatile fields; frame is null before the first frame and after a
     * reset, while width and height keep their last values across resets.
     */
    public long counter(int source) { return state(source).counter.get(); }
    public int width(int source) { return state(source).width; }
    public int height(int source) { return state(source).height; }

    // --- audio accessors ---

    /** Drains all queued PCM for an audio source, or {@code null} if none. */
    public byte[] drainAudio(int source) {
        AudioState a = audioState(source);
        return a == null ? null : a.drain();
    }

    /** The actual sample rate / channel count of the last frame received for an audio source. */
    public int audioSampleRate(int source) {
        AudioState a = audioState(source);
        // A non-audio source reports 48000 Hz and 0 channels, and an audio source reports the same
        // defaults until its first audio frame and again after a reset.
        return a == null ? 48000 : a.sampleRate;
    }

    public int audioChannels(int source) {
        AudioState a = audioState(source);
        return a == null ? 0 : a.channels;
    }

    public int statusState(int source) {
        AudioState a = audioState(source);
        // -1 means no status has arrived since the last reset.
        return a != null ? a.statusState : state(source).statusState;
    }

    public String statusReason(int source) {
        AudioState a = audioState(source);
        return a != null ? a.statusReason : state(source).statusReason;
    }

    private SourceState state(int source) {
        return switch (source) {
            case SOURCE_SCREEN -> screen;
            case SOURCE_CAMERA -> camera;
            // Every other source number, the audio ones included, maps to the camera state.
            default -> camera;
        };
    }

    private AudioState audioState(int source) {
        return switch (source) {
            case SOURCE_MIC -> mic;
            case SOURCE_GAME_AUDIO -> gameAudio;
            // null marks a non-audio source, and callers then fall back to state().
            default -> null;
        };
    }

    private void resetSource(int source) {
        AudioState a = audioState(source);
        if (a != null) a.reset();
        else state(source).reset();
    }

    private static void readFully(SocketChannel ch, ByteBuffer buf) throws IOException {
        while (buf.hasRemaining()) {
            // Blocking read; -1 means end of stream and becomes the exception that ends readLoop.
            int n = ch.read(buf);
            if (n < 0) throw new IOException("host disconnected");
        }
    }

    /** Mutable frame state for one video source. */
    private static final class SourceState {
        volatile byte[] frame;
        volatile int width;
        volatile int height;
        volatile int format;
        /**
         * Counts frames since the last reset, so a change tells pollers that a new frame arrived.
         */
        final AtomicLong counter = new AtomicLong(0);
        volatile int statusState = -1; // -1 = no status received yet
        volatile String statusReason = "";

        /**
         * Width, height and format keep their last values.
         */
        void reset() {
            frame = null;
            counter.set(0);
            statusState = -1;
            statusReason = "";
        }
    }

    /** Mutable PCM-accumulation state for one audio source (drained by the capture classes). */
    private static final class AudioState {
        volatile int sampleRate = 48000;
        volatile int channels = 0;
        volatile int statusState = -1; // -1 = no status received yet
        volatile String statusReason = "";
        /**
         * Touched only inside the synchronized methods, so appends and drains never overlap.
         */
        private final ByteArrayOutputStream buf = new ByteArrayOutputStream();

        synchronized void append(byte[] pcm) {
            // Example: with 250 KiB queued, an 8 KiB chunk would pass the 256 KiB cap, so the
            // queued bytes are discarded and only the new 8 KiB remain; a single chunk larger than
            // the cap is still stored whole.
            if (buf.size() + pcm.length > MAX_AUDIO_BACKLOG) buf.reset(); // backpressure: drop stale
            buf.write(pcm, 0, pcm.length);
        }

        synchronized byte[] drain() {
            if (buf.size() == 0) return null;
            // Copies and then empties under the lock, so no append can land between the copy and
            // the reset and be lost.
            byte[] out = buf.toByteArray();
            buf.reset();
            return out;
        }

        synchronized void reset() {
            sampleRate = 48000;
            channels = 0;
            statusState = -1;
            statusReason = "";
            buf.reset();
        }
    }
}
