// Stand-in for the host (game window): the headless client has no window, only a framebuffer size
// and a GUI scale that the frame renderer and the mod's overlays read.
package com.mojang.blaze3d.platform;

public final class Window {
    private int width;
    private int height;
    private int guiScale;

    public Window(int width, int height, int guiScale) {
        setSize(width, height, guiScale);
    }

    /** No native window exists, so the handle is 0 (GLFW reads with it are not possible here). */
    public long handle() {
        return 0L;
    }

    public int getWidth() {
        return width;
    }

    public int getHeight() {
        return height;
    }

    public int getGuiScale() {
        return guiScale;
    }

    public int getGuiScaledWidth() {
        return width / guiScale;
    }

    public int getGuiScaledHeight() {
        return height / guiScale;
    }

    /** Host-side resize (launcher option); screens are re-laid out by Minecraft.resize. */
    public void setSize(int width, int height, int guiScale) {
        if (width <= 0 || height <= 0 || guiScale <= 0) {
            throw new IllegalArgumentException("bad window size " + width + "x" + height + " @" + guiScale);
        }
        this.width = width;
        this.height = height;
        this.guiScale = guiScale;
    }
}
