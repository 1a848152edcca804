package com.dorlalix.client.screen;

import java.awt.image.BufferedImage;
import java.nio.file.Path;

import net.minecraft.client.Minecraft;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import static org.junit.jupiter.api.Assertions.assertTrue;

/** The card shown after a session: its gold heading and white body are drawn. */
class PostSessionCardScreenTest {

    @Test
    void headingAndBodyAreDrawn(@TempDir Path dir) {
        Minecraft mc = new Minecraft(dir.toFile());
        mc.gui.setScreen(new PostSessionCardScreen(null, 25 * 60_000L));
        BufferedImage frame = mc.renderFrame();

        // The heading and body sit in the panel's upper half, its buttons in the lower.
        int gold = 0, white = 0;
        for (int y = 0; y < frame.getHeight() / 2; y++) {
            for (int x = 0; x < frame.getWidth(); x++) {
                int rgb = frame.getRGB(x, y) & 0xFFFFFF;
                if (rgb == 0xFFD700) gold++;
                if (rgb == 0xFFFFFF) white++;
            }
        }
        assertTrue(gold > 0, "the heading");
        assertTrue(white > 0, "the body");
    }
}
