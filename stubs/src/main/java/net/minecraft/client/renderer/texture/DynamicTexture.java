// Stand-in for the host (dynamic texture): a CPU-side NativeImage the mod writes frames into; upload
// copies it to the "GPU" side (an image the GUI blit draws), as a real upload copies to VRAM.
package net.minecraft.client.renderer.texture;

import java.awt.image.BufferedImage;

import com.mojang.blaze3d.platform.NativeImage;

public class DynamicTexture extends AbstractTexture {
    private final String label;
    private NativeImage pixels;
    private volatile BufferedImage uploaded;
    private long uploadCount;

    public DynamicTexture(String label, int width, int height, boolean useCalloc) {
        this.label = label;
        this.pixels = new NativeImage(width, height, useCalloc);
    }

    public DynamicTexture(String label, NativeImage pixels) {
        this.label = label;
        this.pixels = pixels;
    }

    public NativeImage getPixels() {
        return pixels;
    }

    public void setPixels(NativeImage pixels) {
        if (this.pixels != null && this.pixels != pixels) {
            this.pixels.close();
        }
        this.pixels = pixels;
    }

    public void upload() {
        if (pixels == null || pixels.isClosed()) {
            throw new IllegalStateException("Trying to upload a closed texture: " + label);
        }
        uploaded = pixels.toBufferedImage();
        uploadCount++;
    }

    public String getLabel() {
        return label;
    }

    /** Host helper: how many uploads happened (tests and the launcher's texture report). */
    public long uploadCount() {
        return uploadCount;
    }

    @Override
    public BufferedImage uploadedImage() {
        return uploaded;
    }

    @Override
    public void close() {
        if (pixels != null) {
            pixels.close();
            pixels = null;
        }
        uploaded = null;
    }

    @Override
    public String toString() {
        return "DynamicTexture[" + label + "]";
    }
}
