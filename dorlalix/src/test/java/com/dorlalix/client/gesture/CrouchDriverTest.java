package com.dorlalix.client.gesture;

import com.dorlalix.client.config.DorlaLixClientConfig;
import com.mojang.authlib.GameProfile;

import net.minecraft.client.Minecraft;
import net.minecraft.client.multiplayer.ClientLevel;
import net.minecraft.client.multiplayer.ClientPacketListener;
import net.minecraft.client.player.LocalPlayer;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import java.nio.file.Path;

import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

/**
 * Duck to Crouch: a shoulder drop of 12% of the torso height held for 200 ms presses sneak; only a
 * return to within 6% lets go of it.
 */
class CrouchDriverTest {

    @TempDir
    Path gameDir;

    @BeforeEach
    void crouchOn() {
        System.setProperty("stubhost.gameDir", gameDir.toString());
        DorlaLixClientConfig.setGestureCrouch(true);
    }

    @AfterEach
    void crouchOff() {
        DorlaLixClientConfig.setGestureCrouch(false);
    }

    /** World landmarks (hip-centred, y down) with both shoulders this high above the hips. */
    private static float[] shoulders(float height) {
        float[] world = new float[117];
        world[11 * 3 + 1] = -height;
        world[12 * 3 + 1] = -height;
        return world;
    }

    @Test
    void aHeldDuckPressesSneakUntilTheShouldersComeBackUp() throws Exception {
        Minecraft client = new Minecraft(gameDir.toFile());
        ClientLevel level = new ClientLevel();
        ClientPacketListener connection = new ClientPacketListener(client, null);
        LocalPlayer player = new LocalPlayer(level, GameProfile.offline("Alice"), connection);
        client.enterWorld(level, player, connection);
        CrouchDriver crouch = new CrouchDriver();

        crouch.update(shoulders(0.5f), null, null, true);   // the first sample is the neutral height
        // 0.07 / 0.43 = 16% down, but back up before 200 ms: sway, not a duck.
        crouch.update(shoulders(0.43f), null, null, true);
        crouch.update(shoulders(0.5f), null, null, true);
        Thread.sleep(210);
        crouch.update(shoulders(0.43f), null, null, true);
        assertFalse(crouch.isCrouching());
        Thread.sleep(210);
        crouch.update(shoulders(0.43f), null, null, true);
        assertTrue(crouch.isCrouching());

        crouch.applyTick();
        assertTrue(player.isShiftKeyDown());

        // 9% down is under the entry drop but over the exit one: still crouching.
        crouch.update(shoulders(0.46f), null, null, true);
        assertTrue(crouch.isCrouching());
        // 4% down: up again.
        crouch.update(shoulders(0.48f), null, null, true);
        assertFalse(crouch.isCrouching());
    }

    @Test
    void losingThePersonLetsGo() throws Exception {
        CrouchDriver crouch = new CrouchDriver();
        crouch.update(shoulders(0.5f), null, null, true);
        crouch.update(shoulders(0.43f), null, null, true);
        Thread.sleep(210);
        crouch.update(shoulders(0.43f), null, null, true);
        assertTrue(crouch.isCrouching());

        crouch.update(null, null, null, false);
        assertFalse(crouch.isCrouching());
    }
}
