package com.dorlalix.client.ui.kit.adapter;

import com.dorlalix.client.ui.hub.modal.WrongPlatformModal;
import com.dorlalix.client.ui.kit.core.ModalHostScreen;

import net.minecraft.client.Minecraft;
import net.minecraft.client.input.KeyEvent;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import java.nio.file.Path;

import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

/** Keys reach the kit before the vanilla dispatch, so Escape unwinds the top modal first. */
class KitScreenBaseTest {

    @TempDir
    Path gameDir;

    @Test
    void escapeClosesTheModalThroughTheKit() {
        Minecraft mc = new Minecraft(gameDir.toFile());
        ModalHostScreen host = new ModalHostScreen(null,
                new WrongPlatformModal("linux-x86_64", "linux-aarch64"));
        mc.gui.setScreen(host);
        assertTrue(host.hasModal());

        // Vanilla alone would close the screen with the modal still on its stack.
        assertTrue(host.keyPressed(KeyEvent.of(KeyEvent.KEY_ESCAPE, 0)));
        assertFalse(host.hasModal());
        assertNull(mc.gui.screen());
    }
}
