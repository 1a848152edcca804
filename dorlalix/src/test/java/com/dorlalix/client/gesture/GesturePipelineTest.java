package com.dorlalix.client.gesture;

import com.dorlalix.DorlaLix;
import com.dorlalix.client.capture.PublisherState;
import com.dorlalix.client.config.DorlaLixClientConfig;
import com.dorlalix.client.livekit.DorlaLixMedia;
import com.dorlalix.client.livekit.VideoPublisher;
import com.dorlalix.client.ui.hub.HubScreen;
import com.dorlalix.client.ui.kit.widget.KitToggle;
import com.dorlalix.loader.neoforge.NeoForgeNetworkRegistration;
import com.dorlalix.network.DorlaLixNetworking;
import com.dorlalix.network.payloads.GesturePoseC2S;
import com.dorlalix.network.payloads.GesturePoseS2C;
import com.dorlalix.testsupport.UnlicensedServer;
import com.dorlalix.testsupport.WorkingDirConfig;

import com.mojang.authlib.GameProfile;

import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.components.events.GuiEventListener;
import net.minecraft.client.gui.screens.Screen;
import net.minecraft.client.model.player.PlayerModel;
import net.minecraft.client.multiplayer.ClientLevel;
import net.minecraft.client.multiplayer.ClientPacketListener;
import net.minecraft.client.player.LocalPlayer;
import net.minecraft.client.player.RemotePlayer;
import net.minecraft.client.renderer.entity.state.AvatarRenderState;
import net.minecraft.network.protocol.common.custom.CustomPacketPayload;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.entity.LivingEntity;
import net.neoforged.bus.api.BusBuilder;
import net.neoforged.bus.api.IEventBus;
import net.neoforged.neoforge.network.event.RegisterPayloadHandlersEvent;
import net.neoforged.neoforge.network.registration.NetworkRegistry;

import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.MethodOrderer;
import org.junit.jupiter.api.Order;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.TestMethodOrder;
import org.junit.jupiter.api.io.TempDir;

import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

import stubhost.HostPlayers;
import stubhost.net.MemoryPayloadSink;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

/**
 * Webcam gestures end to end on a generated stand-in for the pose model (the real one is not
 * shipped): the ONNX Runtime natives come out of the mod's classes through OnnxRuntimeLoader, the
 * stand-in webcam feeds GestureController, whose GesturePoseC2S crosses the payload codecs to the
 * server's rate-limited relay, and the relayed GesturePoseS2C reaches GestureState on a second
 * client and from there the model parts. Without the model, the Live page's gesture toggle goes
 * away after the first try. The model is written to the test classes only for the tests that need
 * it; GestureController keeps a failed model load for the rest of the JVM, so the test without the
 * model runs last.
 */
@TestMethodOrder(MethodOrderer.OrderAnnotation.class)
class GesturePipelineTest {

    // Alice faces the camera: her right arm out and a little up, her left arm down and out at 45°,
    // her nose a little towards her right ear and below the ears (x, y in ROI pixels).
    private static final float[] XY = new float[78];
    private static final float[] WORLD = new float[117];
    static {
        at(0, 134, 60);  at(7, 143, 55);  at(8, 113, 55);      // nose, ears
        at(11, 156, 100); at(12, 100, 100);                    // shoulders
        at(13, 180, 125); at(14, 70, 95);                      // elbows
        at(15, 206, 150); at(16, 40, 90);                      // wrists
        at(23, 146, 200); at(24, 110, 200);                    // hips
        world(11, 0.18f, -0.5f, 0f); world(12, -0.18f, -0.5f, 0f);
        world(13, 0.3f, -0.3f, 0f);  world(14, -0.45f, -0.55f, 0f);
        world(15, 0.45f, -0.1f, 0f); world(16, -0.72f, -0.6f, 0f);
        world(23, 0.1f, 0f, 0f);     world(24, -0.1f, 0f, 0f);
    }
    /** What GestureSolver makes of that: right 60 px out and 10 px up, left 50 out and 50 down. */
    private static final float RIGHT_RAISE = (float) Math.toDegrees(Math.atan2(60, -10));
    private static final float LEFT_RAISE = 45f;
    /** The nose 6 px off the 30 px ear span's middle: -(6/30)*2 of 25°; 5 px below: 5/30 of 25°. */
    private static final float HEAD_YAW = -10f;
    private static final float HEAD_PITCH = 25f * 5f / 30f;

