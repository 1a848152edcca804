package com.dorlalix.voice.server;

import com.dorlalix.DorlaLix;
import com.dorlalix.client.capture.LinuxNativeLib;
import com.dorlalix.client.voice.VoiceClient;
import com.dorlalix.client.voice.codec.OpusVoiceCodec;
import com.dorlalix.network.DorlaLixNetworking;
import com.dorlalix.network.payloads.VoiceConnectC2S;
import com.dorlalix.network.payloads.VoiceConnectS2C;
import com.dorlalix.testsupport.UnlicensedServer;
import com.dorlalix.testsupport.WorkingDirConfig;
import com.dorlalix.voice.common.VoiceCrypto;
import com.dorlalix.voice.common.VoiceHosts;
import com.dorlalix.voice.common.VoiceLinkState;
import com.dorlalix.voice.common.VoicePackets;
import com.dorlalix.voice.common.VoiceProtocol;
import com.dorlalix.voice.common.VoiceWire;

import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;

import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import java.lang.reflect.Field;
import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.InetAddress;
import java.net.SocketTimeoutException;
import java.nio.file.Path;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.ExecutorService;

import stubhost.HostPlayers;
import stubhost.net.MemoryPayloadSink;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;
import static org.junit.jupiter.api.Assumptions.assumeTrue;

/**
 * The mod's relay on a loopback UDP port, with players on a stand-in server. Sessions come from
 * the server's own VoiceConnect handler; listeners are reduced to their datagrams (sealed and
 * opened with VoiceWire) so a test can read what the relay routes to them.
 */
class VoiceRelayTest {

    @TempDir
    static Path gameDir;

    private static WorkingDirConfig config;
    private static DorlaLix mod;
    private static VoiceRelay relay;
    private MinecraftServer server;

    @BeforeAll
    static void startRelay() throws Exception {
        System.setProperty("stubhost.gameDir", gameDir.toString());
        int port;
        try (DatagramSocket probe = new DatagramSocket(0, InetAddress.getLoopbackAddress())) {
            port = probe.getLocalPort();
        }
        config = WorkingDirConfig.replace("voice_relay_port=" + port
                + "\nvoice_bind_address=127.0.0.1\nproximity_range=32\n");
        mod = new DorlaLix();
        mod.init();
        relay = mod.getVoiceRelay();
        relay.start();
        assertTrue(relay.isEnabled());
    }

    @AfterAll
    static void stopRelay() throws Exception {
        relay.stop();
        config.close();
    }

    @BeforeEach
    void newServer() {
        server = new MinecraftServer(25565);
    }

    @Test
    void proximityFrameReachesOnlyPlayersInRangeOnTheSameLevel() throws Exception {
        try (Peer alice = join("Alice", 0, 64, 0); Peer near = join("Bob", 10, 64, 0);
             Peer far = join("Carol", 100, 64, 0); Peer otherLevel = join("Dave", 0, 64, 0)) {
            otherLevel.player.setLevel(new ServerLevel(server));
            mod.getProximityTracker().tick(server);

            byte[] opus = {11, 22, 33, 44};
            alice.send(VoiceProtocol.TYPE_MIC, VoicePackets.micPayload(VoiceProtocol.MODE_PROXIMITY, 7, opus, opus.length));

            byte[] voice = near.receive(VoiceProtocol.TYPE_VOICE, 2000);
            assertNotNull(voice);
            assertEquals(alice.player.getUUID(), VoicePackets.voiceSender(voice));
            assertEquals(7, VoicePackets.voiceSeq(voice));
            assertEquals(VoiceProtocol.MODE_PROXIMITY, VoicePackets.voiceMode(voice));
            assertArrayEquals(new float[] {0, 64, 0}, VoicePackets.voicePos(voice));
            assertArrayEquals(opus, Arrays.copyOfRange(voice, VoicePackets.voiceOpusOffset(), voice.length));
            assertNull(far.receive(VoiceProtocol.TYPE_VOICE, 300));
            assertNull(otherLevel.receive(VoiceProtocol.TYPE_VOICE, 300));
            assertNull(alice.receive(VoiceProtocol.TYPE_VOICE, 300));
        }
    }

    @Test
    void streamBoundFrameIsRoutedOnlyWhileTheSenderStreams() throws Exception {
        try (Peer erin = join("Erin", 0, 64, 0); Peer frank = join("Frank", 5, 64, 0)) {
            mod.getProximityTracker().tick(server);
            byte[] opus = {1, 2, 3};

            erin.send(VoiceProtocol.TYPE_MIC, VoicePackets.micPayload(VoiceProtocol.MODE_STREAM_BOUND, 0, opus, opus.length));
            assertNull(frank.receive(VoiceProtocol.TYPE_VOICE, 300));

            mod.getStreamerRegistry().update(erin.player, true, List.of("camera"));
            erin.send(VoiceProtocol.TYPE_MIC, VoicePackets.micPayload(VoiceProtocol.MODE_STREAM_BOUND, 1, opus, opus.length));
            byte[] voice = frank.receive(VoiceProtocol.TYPE_VOICE, 2000);
            assertNotNull(voice);
            assertEquals(VoiceProtocol.MODE_STREAM_BOUND, VoicePackets.voiceMode(voice));
            assertEquals(1, VoicePackets.voiceSeq(voice));
            mod.getStreamerRegistry().remove(erin.player.getUUID());
        }
    }

