package com.dorlalix.control;

import com.dorlalix.config.DorlaLixConfig;
import com.dorlalix.testsupport.UnlicensedServer;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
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

    /** DorlaLixConfig reads this file relative to the working directory. */
    private static final Path CONFIG_FILE = Path.of("config/dorlalix/config.properties");

    @TempDir Path dir;
    private String savedConfig;
    private boolean createdConfigDir;

    @BeforeEach
    void saveConfig() throws Exception {
        savedConfig = Files.exists(CONFIG_FILE) ? Files.readString(CONFIG_FILE, StandardCharsets.UTF_8) : null;
        createdConfigDir = !Files.exists(Path.of("config"));
    }

    @AfterEach
    void restoreConfig() throws Exception {
        if (savedConfig != null) {
            Files.writeString(CONFIG_FILE, savedConfig, StandardCharsets.UTF_8);
        } else {
            Files.deleteIfExists(CONFIG_FILE);
            if (createdConfigDir) {
                deleteIfEmpty(CONFIG_FILE.getParent());
                deleteIfEmpty(Path.of("config"));
            }
        }
    }

    private static void deleteIfEmpty(Path directory) throws Exception {
        try {
            Files.deleteIfExists(directory);
        } catch (java.nio.file.DirectoryNotEmptyException othersFilesInside) {
            // something else keeps files there; leave it
        }
    }

    private static DorlaLixConfig configFor(String apiUrl) throws Exception {
        Files.createDirectories(CONFIG_FILE.getParent());
        Files.writeString(CONFIG_FILE, "api_url=" + apiUrl + "\nallow_web_chat=true\n", StandardCharsets.UTF_8);
        return DorlaLixConfig.load();
    }

    @Test
    void behindTheRefusedLicenseNoChannelIsOpened() throws Exception {
        try (UnlicensedServer server = UnlicensedServer.withLapsedKey(dir)) {
            DorlaLixConfig config = configFor(server.backend.url());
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
