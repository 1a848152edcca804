package com.dorlalix.client;

import com.dorlalix.block.DisplayAppearance;
import com.dorlalix.block.DisplayBlockEntity;
import com.dorlalix.client.config.DorlaLixClientConfig;
import com.dorlalix.client.ui.hub.DisplayConfigScreen;
import com.dorlalix.network.payloads.DisplayAppearanceC2S;
import com.dorlalix.network.payloads.DisplaySettingsC2S;
import com.dorlalix.testsupport.ClientInWorld;
import com.dorlalix.testsupport.DisplayHost;

import java.lang.reflect.Field;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.List;

import net.minecraft.core.BlockPos;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.InteractionResult;
import net.minecraft.world.phys.BlockHitResult;
import net.minecraft.world.phys.Vec3;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertInstanceOf;

/**
 * Right-clicking a display opens its settings; the user's saved defaults are applied (and sent to
 * the server) only to a block still on the built-in values, never to one already tuned.
 */
class DisplayBlockSetupTest {

    private static final BlockPos FRESH = new BlockPos(0, 64, 3);
    private static final BlockPos TUNED = new BlockPos(8, 64, 3);

    private Path file;
    private byte[] saved;

    @BeforeEach
    void keepTheConfig() throws Exception {
        Field path = DorlaLixClientConfig.class.getDeclaredField("CONFIG_PATH");
        path.setAccessible(true);
        file = (Path) path.get(null);
        saved = Files.exists(file) ? Files.readAllBytes(file) : null;
    }

    @AfterEach
    void putBack() throws Exception {
        // The settings are static: without this, later saves would write these defaults.
        Field custom = DorlaLixClientConfig.class.getDeclaredField("hasCustomDisplayDefaults");
        custom.setAccessible(true);
        custom.setBoolean(null, false);
        if (saved != null) Files.write(file, saved);
        else Files.deleteIfExists(file);
    }

    private static InteractionResult rightClick(ClientInWorld client, BlockPos pos) {
        return DisplayBlockSetup.handleRightClick(client.player, client.mc.level, InteractionHand.MAIN_HAND,
                new BlockHitResult(Vec3.atCenterOf(pos), pos));
    }

    @Test
    void savedDefaultsGoToAFreshBlockOnly(@TempDir Path dir) {
        ClientInWorld client = new ClientInWorld(dir);
        DorlaLixClientConfig.saveDisplayDefaults(8, 4, 0.7f, 1.0f, 90, 0, 2, 0, "GLOBAL",
                DisplayAppearance.BRICKS.ordinal(), true);
        client.mc.level.setBlockAndUpdate(FRESH, DisplayHost.displayState());
        client.mc.level.setBlockAndUpdate(TUNED, DisplayHost.displayState());
        DisplayBlockEntity tuned = (DisplayBlockEntity) client.mc.level.getBlockEntity(TUNED);
        tuned.setBrightness(0.9f);

        assertEquals(InteractionResult.SUCCESS, rightClick(client, FRESH));
        assertInstanceOf(DisplayConfigScreen.class, client.mc.gui.screen());
        DisplaySettingsC2S settings = client.sent(DisplaySettingsC2S.class).getFirst();
        assertEquals(List.of(FRESH, 8, 4, 90, 2), List.of(settings.pos(), settings.displayWidth(),
                settings.displayHeight(), settings.rotation(), settings.projectionDistance()));
        assertEquals("GLOBAL", settings.audioMode());
        assertEquals(List.of(new DisplayAppearanceC2S(FRESH, DisplayAppearance.BRICKS.ordinal())),
                client.sent(DisplayAppearanceC2S.class));

        assertEquals(InteractionResult.SUCCESS, rightClick(client, TUNED));
        assertEquals(1, client.sent(DisplaySettingsC2S.class).size(), "the tuned block sends nothing");
        assertEquals(List.of(5, 0.9f), List.of(tuned.getDisplayWidth(), tuned.getBrightness()));
    }
}
