package com.dorlalix.client;

import com.dorlalix.client.ui.hub.HubScreen;

import java.nio.file.Path;

import net.minecraft.client.Minecraft;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertInstanceOf;
import static org.junit.jupiter.api.Assertions.assertNull;

/** The menu key (SDL3 scancode 52, the apostrophe) opens the hub on its Live page. */
class DorlaLixKeyBindingsTest {

    @TempDir
    Path gameDir;

    @Test
    void theMenuKeyOpensTheHubOnTheLivePageAndEscapeClosesIt() {
        Minecraft mc = new Minecraft(gameDir.toFile());
        // The binding exists (the game has it from RegisterKeyMappingsEvent) with its default key.
        assertEquals(52, DorlaLixKeyBindings.OPEN_MENU_KEY.getKey());
        // With no screen open the key goes to the bindings; the client tick then reads them.
        mc.keyTap(52);
        DorlaLixKeyBindings.handleTick(mc);

        HubScreen hub = assertInstanceOf(HubScreen.class, mc.gui.screen());
        assertEquals(HubScreen.PageId.LIVE, hub.currentPage());

        mc.keyTap(41);
        assertNull(mc.gui.screen());
    }
}
