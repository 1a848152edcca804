package com.dorlalix.client.audio;

import com.dorlalix.client.capture.AndroidCaptureBridge;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import java.net.StandardProtocolFamily;
import java.net.UnixDomainSocketAddress;
import java.nio.ByteBuffer;
import java.nio.channels.SocketChannel;
import java.nio.file.Path;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertInstanceOf;
import static org.junit.jupiter.api.Assertions.assertTrue;
import static org.junit.jupiter.api.Assertions.fail;

/**
 * Inside the Android host app (whose JVM reports "Linux" too) playback goes to the host over the
 * capture bridge: the voice mixer to the host's voice sink, streams to its stream sink.
 */
class AudioSinksTest {

    @TempDir
    Path dir;

    @Test
    void androidPlaysThroughTheHostAppVoiceAndStreamApart() throws Exception {
        System.setProperty("dorlalix.capture.socket", dir.resolve("capture.sock").toString());
        try (SocketChannel host = SocketChannel.open(StandardProtocolFamily.UNIX)) {
            AndroidCaptureBridge bridge = AndroidCaptureBridge.get();
            host.connect(UnixDomainSocketAddress.of(dir.resolve("capture.sock")));
            long deadline = System.currentTimeMillis() + 5_000;
            while (!bridge.isAvailable() && System.currentTimeMillis() < deadline) Thread.sleep(10);
            assertTrue(bridge.isAvailable());

            AudioSink voice = AudioSinks.open(48_000, 1, true, () -> fail("fallback opened"));
            AudioSink stream = AudioSinks.open(48_000, 2, false, () -> fail("fallback opened"));
            assertInstanceOf(AndroidBridgeAudioSink.class, voice);
            assertInstanceOf(AndroidBridgeAudioSink.class, stream);

            // Each sink opened the host's playback: [len 10][MSG_PLAY_OPEN 4][sink][rate][channels].
            ByteBuffer opens = ByteBuffer.allocate(28);
            while (opens.hasRemaining()) {
                if (host.read(opens) < 0) fail("bridge closed the connection");
            }
            opens.flip();
            assertEquals(10, opens.getInt());
            assertEquals(4, opens.get());
            assertEquals(AndroidCaptureBridge.SINK_VOICE, opens.get());
            assertEquals(48_000, opens.getInt());
            assertEquals(1, opens.getInt());
            assertEquals(10, opens.getInt());
            assertEquals(4, opens.get());
            assertEquals(AndroidCaptureBridge.SINK_STREAM, opens.get());
            assertEquals(48_000, opens.getInt());
            assertEquals(2, opens.getInt());
        } finally {
            // Other tests in this JVM run as the desktop client.
            System.clearProperty("dorlalix.capture.socket");
        }
    }
}
