// Stand-in for the host (screenshots): renders the current frame (HUD layers, open screen, tooltip,
// toasts) and writes it as a PNG; the headless client's way to show what a player would see.
package net.minecraft.client;

import java.awt.image.BufferedImage;
import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.time.LocalDateTime;
import java.time.format.DateTimeFormatter;

import javax.imageio.ImageIO;

public final class Screenshot {
    private static final DateTimeFormatter NAME = DateTimeFormatter.ofPattern("yyyy-MM-dd_HH.mm.ss.SSS");

    private Screenshot() {}

    /** The current frame as an image of the framebuffer size. */
    public static BufferedImage takeScreenshot(Minecraft minecraft) {
        return minecraft.renderFrame();
    }

    /** Renders the current frame and writes it to file (parent folders are created). */
    public static Path grab(Minecraft minecraft, Path file) throws IOException {
        BufferedImage image = takeScreenshot(minecraft);
        Path parent = file.toAbsolutePath().getParent();
        if (parent != null) {
            Files.createDirectories(parent);
        }
        if (!ImageIO.write(image, "png", file.toFile())) {
            throw new IOException("no PNG writer");
        }
        System.out.println("[client] screenshot " + file.toAbsolutePath());
        return file;
    }

    /** Renders the current frame into gameDirectory/screenshots/<date>.png. */
    public static Path grab(Minecraft minecraft) throws IOException {
        Path file = minecraft.gameDirectory.toPath().resolve("screenshots").resolve(LocalDateTime.now().format(NAME) + ".png");
        return grab(minecraft, file);
    }
}
