/*
 * Keeps one texture per track id, created on the first frame and recreated whenever the frame size
 * changes, and registered under the location StreamGlTexture gives for that id. Both upload
 * methods copy width*height*4 RGBA bytes into the texture's backing image, push it to the GPU,
 * then hand the same pixels and the track's content rect to GlowSampler and store any zone colors
 * it returns. Content rects are stored by setContentRect and read back on each upload. removeTrack
 * drops one track's entries in all three maps, and cleanup drops every track's.
 */
package com.dorlalix.client.render;

import com.mojang.blaze3d.platform.NativeImage;

import java.nio.ByteBuffer;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import net.minecraft.client.Minecraft;
import net.minecraft.client.renderer.texture.DynamicTexture;
import net.minecraft.resources.Identifier;

import org.lwjgl.system.MemoryUtil;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Manages per-track DynamicTextures that receive uploaded RGBA frames.
 */
public final class StreamTextureManager {
    /**
     * Shares the "DorlaLix" logger name used by the rendering classes.
     */
    private static final Logger LOGGER = LoggerFactory.getLogger("DorlaLix");

    /**
     * Holds the size the texture was created at, so an incoming frame of a different size can be
     * detected and given a new texture.
     */
    private record TrackTexture(DynamicTexture dynamicTexture, Identifier location, NativeImage pixels, int width, int height) {}

    /**
     * Entries are added only by the two upload methods, so a track has no entry until its first
     * frame arrives.
     */
    private static final Map<String, TrackTexture> textures = new ConcurrentHashMap<>();
    /**
     * Shared by every track and both upload paths, so the periodic log fires every 300 uploads in
     * total, not per track.
     */
    private static int frameCount = 0;

    private StreamTextureManager() {}

    /**
     * Upload RGBA8 pixels from a ByteBuffer to the texture.
     */
    public static void uploadFrame(String trackId, java.nio.ByteBuffer rgbaData, int width, int height) {
        try {
            TrackTexture tex = textures.get(trackId);
            // A size change replaces the entry, e.g. frames at 1280x720 followed by 1920x1080
            // create a second texture for the same track.
            if (tex == null || tex.width() != width || tex.height() != height) {
                tex = createTexture(trackId, width, height);
                textures.put(trackId, tex);
                LOGGER.info("[DorlaLix] Created DynamicTexture for {} ({}x{})", trackId, width, height);
            }

            NativeImage pixels = tex.pixels();
            if (pixels == null) {
                LOGGER.warn("[DorlaLix] NativeImage is null for {}", trackId);
                return;
            }

            // RGBA8 is four bytes per pixel, so 1280x720 needs 3,686,400 bytes.
            int dataSize = width * height * 4;
            // The raw copy below reads dataSize bytes from the buffer's address with no bounds
            // check of its own, so a short buffer is rejected here.
            if (rgbaData.remaining() < dataSize) {
                LOGGER.warn("[DorlaLix] ByteBuffer too small: {} < {} for {}", rgbaData.remaining(), dataSize, trackId);
                return;
            }

            long dstPtr = pixels.getPointer();
            // The address returned here starts at the buffer's current position.
            long srcPtr = MemoryUtil.memAddress(rgbaData);
            MemoryUtil.memCopy(srcPtr, dstPtr, dataSize);
            tex.dynamicTexture().upload();

            // The content rect is null until one has been set, and a null result leaves the
            // previous glow colors in place.
            int[] zones = GlowSampler.update(trackId, rgbaData, width, height, getContentRect(trackId));
            if (zones != null) glowColors.put(trackId, zones);

            if (++frameCount % 300 == 0) {
                LOGGER.info("[DorlaLix] Frame {} uploaded for {} ({}x{}, buf remaining={})",
                        frameCount, trackId, width, height, rgbaData.remaining());
            }
        } catch (Exception e) {
            // The exception is logged and not rethrown, so a bad frame only loses that frame.
            LOGGER.error("[DorlaLix] uploadFrame failed for {}: {}", trackId, e.getMessage(), e);
        }
    }

