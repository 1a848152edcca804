// Stand-in for the host (texture base): a texture the texture manager can hold and the GUI blit can
// read. Instead of a GPU texture it keeps the last uploaded image.
package net.minecraft.client.renderer.texture;

import java.awt.image.BufferedImage;

public abstract class AbstractTexture implements AutoCloseable {

    /** The image as last uploaded, or null before the first upload or after close. */
    public abstract BufferedImage uploadedImage();

    @Override
    public void close() {}
}