    @TempDir
    static Path gameDir;
    private static Path model;

    private static void at(int i, float x, float y) {
        XY[i * 2] = x;
        XY[i * 2 + 1] = y;
    }

    private static void world(int i, float x, float y, float z) {
        WORLD[i * 3] = x;
        WORLD[i * 3 + 1] = y;
        WORLD[i * 3 + 2] = z;
    }

    @BeforeAll
    static void configDirAndModel() throws Exception {
        // The stand-in FMLPaths puts the config dir (natives, client config) under this property.
        System.setProperty("stubhost.gameDir", gameDir.toString());
        Path testClasses = Path.of(GesturePipelineTest.class.getProtectionDomain().getCodeSource().getLocation().toURI());
        model = testClasses.resolve("gesture/blazepose-landmark.onnx");
        Files.createDirectories(model.getParent());
        Files.write(model, TinyPoseModel.build(XY, WORLD));
    }

    @AfterAll
    static void removeModel() throws Exception {
        Files.deleteIfExists(model);
    }

    private static int[] frame(int value) {
        int[] rgb = new int[PoseEstimator.INPUT_SIZE * PoseEstimator.INPUT_SIZE * 3];
        Arrays.fill(rgb, value);
        return rgb;
    }

    /** What a connection does to a payload: its registered codec writes it and reads it back. */
    private static CustomPacketPayload overTheWire(CustomPacketPayload payload) {
        return NetworkRegistry.decode(payload.type().id(), NetworkRegistry.encode(payload));
    }

    @Test
    @Order(1)
    void estimatorRunsTheModelOnTheBundledRuntime() {
        PoseEstimator estimator = PoseEstimator.createOrNull();
        assertNotNull(estimator, () -> "ONNX Runtime: " + OnnxRuntimeLoader.unavailableReason());
        try {
            // The natives came out of /natives/<os>-<arch>/ into the config dir, and ORT loads them there.
            String arch = System.getProperty("os.arch");
            Path natives = gameDir.resolve("config/dorlalix/natives/linux-"
                    + (arch.equals("aarch64") || arch.equals("arm64") ? "aarch64" : "x86_64"));
            assertTrue(Files.isRegularFile(natives.resolve("libonnxruntime.so")));
            assertTrue(Files.isRegularFile(natives.resolve("libonnxruntime4j_jni.so")));
            assertEquals(natives.toAbsolutePath().toString(), System.getProperty("onnxruntime.native.path"));

            // Black frame: presence sigmoid(-1) < 0.5, nobody there.
            assertNull(estimator.infer(frame(0)));
            assertTrue(estimator.presence() < 0.5f);

            float[] screen = estimator.infer(frame(128));
            assertNotNull(screen);
            // x and y swap into (y, x) order, scaled by the ROI size; the score is the sigmoid.
            assertEquals(90 / 256f, screen[16 * 3]);
            assertEquals(40 / 256f, screen[16 * 3 + 1]);
            assertTrue(screen[16 * 3 + 2] > 0.99f);
            assertTrue(screen[20 * 3 + 2] < 0.01f);
            assertEquals(-0.72f, estimator.worldLandmarks()[16 * 3]);
        } finally {
            estimator.close();
        }
    }

