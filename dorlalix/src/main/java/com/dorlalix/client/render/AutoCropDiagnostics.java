package com.dorlalix.client.render;

import com.dorlalix.client.DorlaLixClient;
import com.dorlalix.client.config.DorlaLixClientConfig;

import java.awt.image.BufferedImage;
import java.nio.ByteBuffer;
import java.nio.file.Files;
import java.nio.file.Path;
import java.time.LocalDateTime;
import java.time.format.DateTimeFormatter;
import java.util.concurrent.atomic.AtomicInteger;

import javax.imageio.ImageIO;

import net.minecraft.client.Minecraft;

/**
 * Auto-crop diagnostics. Every letterbox state transition logs a line; when the auto-crop
 * frame-dump config option is on, the frame that triggered it is also written as a PNG under
 * {@code <game dir>/config/dorlalix/autocrop-dumps/}. Frames are copied on the calling thread
 * and written off-thread; dumping is bounded so a chattering detector can't flood the disk.
 */
public final class AutoCropDiagnostics {

    private AutoCropDiagnostics() {}

    private static final int MAX_DUMPS = 20;

    private static final AtomicInteger dumps = new AtomicInteger();
    private static volatile boolean installed = false;

    /** Installs the transition listener once. */
    public static synchronized void install() {
        // Checked and set under the class lock, so repeated calls register the listener only once.
        if (installed) return;
        installed = true;
        LetterboxDetector.setTransitionListener(AutoCropDiagnostics::onTransition);
    }

    private static void onTransition(String trackId, String message, ByteBuffer rgba, int width, int height) {
        String shortId = trackId.length() > 8 ? trackId.substring(trackId.length() - 8) : trackId;
        DorlaLixClient.LOGGER.info("[AutoCrop] …{} {}", shortId, message);

        // Only dump frames when diagnostics are turned on.
        if (!DorlaLixClientConfig.isAutoCropDumpFrames()) return;
        // Counts every attempt, including ones later rejected for a short buffer, so at most
        // MAX_DUMPS threads are ever started per session.
        if (dumps.incrementAndGet() > MAX_DUMPS) return;
        int size = width * height * 4;
        // A buffer smaller than width*height*4 bytes cannot hold a full RGBA frame; the dump is
        // skipped instead of reading past the end.
        if (rgba.capacity() < size) return;

        // The caller may reuse or free the buffer after returning, so the bytes are copied before
        // handing off; absolute get(i) leaves the buffer position unchanged.
        byte[] copy = new byte[size]; // copy here; png it off-thread
        for (int i = 0; i < size; i++) copy[i] = rgba.get(i);

        // Any message without "(expand" is filed as a contraction.
        String reason = message.contains("(expand") ? "expand" : "contract";
        String stamp = LocalDateTime.now().format(DateTimeFormatter.ofPattern("yyyyMMdd-HHmmss-SSS"));
        String name = shortId + "-" + stamp + "-" + reason + ".png";
        // A new daemon thread per dump, so PNG encoding never blocks the caller or keeps the JVM
        // alive at exit.
        Thread t = new Thread(() -> writePng(copy, width, height, name), "dorlalix-autocrop-dump");
        t.setDaemon(true);
        t.start();
    }

    private static void writePng(byte[] rgba, int width, int height, String name) {
        try {
            Path dir = Minecraft.getInstance().gameDirectory.toPath()
                    .resolve("config").resolve("dorlalix").resolve("autocrop-dumps");
            Files.createDirectories(dir);
            BufferedImage img = new BufferedImage(width, height, BufferedImage.TYPE_INT_RGB);
            int[] row = new int[width];
            for (int y = 0; y < height; y++) {
                int base = y * width * 4;
                for (int x = 0; x < width; x++) {
                    int o = base + x * 4;
                    // Alpha is dropped: bytes R, G, B go to bits 23-16, 15-8 and 7-0 of an opaque
                    // RGB pixel.
                    row[x] = ((rgba[o] & 0xFF) << 16) | ((rgba[o + 1] & 0xFF) << 8) | (rgba[o + 2] & 0xFF);
                }
                img.setRGB(0, y, width, 1, row, 0, width);
            }
            Path out = dir.resolve(name);
            ImageIO.write(img, "png", out.toFile());
            DorlaLixClient.LOGGER.info("[AutoCrop] frame dumped to {}", out);
        } catch (Exception e) {
            // Any failure, including I/O, only logs a warning; the dump is lost and nothing is
            // retried.
            DorlaLixClient.LOGGER.warn("[AutoCrop] frame dump failed: {}", e.toString());
        }
    }
}
