package com.dorlalix.client.render;

import com.dorlalix.block.DisplayBlockEntity;
import com.dorlalix.testsupport.DisplayHost;

import com.mojang.blaze3d.vertex.PoseStack;

import java.nio.ByteBuffer;
import java.nio.file.Path;
import java.util.Arrays;
import java.util.List;

import net.minecraft.client.Minecraft;
import net.minecraft.client.renderer.SubmitNodeCollector;
import net.minecraft.client.renderer.blockentity.BlockEntityRendererProvider;
import net.minecraft.client.renderer.state.level.CameraRenderState;
import net.minecraft.core.BlockPos;
import net.minecraft.resources.Identifier;
import net.minecraft.world.phys.Vec3;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

/**
 * Of a wall of display blocks only the master draws, and only once its track's texture exists;
 * it submits the picture, the backdrop, the bezel mark and the glow.
 */
class DisplayBlockRendererTest {

    private static final BlockPos MASTER = new BlockPos(0, 64, 3);
    private static final BlockPos MEMBER = new BlockPos(1, 64, 3);
    private static final String TRACK = "camera-10920508-d5d8-3eed-93d2-92f193afe7d7";

    private static List<SubmitNodeCollector.Submission> submit(DisplayBlockRenderer renderer, DisplayBlockEntity be) {
        DisplayBlockRenderState state = renderer.createRenderState();
        renderer.extractRenderState(be, state, 0f, Vec3.ZERO, null);
        SubmitNodeCollector collector = new SubmitNodeCollector();
        renderer.submit(state, new PoseStack(), collector, new CameraRenderState());
        return collector.submissions();
    }

    @Test
    void onlyTheMasterWithAReadyTextureDraws(@TempDir Path dir) {
        new Minecraft(dir.toFile());
        StreamTextureManager.cleanup();
        DisplayBlockEntity master = new DisplayBlockEntity(MASTER, DisplayHost.displayState());
        DisplayBlockEntity member = new DisplayBlockEntity(MEMBER, DisplayHost.displayState());
        member.setMasterPos(MASTER);
        for (DisplayBlockEntity be : Arrays.asList(master, member)) {
            be.bindStream(TRACK);
            be.setShowBezel(true);
            be.setGlowEnabled(true);
        }
        DisplayBlockRenderer renderer = new DisplayBlockRenderer(new BlockEntityRendererProvider.Context());

        assertTrue(submit(renderer, master).isEmpty(), "no texture for the track yet");

        StreamTextureManager.uploadFrame(TRACK, ByteBuffer.allocateDirect(2 * 2 * 4), 2, 2);
        List<Identifier> textures = submit(renderer, master).stream()
                .map(SubmitNodeCollector.Submission::texture).toList();
        assertEquals(Arrays.asList(StreamGlTexture.locationFor(TRACK),
                Identifier.fromNamespaceAndPath("dorlalix-server", "textures/misc/backdrop_white.png"),
                Identifier.fromNamespaceAndPath("dorlalix-server", "textures/misc/bezel_mark.png"),
                null), textures, "picture, backdrop, bezel mark, untextured glow");
        assertTrue(submit(renderer, member).isEmpty(), "a member of the wall does not draw");
    }

    @Test
    void autoCropFitsAPictureNarrowerThanTheDisplayWithinItsHeight(@TempDir Path dir) {
        new Minecraft(dir.toFile());
        DisplayBlockEntity master = new DisplayBlockEntity(MASTER, DisplayHost.displayState());
        master.bindStream(TRACK);
        master.setAutoCrop(true);
        // A 4:3 picture between side bars of a 16:9 frame, on the default 5 x 3 display.
        StreamTextureManager.setContentRect(TRACK, new LetterboxDetector.ContentRect(20, 0, 120, 90, 160, 90));
        DisplayBlockRenderer renderer = new DisplayBlockRenderer(new BlockEntityRendererProvider.Context());
        DisplayBlockRenderState state = renderer.createRenderState();
        renderer.extractRenderState(master, state, 0f, Vec3.ZERO, null);

        assertEquals(0.125f, state.uMin);
        assertEquals(0f, state.quadY0);
        assertEquals(3f, state.quadY1);
    }
}
