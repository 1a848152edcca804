package com.dorlalix.client;

import com.dorlalix.client.config.DorlaLixClientConfig;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;

import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

/**
 * Screen and camera streams make one session, whatever the order of VideoPublisher's reports;
 * its end asks for the post-session card unless the card was shown within the cooldown.
 */
class SessionTrackerTest {

    @TempDir
    static Path gameDir;

    @BeforeAll
    static void isolatedGameDir() throws IOException {
        // The stand-in FMLPaths resolves the config dir (where the client config is saved) here;
        // the loader creates that folder before any mod runs.
        System.setProperty("stubhost.gameDir", gameDir.toString());
        Files.createDirectories(gameDir.resolve("config"));
    }

    @BeforeEach
    void noPendingCard() {
        DorlaLixClientState.reset();
        DorlaLixClientConfig.clearPostSessionPending();
        DorlaLixClientConfig.recordPostSessionCardShown(0L);
    }

    @Test
    void overlappingStreamsEndAsOneSessionWhenTheLastStops() {
        // Screen goes live, then the camera; the screen publication is detached and attached
        // again, which reports another start.
        DorlaLixClientState.setScreenSharing(true);
        SessionTracker.onStreamStart();
        DorlaLixClientState.setCameraOn(true);
        SessionTracker.onStreamStart();
        SessionTracker.onStreamStart();

        // The callers stop the stream first and clear its flag after.
        SessionTracker.onStreamEnd();
        DorlaLixClientState.setScreenSharing(false);
        assertFalse(DorlaLixClientConfig.isPostSessionPending());

        SessionTracker.onStreamEnd();
        DorlaLixClientState.setCameraOn(false);
        assertTrue(DorlaLixClientConfig.isPostSessionPending());
    }

    @Test
    void disconnectStoppingBothStreamsEndsTheSession() {
        // On disconnect both streams stop before the client state is reset.
        DorlaLixClientState.setScreenSharing(true);
        DorlaLixClientState.setCameraOn(true);
        SessionTracker.onStreamStart();
        SessionTracker.onStreamStart();

        SessionTracker.onStreamEnd();
        assertFalse(DorlaLixClientConfig.isPostSessionPending());
        SessionTracker.onStreamEnd();
        assertTrue(DorlaLixClientConfig.isPostSessionPending());
    }

    @Test
    void aStopWithoutAPublishedStreamIsNoSession() {
        DorlaLixClientState.setScreenSharing(true);
        SessionTracker.onStreamEnd();
        assertFalse(DorlaLixClientConfig.isPostSessionPending());
    }

    @Test
    void noCardWithinTheCooldown() {
        DorlaLixClientConfig.recordPostSessionCardShown(System.currentTimeMillis());
        DorlaLixClientState.setCameraOn(true);
        SessionTracker.onStreamStart();
        SessionTracker.onStreamEnd();
        assertFalse(DorlaLixClientConfig.isPostSessionPending());
    }
}