    @Test
    @Order(2)
    void poseTravelsFromAlicesWebcamToHerArmsOnBobsScreen() throws Exception {
        try (WorkingDirConfig files = WorkingDirConfig.replace(
                "api_url=http://127.0.0.1:9\nvoice_bind_address=127.0.0.1\nvoice_relay_port=0\n")) {
            // The server: the mod, its payload handlers, Bob next to Alice and Carol far away.
            DorlaLix mod = new DorlaLix();
            mod.init();
            if (!NetworkRegistry.isRegistered(GesturePoseC2S.TYPE)) {
                IEventBus modBus = BusBuilder.builder().build();
                NeoForgeNetworkRegistration.install(modBus);
                modBus.post(new RegisterPayloadHandlersEvent());
            }
            MinecraftServer server = new MinecraftServer(25565);
            MemoryPayloadSink toAlice = new MemoryPayloadSink();
            MemoryPayloadSink toBob = new MemoryPayloadSink();
            MemoryPayloadSink toCarol = new MemoryPayloadSink();
            ServerPlayer alice = HostPlayers.join(server, "Alice", toAlice);
            ServerPlayer bob = HostPlayers.join(server, "Bob", toBob);
            HostPlayers.join(server, "Carol", toCarol).setPos(500, 64, 0);
            mod.getProximityTracker().tick(server);

            // Alice's client, whose payloads are kept as the server would read them.
            Minecraft aliceClient = new Minecraft(gameDir.resolve("alice").toFile());
            List<CustomPacketPayload> sent = new CopyOnWriteArrayList<>();
            ClientPacketListener aliceConnection = new ClientPacketListener(aliceClient, null);
            aliceConnection.setOutbound(new ClientPacketListener.Outbound() {
                @Override public void payload(CustomPacketPayload payload) { sent.add(overTheWire(payload)); }
                @Override public void chat(String message) { }
                @Override public void command(String command) { }
            });
            ClientLevel aliceLevel = new ClientLevel();
            aliceClient.enterWorld(aliceLevel, new LocalPlayer(aliceLevel, alice.getGameProfile(), aliceConnection),
                    aliceConnection);
            // The media layer as the Live page prepares it: LiveKit and the capture devices.
            assertTrue(DorlaLixMedia.ensureInitialized());
            DorlaLixMedia.ensureDevicesInitialized();
            VideoPublisher publisher = VideoPublisher.getInstance();

            assertTrue(GestureController.setEnabled(true).success(), GestureController::unavailableReason);
            assertTrue(publisher.holdsWebcamCapture(VideoPublisher.CaptureHolder.GESTURE));
            // The client tick (MinecraftClientMixin) drives the controller; the worker solves frames.
            UnlicensedServer.await(() -> {
                GestureController.tick();
                return !sent.isEmpty();
            });
            GestureController.setEnabled(false);
            assertFalse(publisher.holdsWebcamCapture(VideoPublisher.CaptureHolder.GESTURE));

            GesturePoseC2S pose = (GesturePoseC2S) sent.get(0);
            assertEquals(GesturePose.FLAG_RIGHT_ARM | GesturePose.FLAG_LEFT_ARM | GesturePose.FLAG_HEAD
                    | GesturePose.FLAG_TRACKING, pose.flags());
            assertEquals(GesturePose.quantize(RIGHT_RAISE), pose.rightArmRaise());
            assertEquals(GesturePose.quantize(LEFT_RAISE), pose.leftArmRaise());
            assertEquals(GesturePose.quantize(HEAD_YAW), pose.headYaw());
            assertEquals(GesturePose.quantize(HEAD_PITCH), pose.headPitch());
            assertEquals(0, pose.rightArmForward());

            // The relay: the second pose within 90 ms of the first is dropped; only Bob is near.
            long[] before = DorlaLixNetworking.gestureRelayStats();
            alice.connection.handleCustomPayload(pose);
            alice.connection.handleCustomPayload(pose);
            long[] after = DorlaLixNetworking.gestureRelayStats();
            assertEquals(1, after[1] - before[1], "rate limited");
            assertEquals(1, after[4] - before[4], "relayed");
            assertTrue(toAlice.payloads(GesturePoseS2C.class).isEmpty());
            assertTrue(toCarol.payloads(GesturePoseS2C.class).isEmpty());
            List<GesturePoseS2C> relayed = toBob.payloads(GesturePoseS2C.class);
            assertEquals(1, relayed.size());
            assertEquals(alice.getUUID(), relayed.get(0).playerUuid());

            // Bob's client, with Alice in its level.
            Minecraft bobClient = new Minecraft(gameDir.resolve("bob").toFile());
            ClientLevel bobLevel = new ClientLevel();
            ClientPacketListener bobConnection = new ClientPacketListener(bobClient, null);
            LocalPlayer bobPlayer = new LocalPlayer(bobLevel, bob.getGameProfile(), bobConnection);
            bobClient.enterWorld(bobLevel, bobPlayer, bobConnection);
            RemotePlayer aliceThere = new RemotePlayer(bobLevel, alice.getGameProfile());
            bobLevel.addEntity(aliceThere);
            assertNull(GestureState.getInterpolated(alice.getUUID()));

            NetworkRegistry.handle(overTheWire(relayed.get(0)), () -> bobPlayer);
            GesturePose remote = GestureState.getInterpolated(alice.getUUID());
            assertNotNull(remote);
            float rightRaise = GesturePose.dequantize(GesturePose.quantize(RIGHT_RAISE));
            float leftRaise = GesturePose.dequantize(GesturePose.quantize(LEFT_RAISE));
            float headYaw = GesturePose.dequantize(GesturePose.quantize(HEAD_YAW));
            assertEquals(rightRaise, remote.rightArmRaise);

            // Alice's avatar on Bob's screen: vanilla poses the model, then what PlayerModelMixin
            // adds at the TAIL of setupAnim.
            DorlaLixClientConfig.setGestureHeadOffset(true);
            try {
                PlayerModel playerModel = new PlayerModel(PlayerModel.createRoot(), false);
                AvatarRenderState state = new AvatarRenderState();
                state.id = aliceThere.getId();
                state.yRot = 20f;
                playerModel.setupAnim(state);
                GestureApplier.apply((LivingEntity) bobClient.level.getEntity(state.id), playerModel.head,
                        playerModel.hat, playerModel.rightArm, playerModel.leftArm,
                        playerModel.rightSleeve, playerModel.leftSleeve);

                assertEquals(Math.toRadians(rightRaise), playerModel.rightArm.zRot, 1e-4);
                assertEquals(-Math.toRadians(leftRaise), playerModel.leftArm.zRot, 1e-4);
                assertEquals(Math.toRadians(20f) + Math.toRadians(headYaw), playerModel.head.yRot, 1e-4);
                // The hat and sleeves are children of the head and arms: they turn with them, not twice.
                assertEquals(0f, playerModel.hat.yRot);
                assertEquals(0f, playerModel.rightSleeve.zRot);
            } finally {
                DorlaLixClientConfig.setGestureHeadOffset(false);
                GestureState.clear();
            }
        }
    }

