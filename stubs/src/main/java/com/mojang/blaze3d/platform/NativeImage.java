// Stand-in for the host (Blaze3D native image): an RGBA8 pixel buffer in native memory, so the mod
// can memcpy frames into getPointer() with LWJGL MemoryUtil as it does on the real client.
package com.mojang.blaze3d.platform;

import java.awt.image.BufferedImage;

import org.lwjgl.system.MemoryUtil;

public final class NativeImage implements AutoCloseable {
    private final int width;
    private final int height;
    private final long size;
    private long pointer;

    public NativeImage(int width, int height, boolean useCalloc) {
        if (width <= 0 || height <= 0) {
            throw new IllegalArgumentException("Invalid texture size: " + width + "x" + height);
        }
        this.width = width;
        this.height = height;
        this.size = (long) width * height * 4L;
        // Both paths give zeroed memory here; the flag only mirrors the caller's choice.
        this.pointer = useCalloc ? MemoryUtil.nmemCalloc(1L, size) : MemoryUtil.nmemAlloc(size);
        if (pointer == 0L) {
            throw new OutOfMemoryError("NativeImage " + width + "x" + height);
        }
        if (!useCalloc) {
            MemoryUtil.memSet(pointer, 0, size);
        }
    }

    public int getWidth() {
        return width;
    }

    public int getHeight() {
        return height;
    }

    /** Address of the first pixel: rows top to bottom, 4 bytes R, G, B, A per pixel. */
    public long getPointer() {
        checkAllocated();
        return pointer;
    }

    /** The pixel as ARGB. */
    public int getPixel(int x, int y) {
        long at = offset(x, y);
        int r = MemoryUtil.memGetByte(at) & 0xFF;
        int g = MemoryUtil.memGetByte(at + 1) & 0xFF;
        int b = MemoryUtil.memGetByte(at + 2) & 0xFF;
        int a = MemoryUtil.memGetByte(at + 3) & 0xFF;
        return (a << 24) | (r << 16) | (g << 8) | b;
    }

    /** Sets the pixel from ARGB. */
    public void setPixel(int x, int y, int argb) {
        long at = offset(x, y);
        MemoryUtil.memPutByte(at, (byte) (argb >>> 16));
        MemoryUtil.memPutByte(at + 1, (byte) (argb >>> 8));
        MemoryUtil.memPutByte(at + 2, (byte) argb);
        MemoryUtil.memPutByte(at + 3, (byte) (argb >>> 24));
    }

    /** Fills a rectangle with one ARGB colour. */
    public void fillRect(int x, int y, int w, int h, int argb) {
        for (int yy = y; yy < y + h; yy++) {
            for (int xx = x; xx < x + w; xx++) {
                setPixel(xx, yy, argb);
            }
        }
    }

    /** Host helper: a copy of the pixels as an ARGB image (what an upload to the "GPU" keeps). */
    public BufferedImage toBufferedImage() {
        checkAllocated();
        BufferedImage image = new BufferedImage(width, height, BufferedImage.TYPE_INT_ARGB);
        int[] row = new int[width];
        for (int y = 0; y < height; y++) {
            long at = pointer + (long) y * width * 4L;
            for (int x = 0; x < width; x++, at += 4) {
                int r = MemoryUtil.memGetByte(at) & 0xFF;
                int g = MemoryUtil.memGetByte(at + 1) & 0xFF;
                int b = MemoryUtil.memGetByte(at + 2) & 0xFF;
                int a = MemoryUtil.memGetByte(at + 3) & 0xFF;
                row[x] = (a << 24) | (r << 16) | (g << 8) | b;
            }
            image.setRGB(0, y, width, 1, row, 0, width);
        }
        return image;
    }

    public boolean isClosed() {
        return pointer == 0L;
    }

    @Override
    public void close() {
        if (pointer != 0L) {
            MemoryUtil.nmemFree(pointer);
            pointer = 0L;
        }
    }

    private long offset(int x, int y) {
        checkAllocated();
        if (x < 0 || y < 0 || x >= width || y >= height) {
            throw new IllegalArgumentException("(" + x + ", " + y + ") outside of " + width + "x" + height);
        }
        return pointer + ((long) y * width + x) * 4L;
    }

    private void checkAllocated() {
        if (pointer == 0L) {
            throw new IllegalStateException("Image is not allocated.");
        }
    }
}
