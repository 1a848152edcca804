package com.dorlalix.client.ui.hub;

import com.dorlalix.client.DorlaLixClientState;
import com.dorlalix.client.capture.NativeDownloadState;
import com.dorlalix.client.capture.NativeDownloader;
import com.dorlalix.client.config.DorlaLixClientConfig;
import com.dorlalix.testsupport.ClientInWorld;

import java.io.IOException;
import java.lang.reflect.Field;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Set;

import net.minecraft.client.Minecraft;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

/**
 * Opening the hub in a world resolves its gate modals, the first that applies winning: wrong
 * platform, version mismatch, native setup, post-session card. Each open shows at most one.
 */
class GateResolverTest {

    // What each gate modal offers the user, by translation key.
    private static final Set<String> WRONG_PLATFORM = Set.of("dorlalix.ui.common.back", "dorlalix.ui.common.get_dorlalix");
    private static final Set<String> VERSION_MISMATCH = Set.of("dorlalix.ui.common.back", "dorlalix.ui.common.get_dorlalix",
            "dorlalix.ui.common.discord");
    private static final Set<String> POST_SESSION = Set.of("dorlalix.support.postsession.later",
            "dorlalix.support.postsession.support");

    @TempDir
    static Path gameDir;

    @BeforeAll
    static void isolatedGameDir() throws IOException {
        System.setProperty("stubhost.gameDir", gameDir.toString());
        Files.createDirectories(gameDir.resolve("config"));
    }

    @BeforeEach
    void joinedWithNativesReady() {
        DorlaLixClientState.reset();
        DorlaLixClientState.setHandshakeState(DorlaLixClientState.HandshakeState.RECEIVED);
        DorlaLixClientState.setServerProtocolVersion(7);
        // Native setup done for this session, so that gate stays out of the way.
        NativeDownloadState.markPreInstalled(NativeDownloader.currentPlatform(), "0.21.2");
        DorlaLixClientConfig.recordPostSessionCardShown(0L);
        DorlaLixClientConfig.markPostSessionPending(30L * 60_000L);
    }

    @AfterEach
    void noCardLeft() throws ReflectiveOperationException {
        unlatchPlatformMismatch();
        DorlaLixClientConfig.clearPostSessionPending();
    }

    private static void unlatchPlatformMismatch() throws ReflectiveOperationException {
        // The latch has no reset (the jar's platform never changes in a game); other tests share
        // this JVM.
        Field latch = DorlaLixClientState.class.getDeclaredField("platformMismatch");
        latch.setAccessible(true);
        latch.setBoolean(null, false);
    }

    @Test
    void theFirstGateThatAppliesWinsOnePerOpen() throws ReflectiveOperationException {
        ClientInWorld client = new ClientInWorld(gameDir);
        DorlaLixClientState.markPlatformMismatch("linux-x86_64", "linux-aarch64");
        DorlaLixClientState.setServerModVersion("0.19.0");
        DorlaLixClientState.setServerProtocolVersion(6);

        HubScreen.open(null, HubScreen.PageId.HOW_IT_WORKS);
        assertEquals(WRONG_PLATFORM, client.keys());
        // A later gate waits; the pending card is not used up.
        assertTrue(DorlaLixClientConfig.isPostSessionPending());

        unlatchPlatformMismatch();
        HubScreen.open(null, HubScreen.PageId.HOW_IT_WORKS);
        assertEquals(VERSION_MISMATCH, client.keys());
        assertTrue(DorlaLixClientConfig.isPostSessionPending());

        DorlaLixClientState.setServerProtocolVersion(7);
        HubScreen.open(null, HubScreen.PageId.HOW_IT_WORKS);
        assertEquals(POST_SESSION, client.keys());
        // The card is shown once: the next open has no modal.
        assertFalse(DorlaLixClientConfig.isPostSessionPending());
        HubScreen.open(null, HubScreen.PageId.HOW_IT_WORKS);
        assertTrue(client.keys().contains("dorlalix.ui.hub.close"));
    }

    @Test
    void noGateOutsideAWorld() {
        Minecraft mc = new Minecraft(gameDir.toFile());
        DorlaLixClientState.setServerProtocolVersion(6);
        HubScreen hub = new HubScreen(null, HubScreen.PageId.HOW_IT_WORKS);
        mc.gui.setScreen(hub);
        assertFalse(hub.hasModal());
        assertTrue(DorlaLixClientConfig.isPostSessionPending());
    }
}