    @Test
    @Order(3)
    void withoutTheModelTheLivePageDropsTheGestureToggleAfterTheFirstTry() throws Exception {
        // Drops the estimator an earlier test built; a failed load is what stays for the JVM.
        GestureController.shutdown();
        Files.deleteIfExists(model);
        Minecraft client = new Minecraft(gameDir.resolve("carol").toFile());
        ClientLevel level = new ClientLevel();
        ClientPacketListener connection = new ClientPacketListener(client, null);
        client.enterWorld(level, new LocalPlayer(level, GameProfile.offline("Carol"), connection), connection);

        HubScreen.open(null, HubScreen.PageId.LIVE);
        // Nothing has tried the model yet, so the page offers the toggle.
        KitToggle toggle = gestureToggle(client.gui.screen());
        assertNotNull(toggle);
        client.mouseClick(toggle.getX() + toggle.getWidth() / 2, toggle.getY() + toggle.getHeight() / 2, 0);

        assertTrue(GestureController.isUnavailable());
        assertFalse(GestureController.isEnabled());
        assertNull(gestureToggle(client.gui.screen()));
        // The model is loaded before the webcam lease, so the camera was never opened.
        assertEquals(PublisherState.IDLE, VideoPublisher.getInstance().getWebcamState());
    }

    private static KitToggle gestureToggle(Screen screen) {
        for (GuiEventListener child : screen.children()) {
            if (child instanceof KitToggle toggle
                    && toggle.getMessage().getString().equals("dorlalix.ui.live.gesture")) {
                return toggle;
            }
        }
        return null;
    }
}