    @Test
    void aDatagramUnderAnotherKeyIsDroppedAndCannotTakeOverASession() throws Exception {
        try (Peer gina = join("Gina", 0, 64, 0); Peer hank = join("Hank", 5, 64, 0);
             DatagramSocket forger = new DatagramSocket()) {
            mod.getProximityTracker().tick(server);
            String hankAddress = relay.describeSessions().get(hank.player.getUUID()).remoteAddress();

            byte[] forged = VoiceWire.encode(hank.player.getUUID(), VoiceCrypto.newSecret(), VoiceProtocol.TYPE_AUTH, null);
            forger.send(new DatagramPacket(forged, forged.length, hank.socket.getRemoteSocketAddress()));
            forger.setSoTimeout(300);
            assertThrows(SocketTimeoutException.class, () -> forger.receive(new DatagramPacket(new byte[2048], 2048)));
            assertEquals(hankAddress, relay.describeSessions().get(hank.player.getUUID()).remoteAddress());

            byte[] opus = {5};
            gina.send(VoiceProtocol.TYPE_MIC, VoicePackets.micPayload(VoiceProtocol.MODE_PROXIMITY, 0, opus, opus.length));
            assertNotNull(hank.receive(VoiceProtocol.TYPE_VOICE, 2000));
        }
    }

    /**
     * VoiceInjection as another server mod uses it: an injected frame goes to the speaker's
     * proximity set only, and a registered listener takes a player's proximity voice instead of
     * their UDP session until it is unregistered.
     */
    @Test
    void injectedVoiceReachesPlayersInRangeAndAListenerTakesAPlayersVoice() throws Exception {
        try (Peer ivy = join("Ivy", 0, 64, 0); Peer jack = join("Jack", 10, 64, 0);
             Peer kate = join("Kate", 100, 64, 0)) {
            mod.getProximityTracker().tick(server);
            assertTrue(VoiceInjection.isAvailable());
            byte[] opus = {9, 8, 7};

            VoiceInjection.injectProximityFrame(ivy.player.getUUID(), opus, 3);
            byte[] voice = jack.receive(VoiceProtocol.TYPE_VOICE, 2000);
            assertNotNull(voice);
            assertEquals(ivy.player.getUUID(), VoicePackets.voiceSender(voice));
            assertEquals(3, VoicePackets.voiceSeq(voice));
            assertArrayEquals(opus, Arrays.copyOfRange(voice, VoicePackets.voiceOpusOffset(), voice.length));
            assertNull(kate.receive(VoiceProtocol.TYPE_VOICE, 300));

            List<byte[]> tapped = new CopyOnWriteArrayList<>();
            VoiceInjection.registerVoiceListener(jack.player.getUUID(), (speaker, frame, seq, mode) -> tapped.add(frame));
            try {
                ivy.send(VoiceProtocol.TYPE_MIC, VoicePackets.micPayload(VoiceProtocol.MODE_PROXIMITY, 4, opus, opus.length));
                UnlicensedServer.await(() -> tapped.size() == 1);
                assertArrayEquals(opus, tapped.getFirst());
                assertNull(jack.receive(VoiceProtocol.TYPE_VOICE, 300));
            } finally {
                VoiceInjection.unregisterVoiceListener(jack.player.getUUID());
            }
            ivy.send(VoiceProtocol.TYPE_MIC, VoicePackets.micPayload(VoiceProtocol.MODE_PROXIMITY, 5, opus, opus.length));
            assertNotNull(jack.receive(VoiceProtocol.TYPE_VOICE, 2000));
            assertEquals(1, tapped.size());
        }
    }