    private static TrackTexture createTexture(String trackId, int width, int height) {
        // Characters outside letters, digits, underscore and hyphen become underscores, e.g.
        // "camera-a:b" gives "sc_camera-a_b".
        String safeName = "sc_" + trackId.replaceAll("[^a-zA-Z0-9_-]", "_");
        DynamicTexture dynTex = new DynamicTexture(safeName, width, height, false);
        NativeImage pixels = dynTex.getPixels();
        // Initialize with opaque black so textures aren't transparent before first frame
        if (pixels != null) {
            pixels.fillRect(0, 0, width, height, 0xFF000000);
        }
        dynTex.upload();
        // The location comes from StreamGlTexture so the renderer, which looks it up through the
        // same method, finds this texture.
        Identifier loc = StreamGlTexture.locationFor(trackId);
        Minecraft.getInstance().getTextureManager().register(loc, dynTex);
        LOGGER.info("[DorlaLix] Registered DynamicTexture at {} (pixels={}, zero-filled)", loc,
                pixels != null ? "OK" : "NULL");
        return new TrackTexture(dynTex, loc, pixels, width, height);
    }

    /**
     * Upload RGBA8 pixels directly from a native pointer (zero-copy path).
     */
    public static void uploadFrameDirect(String trackId, long srcPtr, int width, int height) {
        try {
            TrackTexture tex = textures.get(trackId);
            if (tex == null || tex.width() != width || tex.height() != height) {
                tex = createTexture(trackId, width, height);
                textures.put(trackId, tex);
                LOGGER.info("[DorlaLix] Created DynamicTexture for {} ({}x{})", trackId, width, height);
            }

            NativeImage pixels = tex.pixels();
            if (pixels == null) {
                LOGGER.warn("[DorlaLix] NativeImage is null for {}", trackId);
                return;
            }

            // This path has no remaining-size check, so srcPtr must point at at least dataSize
            // readable bytes.
            int dataSize = width * height * 4;
            long dstPtr = pixels.getPointer();
            MemoryUtil.memCopy(srcPtr, dstPtr, dataSize);
            tex.dynamicTexture().upload();

            int[] zones = GlowSampler.update(trackId, srcPtr, width, height, getContentRect(trackId));
            if (zones != null) glowColors.put(trackId, zones);

            if (++frameCount % 300 == 0) {
                LOGGER.info("[DorlaLix] Frame {} uploaded (direct) for {} ({}x{})",
                        frameCount, trackId, width, height);
            }
        } catch (Exception e) {
            LOGGER.error("[DorlaLix] uploadFrameDirect failed for {}: {}", trackId, e.getMessage(), e);
        }
    }

    /**
     * Returns 1 if a texture exists for this track, or -1 if none.
     * Used as the caller's readiness flag.
     */
    public static int getTexture(String trackId) {
        TrackTexture tex = textures.get(trackId);
        return tex != null ? 1 : -1;
    }

    public static int getTextureWidth(String trackId) {
        TrackTexture tex = textures.get(trackId);
        // A missing track reports 0, which the billboard treats as unknown and falls back to 16:9.
        return tex != null ? tex.width() : 0;
    }

    public static int getTextureHeight(String trackId) {
        TrackTexture tex = textures.get(trackId);
        return tex != null ? tex.height() : 0;
    }

    // ── Content rect (letterbox crop) ──────────────────────────────

    private static final Map<String, LetterboxDetector.ContentRect> contentRects = new ConcurrentHashMap<>();

    /** Register the detected content rect for a track; null is ignored. */
    public static void setContentRect(String trackId, LetterboxDetector.ContentRect rect) {
        // Ignoring null keeps the last detected rect in place.
        if (rect != null) contentRects.put(trackId, rect);
    }

    /** Get the content rect, or null if not yet detected. */
    public static LetterboxDetector.ContentRect getContentRect(String trackId) {
        return contentRects.get(trackId);
    }

    // ── Glow ─────────────────────────────────────────────────────

    private static final Map<String, int[]> glowColors = new ConcurrentHashMap<>();

    /**
     * Null until GlowSampler has returned zones for this track.
     */
    public static int[] getGlowColors(String trackId) {
        return glowColors.get(trackId);
    }

    /**
     * Releases the GPU texture and every per-track entry, including GlowSampler's state for the
     * track.
     */
    public static void removeTrack(String trackId) {
        TrackTexture tex = textures.remove(trackId);
        if (tex != null) tex.dynamicTexture().close();
        contentRects.remove(trackId);
        glowColors.remove(trackId);
        GlowSampler.forget(trackId);
    }

    /**
     * Closes every texture before clearing the maps and resets the shared frame counter.
     */
    public static void cleanup() {
        for (TrackTexture tex : textures.values()) {
            tex.dynamicTexture().close();
        }
        textures.clear();
        contentRects.clear();
        glowColors.clear();
        frameCount = 0;
    }
}
