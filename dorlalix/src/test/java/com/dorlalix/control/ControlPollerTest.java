package com.dorlalix.control;

import com.dorlalix.config.DorlaLixConfig;
import com.dorlalix.testsupport.UnlicensedServer;
import com.dorlalix.testsupport.WorkingDirConfig;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import java.nio.file.Path;
import java.util.UUID;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertSame;
import static org.junit.jupiter.api.Assertions.assertTrue;

/**
 * ControlPoller against the backend stand-in. Web chat is a multi-party feature: behind the
 * refused licence the poller idles and opens no channel, so nothing reaches the web-chat calls
 * (register, drain, game chat, owner, delete) even though a key is present.
 */
class ControlPollerTest {

    @TempDir Path dir;

    @Test
    void behindTheRefusedLicenseNoChannelIsOpened() throws Exception {
        try (UnlicensedServer server = UnlicensedServer.withLapsedKey(dir);
             WorkingDirConfig files = WorkingDirConfig.replace(
                 "api_url=" + server.backend.url() + "\nallow_web_chat=true\n")) {
            DorlaLixConfig config = DorlaLixConfig.load();
            assertEquals(server.backend.url(), config.getApiUrl());
            ControlPoller poller = new ControlPoller(config, server.licenseManager);
            poller.start(null);
            try {
                assertSame(poller, ControlPoller.current());
                // The loop's first pass finds the refused licence and idles.
                Thread.sleep(500);
                UUID streamer = UUID.randomUUID();
                poller.setStreamer(streamer, "Steve");
                poller.postGameChat("Steve", "hello web");

                assertEquals(-1, poller.deleteMessage(1).join(), "no channel, so nothing to delete from");
                assertEquals(streamer, poller.ownerUuid());
                assertTrue(server.backend.served().stream().noneMatch(s -> s.path().startsWith("/live/")),
                    "no web-chat call reached the backend");
            } finally {
                poller.stop();
            }
            assertNull(ControlPoller.current());
        }
    }
}