    /**
     * The whole path of speech: the speaker's VoiceClient captures the stand-in
     * microphone's tone, cleans and encodes it and sends it up; the relay hands it to the listener
     * in range only, and stops when the speaker mutes or the listener walks away.
     */
    @Test
    void aSpeaksBHearsAndOutOfRangeHearsNothing() throws Exception {
        assumeTrue(LinuxNativeLib.available(), "the stand-in microphone is the native library's");
        MemoryPayloadSink speakerSink = new MemoryPayloadSink();
        ServerPlayer speakerPlayer = HostPlayers.join(server, "Speaker", speakerSink);
        VoiceConnectS2C grant = grant(speakerPlayer, speakerSink);
        VoiceClient speaker = new VoiceClient(speakerPlayer.getUUID(), grant.secret(),
                VoiceHosts.resolve(grant.relayHost(), speakerPlayer.connection.getRemoteAddress()),
                grant.relayPort(), grant.keepAliveMs(), grant.proximityRange());
        try (Peer listener = join("Listener", 10, 64, 0); Peer away = join("Away", 100, 64, 0)) {
            mod.getProximityTracker().tick(server);
            speaker.start();
            UnlicensedServer.await(() -> speaker.getLinkState() == VoiceLinkState.CONNECTED);
            assertTrue(relay.describeSessions().get(speakerPlayer.getUUID()).bound());

            speaker.setMicEnabled(true);
            OpusVoiceCodec decoder = new OpusVoiceCodec();
            short[] pcm = new short[OpusVoiceCodec.FRAME_SAMPLES];
            int peak = 0;
            for (int frame = 0; frame < 10; frame++) {
                byte[] voice = listener.receive(VoiceProtocol.TYPE_VOICE, 3000);
                assertNotNull(voice, "frame " + frame + " of the speaker's voice");
                assertEquals(speakerPlayer.getUUID(), VoicePackets.voiceSender(voice));
                int off = VoicePackets.voiceOpusOffset();
                decoder.decode(voice, off, voice.length - off, pcm);
                for (short s : pcm) peak = Math.max(peak, Math.abs(s));
            }
            assertTrue(peak > 1000, "decoded peak " + peak);
            assertNull(away.receive(VoiceProtocol.TYPE_VOICE, 300));

            speaker.setMuted(true);
            listener.drainVoice();
            assertNull(listener.receive(VoiceProtocol.TYPE_VOICE, 500));

            speaker.setMuted(false);
            assertNotNull(listener.receive(VoiceProtocol.TYPE_VOICE, 3000));
            listener.player.teleportTo(100, 64, 10);
            mod.getProximityTracker().tick(server);
            listener.drainVoice();
            assertNull(listener.receive(VoiceProtocol.TYPE_VOICE, 500));

            // The mic is turned off and restarted (a changed mic setting) while the device thread
            // is still busy: the restart must not bring the mic back.
            Field deviceExec = VoiceClient.class.getDeclaredField("deviceExec");
            deviceExec.setAccessible(true);
            ExecutorService device = (ExecutorService) deviceExec.get(speaker);
            CountDownLatch busy = new CountDownLatch(1);
            device.execute(() -> {
                try {
                    busy.await();
                } catch (InterruptedException e) {
                    Thread.currentThread().interrupt();
                }
            });
            speaker.setMicEnabled(false);
            speaker.restartMic();
            busy.countDown();
            device.submit(() -> { }).get();
            assertFalse(speaker.isMicEnabled());
        } finally {
            speaker.stop();
        }
    }

    private static VoiceConnectS2C grant(ServerPlayer player, MemoryPayloadSink sink) {
        DorlaLixNetworking.handleVoiceConnect(new VoiceConnectC2S(player.getUUID()), player);
        VoiceConnectS2C grant = sink.payloads(VoiceConnectS2C.class).getLast();
        assertNull(grant.error());
        return grant;
    }

    /** A player with a bound relay session, at (x, y, z). */
    private Peer join(String name, double x, double y, double z) throws Exception {
        MemoryPayloadSink sink = new MemoryPayloadSink();
        ServerPlayer player = HostPlayers.join(server, name, sink);
        player.setPos(x, y, z);
        Peer peer = new Peer(player, grant(player, sink));
        peer.send(VoiceProtocol.TYPE_AUTH, null);
        assertNotNull(peer.receive(VoiceProtocol.TYPE_AUTH_ACK, 2000), name + " bound");
        return peer;
    }

    /** A voice client reduced to its datagrams. */
    private static final class Peer implements AutoCloseable {
        final ServerPlayer player;
        final byte[] secret;
        final DatagramSocket socket = new DatagramSocket();

        Peer(ServerPlayer player, VoiceConnectS2C grant) throws Exception {
            this.player = player;
            this.secret = grant.secret();
            socket.connect(InetAddress.getByName(VoiceHosts.resolve(grant.relayHost(), null)), grant.relayPort());
        }

        void send(byte type, byte[] payload) throws Exception {
            byte[] datagram = VoiceWire.encode(player.getUUID(), secret, type, payload);
            socket.send(new DatagramPacket(datagram, datagram.length));
        }

        /** The next body of that type the relay sends, or null when none comes within the time. */
        byte[] receive(byte type, int timeoutMs) throws Exception {
            long deadline = System.nanoTime() + timeoutMs * 1_000_000L;
            DatagramPacket packet = new DatagramPacket(new byte[2048], 2048);
            while (true) {
                int left = (int) ((deadline - System.nanoTime()) / 1_000_000L);
                if (left <= 0) return null;
                socket.setSoTimeout(left);
                try {
                    socket.receive(packet);
                } catch (SocketTimeoutException e) {
                    return null;
                }
                byte[] body = VoiceWire.decryptBody(secret, VoiceWire.parseHeader(packet.getData(), packet.getLength()), packet.getData());
                if (VoiceWire.bodyType(body) == type) return body;
            }
        }

        /** Reads voice until the relay has sent none for 300 ms (frames already on their way). */
        void drainVoice() throws Exception {
            for (int i = 0; i < 100 && receive(VoiceProtocol.TYPE_VOICE, 300) != null; i++) {
                // keep reading
            }
        }

        @Override
        public void close() {
            socket.close();
        }
    }
}
