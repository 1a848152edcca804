// Stand-in for the host (texture manager): textures by id, which GUI blits look up. An id that was
// not registered is loaded, as the game does, from the PNG at assets/<namespace>/<path> on the
// class path.
package net.minecraft.client.renderer.texture;

import java.awt.image.BufferedImage;
import java.io.InputStream;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.Map;

import javax.imageio.ImageIO;

import net.minecraft.resources.Identifier;

public class TextureManager {
    private final Map<Identifier, AbstractTexture> byId = new LinkedHashMap<>();

    /** Registers a texture; one already registered under the id is closed, as it would be released. */
    public synchronized void register(Identifier id, AbstractTexture texture) {
        AbstractTexture old = byId.put(id, texture);
        if (old != null && old != texture) {
            old.close();
        }
    }

    /** The texture under the id: registered, else loaded from the class path; null if neither. */
    public synchronized AbstractTexture getTexture(Identifier id) {
        AbstractTexture texture = byId.get(id);
        if (texture == null) {
            BufferedImage image = loadResource(id);
            if (image != null) {
                texture = new ResourceTexture(image);
                byId.put(id, texture);
            }
        }
        return texture;
    }

    public synchronized void release(Identifier id) {
        AbstractTexture old = byId.remove(id);
        if (old != null) {
            old.close();
        }
    }

    public synchronized Map<Identifier, AbstractTexture> registered() {
        return Collections.unmodifiableMap(new LinkedHashMap<>(byId));
    }

    private static BufferedImage loadResource(Identifier id) {
        String path = "assets/" + id.getNamespace() + "/" + id.getPath();
        ClassLoader loader = Thread.currentThread().getContextClassLoader();
        if (loader == null) {
            loader = TextureManager.class.getClassLoader();
        }
        try (InputStream in = loader.getResourceAsStream(path)) {
            return in == null ? null : ImageIO.read(in);
        } catch (Exception e) {
            System.err.println("[client] cannot read texture " + path + ": " + e);
            return null;
        }
    }

    /** A texture read from a resource PNG. */
    private static final class ResourceTexture extends AbstractTexture {
        private final BufferedImage image;

        ResourceTexture(BufferedImage image) {
            this.image = image;
        }

        @Override
        public BufferedImage uploadedImage() {
            return image;
        }
    }
}
