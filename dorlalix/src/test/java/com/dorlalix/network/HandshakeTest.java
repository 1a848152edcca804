package com.dorlalix.network;

import com.dorlalix.DorlaLix;
import com.dorlalix.client.DorlaLixClientState;
import com.dorlalix.loader.DorlaLixClientLoaderAdapter;
import com.dorlalix.loader.neoforge.NeoForgeNetworkRegistration;
import com.dorlalix.network.payloads.EntitlementsS2C;
import com.dorlalix.network.payloads.HandshakeC2S;
import com.dorlalix.network.payloads.HandshakeResponseS2C;
import com.dorlalix.testsupport.WorkingDirConfig;
import com.mojang.authlib.GameProfile;

import java.io.IOException;
import java.net.SocketAddress;
import java.nio.file.Path;
import java.time.Duration;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.function.BooleanSupplier;

import net.minecraft.client.Minecraft;
import net.minecraft.resources.Identifier;
import net.minecraft.server.MinecraftServer;
import net.neoforged.bus.api.BusBuilder;
import net.neoforged.bus.api.IEventBus;
import net.neoforged.neoforge.network.event.RegisterPayloadHandlersEvent;
import net.neoforged.neoforge.network.registration.NetworkRegistry;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import stubhost.client.ClientConnection;
import stubhost.net.Frame;
import stubhost.net.FrameLink;
import stubhost.net.ServerNetwork;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

/**
 * The handshake a joining client sends, through the path a single-player client takes: the
 * client's HandshakeC2S is encoded by its registered CODEC, crosses the host's connection,
 * is decoded and run by the mod's server handler, whose HandshakeResponseS2C (and what follows
 * it) crosses back to the mod's client handler. Server and client are pumped on the test thread.
 */
class HandshakeTest {

    private static final Identifier RESPONSE = HandshakeResponseS2C.TYPE.id();
    private static final Identifier ENTITLEMENTS = EntitlementsS2C.TYPE.id();

    @TempDir
    Path gameDir;

    private WorkingDirConfig files;
    private MinecraftServer server;
    private Minecraft minecraft;
    private ClientConnection connection;
    /** The payload ids the server sent the client, in order. */
    private final List<Identifier> received = new CopyOnWriteArrayList<>();

    @BeforeEach
    void joinedClient() throws Exception {
        // Nothing in the handshake calls the web API: the licence manager is not initialized, so
        // the server answers with its current (unlicensed) state at once.
        files = WorkingDirConfig.replace("api_url=http://127.0.0.1:1\nvoice_enabled=false\n");
        new DorlaLix().init();
        registerPayloads();
        server = new MinecraftServer(25565);
        minecraft = new Minecraft(gameDir.toFile());
        DorlaLixClientState.reset();
        FrameLink link = new ServerNetwork(server).connectLocal();
        connection = ClientConnection.open(minecraft, recording(link), GameProfile.offline("Alice"));
        pumpUntil(() -> minecraft.player != null);
    }

    @AfterEach
    void leave() throws Exception {
        connection.disconnect();
        pumpUntil(() -> connection.ended().isDone() && server.getPlayerList().getPlayerCount() == 0);
        DorlaLixClientState.reset();
        files.close();
    }

    @Test
    void aMatchingProtocolGetsTheServerStateThenTheEntitlements() throws Exception {
        // What ClientPlayNetworkHandlerMixin sends at the end of handleLogin (the launcher weaves it).
        DorlaLixClientLoaderAdapter.INSTANCE.sendToServer(new HandshakeC2S("0.21.2", 7));
        pumpUntil(() -> received.contains(ENTITLEMENTS)
            && DorlaLixClientState.getHandshakeState() == DorlaLixClientState.HandshakeState.RECEIVED);

        assertEquals(List.of(RESPONSE, ENTITLEMENTS), received.subList(0, 2));
        assertEquals(7, DorlaLixClientState.getServerProtocolVersion());
        assertFalse(DorlaLixClientState.isLicenseValid());
        // allow_web_sharing is on by default in the server's config.
        assertTrue(DorlaLixClientState.isServerAllowsWebSharing());
    }

    @Test
    void anotherProtocolIsAnsweredWithARefusalAndNothingMore() throws Exception {
        DorlaLixClientLoaderAdapter.INSTANCE.sendToServer(new HandshakeC2S("0.21.2", 6));
        pumpUntil(() -> DorlaLixClientState.getHandshakeState() == DorlaLixClientState.HandshakeState.RECEIVED);

        assertEquals(List.of(RESPONSE), received);
        assertFalse(DorlaLixClientState.isLicenseValid());
        assertFalse(DorlaLixClientState.isServerAllowsWebSharing());
    }

    /** The payloads are registered once per JVM, as the game does at start. */
    private static void registerPayloads() {
        if (NetworkRegistry.isRegistered(HandshakeC2S.TYPE)) return;
        IEventBus modBus = BusBuilder.builder().build();
        NeoForgeNetworkRegistration.install(modBus);
        modBus.post(new RegisterPayloadHandlersEvent());
    }

    /** The client's end of the link, noting the id of every payload the server sends. */
    private FrameLink recording(FrameLink link) {
        return new FrameLink() {
            @Override
            public void send(byte[] frame) {
                link.send(frame);
            }

            @Override
            public byte[] receive() throws IOException {
                byte[] bytes = link.receive();
                if (bytes != null) {
                    Frame frame = Frame.parse(bytes);
                    if (frame.type() == Frame.Type.PAYLOAD) received.add(frame.body().readIdentifier());
                }
                return bytes;
            }

            @Override
            public SocketAddress remoteAddress() {
                return link.remoteAddress();
            }

            @Override
            public void close() {
                link.close();
            }
        };
    }

    /** Runs the server's queued work and client ticks until the condition holds. */
    private void pumpUntil(BooleanSupplier condition) throws InterruptedException {
        long deadline = System.nanoTime() + Duration.ofSeconds(10).toNanos();
        while (!condition.getAsBoolean()) {
            if (System.nanoTime() > deadline) throw new AssertionError("condition not reached in 10 s");
            server.runAllTasks();
            minecraft.tick();
            Thread.sleep(5);
        }
    }
}
