package com.dorlalix.client.config;

import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import java.lang.reflect.Field;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.UUID;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

/**
 * How dorlalix-client.json is read and written: load() applies what the file holds over the
 * current values (migrating old keys, skipping only the bad entries), save() writes the optional
 * parts only when they are set. The settings are static, so each test puts back what it changed.
 */
class DorlaLixClientConfigTest {

    private static final UUID FRIEND = UUID.fromString("6f1c2a3b-0000-4000-8000-000000000001");

    private Path file;
    private byte[] saved;

    @BeforeEach
    void keepTheFile() throws Exception {
        // The class fixes its path once, from the config dir at the time it was first used.
        Field path = DorlaLixClientConfig.class.getDeclaredField("CONFIG_PATH");
        path.setAccessible(true);
        file = (Path) path.get(null);
        saved = Files.exists(file) ? Files.readAllBytes(file) : null;
        Files.createDirectories(file.getParent());
    }

    @AfterEach
    void putBack() throws Exception {
        DorlaLixClientConfig.setVoiceActivationMode("OPEN_MIC");
        DorlaLixClientConfig.setWebcamSide(DorlaLixClientConfig.WebcamSide.RIGHT);
        DorlaLixClientConfig.setSelfViewSize(DorlaLixClientConfig.SelfViewSize.MEDIUM);
        DorlaLixClientConfig.setVoicePlayerVolume(FRIEND, 1.0f);
        if (saved != null) Files.write(file, saved);
        else Files.deleteIfExists(file);
    }

    private void load(String json) throws Exception {
        Files.writeString(file, json, StandardCharsets.UTF_8);
        DorlaLixClientConfig.load();
    }

    @Test
    void loadMovesOldVoiceSettingsToTheCurrentModes() throws Exception {
        load("{\"voicePushToTalk\": true}");
        assertTrue(DorlaLixClientConfig.isVoicePushToTalk());

        // A stored mode wins over the old flag; its retired VOICE_ACTIVATED value becomes OPEN_MIC.
        load("{\"voiceActivationMode\": \"VOICE_ACTIVATED\", \"voicePushToTalk\": true}");
        assertEquals("OPEN_MIC", DorlaLixClientConfig.getVoiceActivationMode());
    }

    @Test
    void aBadEntryIsSkippedAndTheRestLoads() throws Exception {
        DorlaLixClientConfig.setWebcamSide(DorlaLixClientConfig.WebcamSide.LEFT);
        load("{\"webcamSide\": \"UP\", \"selfViewSize\": \"SMALL\","
            + " \"voicePlayerVolumes\": {\"not-a-uuid\": 0.5, \"" + FRIEND + "\": 0.25}}");

        assertEquals(DorlaLixClientConfig.WebcamSide.LEFT, DorlaLixClientConfig.getWebcamSide());
        assertEquals(DorlaLixClientConfig.SelfViewSize.SMALL, DorlaLixClientConfig.getSelfViewSize());
        assertEquals(0.25f, DorlaLixClientConfig.getVoicePlayerVolume(FRIEND));
    }

    @Test
    void aPlayerVolumeIsWrittenOnlyWhileItDiffersFromFull() throws Exception {
        DorlaLixClientConfig.setVoicePlayerVolume(FRIEND, 2.5f);
        JsonObject written = JsonParser.parseString(Files.readString(file)).getAsJsonObject();
        // Clamped to the sliders' 0..2 range.
        assertEquals(2.0f, written.getAsJsonObject("voicePlayerVolumes").get(FRIEND.toString()).getAsFloat());

        DorlaLixClientConfig.setVoicePlayerVolume(FRIEND, 1.0f);
        written = JsonParser.parseString(Files.readString(file)).getAsJsonObject();
        assertFalse(written.has("voicePlayerVolumes"));
    }
}
