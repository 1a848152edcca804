package com.dorlalix.client.render;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import net.minecraft.resources.Identifier;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Names the texture of each video track. {@link StreamTextureManager} registers a track's
 * DynamicTexture under {@link #locationFor}, and the renderers (display block, webcam billboard,
 * self-view) bind that same location, so both sides must derive it the same way.
 *
 * <p>The renderers ask for the location every frame, so it is computed once per track and
 * cached; {@link #clearCache} drops the cache when the textures are freed on disconnect.
 */
public final class StreamGlTexture {

    private static final Logger LOGGER = LoggerFactory.getLogger("DorlaLix");

    /** Namespace of the per-track textures (the mod id; they are not registry entries). */
    private static final String NAMESPACE = "dorlalix";

    private static final Map<String, Identifier> LOCATIONS = new ConcurrentHashMap<>();
    /** Last size each track was drawn at, packed as {@code width << 32 | height}. */
    private static final Map<String, Long> DRAWN_SIZES = new ConcurrentHashMap<>();

    private StreamGlTexture() {}

    /**
     * The texture location of a track: {@code dorlalix:stream/<track id>}. The same id always gives
     * the same location. An identifier path allows only {@code [a-z0-9_./-]}; upper-case letters
     * are lowered, other characters become {@code _}, and then a hash of the original id is appended so two ids that differ only
     * there still get different textures.
     */
    public static Identifier locationFor(String trackId) {
        return LOCATIONS.computeIfAbsent(trackId, StreamGlTexture::computeLocation);
    }

    static Identifier computeLocation(String trackId) {
        StringBuilder path = new StringBuilder(trackId.length());
        boolean changed = false;
        for (int i = 0; i < trackId.length(); i++) {
            char ch = trackId.charAt(i);
            boolean valid = (ch >= 'a' && ch <= 'z') || (ch >= '0' && ch <= '9')
                    || ch == '_' || ch == '-' || ch == '.';
            // Upper-case ASCII letters keep their letter in lower case, anything else becomes '_'.
            char out = valid ? ch : (ch >= 'A' && ch <= 'Z') ? (char) (ch + ('a' - 'A')) : '_';
            path.append(out);
            changed |= !valid;
        }
        if (changed || path.isEmpty()) {
            path.append('_').append(Integer.toHexString(trackId.hashCode()));
        }
        return Identifier.fromNamespaceAndPath(NAMESPACE, "stream/" + path);
    }

    /**
     * Called each frame before a track's texture is bound. {@code texId} is the readiness flag of
     * {@link StreamTextureManager#getTexture} (1 when the texture exists). The texture itself is
     * created and registered by StreamTextureManager when the first frame arrives, and replaced
     * there on a resolution change; this only checks the flag and notes a new or resized track in
     * the log, and never registers or replaces a texture itself.
     */
    public static void ensureRegistered(String trackId, int texId, int width, int height) {
        if (trackId == null || texId == -1) return;
        long size = ((long) width << 32) | (height & 0xFFFFFFFFL);
        Long previous = DRAWN_SIZES.put(trackId, size);
        if (previous == null || previous != size) {
            LOGGER.info("[DorlaLix] Drawing {} from {} ({}x{})", trackId, locationFor(trackId), width, height);
        }
    }

    /** Forgets every cached location and drawn size; run after StreamTextureManager.cleanup(). */
    public static void clearCache() {
        LOCATIONS.clear();
        DRAWN_SIZES.clear();
    }
}
