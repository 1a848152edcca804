package com.dorlalix.client.render;

import com.mojang.blaze3d.vertex.PoseStack;
import com.mojang.blaze3d.vertex.VertexConsumer;
import com.mojang.math.Axis;
import com.dorlalix.block.DisplayBlockEntity;
import com.dorlalix.block.DisplayGeometry;
import com.dorlalix.compat.DorlaLixVersionAdapter;

import net.minecraft.client.renderer.SubmitNodeCollector;
import net.minecraft.client.renderer.blockentity.BlockEntityRenderer;
import net.minecraft.client.renderer.blockentity.BlockEntityRendererProvider;
import net.minecraft.client.renderer.blockentity.state.BlockEntityRenderState;
import net.minecraft.client.renderer.feature.ModelFeatureRenderer;
import net.minecraft.client.renderer.rendertype.RenderType;
import net.minecraft.client.renderer.rendertype.RenderTypes;
import net.minecraft.client.renderer.state.level.CameraRenderState;
import net.minecraft.client.renderer.texture.OverlayTexture;
import net.minecraft.resources.Identifier;
import net.minecraft.world.phys.AABB;
import net.minecraft.world.phys.Vec3;

import org.joml.Matrix4f;

/**
 * Renders only from the master block of a multi-block display, pulling the current video frame
 * texture by track id. Rendering off screen, an 80-block view distance and unbounded culling
 * bounds let the picture show even when it is projected far from its own block.
 */
public class DisplayBlockRenderer implements BlockEntityRenderer<DisplayBlockEntity, DisplayBlockRenderState> {

    public DisplayBlockRenderer(BlockEntityRendererProvider.Context context) {
    }

    @Override
    public DisplayBlockRenderState createRenderState() {
        return new DisplayBlockRenderState();
    }

    @Override
    public void extractRenderState(DisplayBlockEntity be, DisplayBlockRenderState state, float partialTick, Vec3 cameraPos, ModelFeatureRenderer.CrumblingOverlay crumbling) {
        BlockEntityRenderState.extractBase(be, state, crumbling);

        state.boundTrackId = be.getBoundTrackId();
        state.isMaster = be.isMaster();
        state.displayWidth = be.getDisplayWidth();
        state.displayHeight = be.getDisplayHeight();
        state.brightness = be.getBrightness();
        state.opacity = be.getOpacity();
        state.rotation = be.getRotation();
        state.pitch = be.getPitch();
        state.showBezel = be.isShowBezel();
        state.glowEnabled = be.isGlowEnabled();
        state.glowIntensity = be.getGlowIntensity();
        state.glowColors = be.getBoundTrackId() != null
                ? StreamTextureManager.getGlowColors(be.getBoundTrackId()) : null;

        // Geometry comes from the shared DisplayGeometry helper.
        state.projectionDistance = DisplayGeometry.projectionDistance(be);
        state.horizontalOffset = DisplayGeometry.horizontalOffset(be);
        state.verticalOffset = DisplayGeometry.verticalOffset(be);

        // Full texture area by default.
        int displayW = state.displayWidth;
        int displayH = state.displayHeight;
        state.uMin = 0.0f;  state.vMin = 0.0f;
        state.uMax = 1.0f;  state.vMax = 1.0f;
        state.quadX0 = 0.0f;      state.quadY0 = 0.0f;
        // The quad spans the whole display in block units; auto crop below may shrink only its
        // height.
        state.quadX1 = displayW;  state.quadY1 = displayH;

        if (be.isAutoCrop() && be.getBoundTrackId() != null) {
            LetterboxDetector.ContentRect crop = StreamTextureManager.getContentRect(be.getBoundTrackId());
            // A full rect or a zero frame size would give no useful crop or would divide by zero,
            // so the full texture stays.
            if (crop != null && !crop.isFull() && crop.frameW() > 0 && crop.frameH() > 0) {
                state.uMin = crop.x() / (float) crop.frameW();
                state.uMax = (crop.x() + crop.w()) / (float) crop.frameW();
                state.vMin = crop.y() / (float) crop.frameH();
                state.vMax = (crop.y() + crop.h()) / (float) crop.frameH();

                // Quad height follows the content aspect so the cropped
                // picture is not stretched; it is centered vertically.
                float fitH = Math.min(displayH, displayW / crop.aspect());
                float yOff = (displayH - fitH) / 2.0f;
                state.quadY0 = yOff;
                state.quadY1 = yOff + fitH;
            }
        }
    }

    @Override
    public void submit(DisplayBlockRenderState state, PoseStack poseStack, SubmitNodeCollector collector, CameraRenderState camera) {
        // Only the master with a bound track draws, which keeps a multi-block wall from painting
        // the same picture once per block.
        if (state.boundTrackId == null || !state.isMaster) return;

        int texId = StreamTextureManager.getTexture(state.boundTrackId);
        // -1 means no texture exists yet for this track, so nothing is drawn this frame.
        if (texId == -1) return;

        StreamGlTexture.ensureRegistered(
                state.boundTrackId,
                texId,
                StreamTextureManager.getTextureWidth(state.boundTrackId),
                StreamTextureManager.getTextureHeight(state.boundTrackId));
        // Called only once a texture is known and registered, after both early returns.
        RenderWitness.markDrawn();

        // Text-style RenderType for the video texture.
        Identifier texLocation = StreamGlTexture.locationFor(state.boundTrackId);
        RenderType renderType = RenderTypes.text(texLocation);

        poseStack.pushPose();

        // Yaw rotation (horizontal, around Y axis)
        if (state.rotation != 0) {
            // Translate, rotate, translate back pivots about the block center rather than its
            // corner.
            poseStack.translate(0.5, 0, 0.5);
            poseStack.rotate(Axis.YP.rotationDegrees(-state.rotation));
            poseStack.translate(-0.5, 0, -0.5);
        }

        // Pitch rotation (vertical, around X axis)
        if (state.pitch != 0) {
            poseStack.translate(0.5, 0.5, 0);
            poseStack.rotate(Axis.XP.rotationDegrees(state.pitch));
            poseStack.translate(-0.5, -0.5, 0);
        }

        // Shift display away from the wall into the room.
        // Applied after rotation so it offsets along Z in the local (rotated) frame.
        poseStack.translate(state.horizontalOffset, state.verticalOffset, -state.projectionDistance);

        // Brightness + opacity -> ARGB color tint (gray scale)
        int r = Math.min(255, Math.max(0, (int) (state.brightness * 255)));
        int a = Math.min(255, Math.max(0, (int) (state.opacity * 255)));
        int color = (a << 24) | (r << 16) | (r << 8) | r;

        // Full-bright packed light, so the screen ignores world lighting.
        int light = 0xF000F0;

        // Copy the values the lambdas use into final locals.
        final float qx0 = state.quadX0;
        final float qy0 = state.quadY0;
        final float qx1 = state.quadX1;
        final float qy1 = state.quadY1;
        final float uMin = state.uMin;
        final float uMax = state.uMax;
        final float vMin = state.vMin;
        final float vMax = state.vMax;

        // Cropped display quad. UV flipped along V so PNG (top-left origin)
        // lines up with Minecraft (bottom-left origin); the crop rectangle
        // is given in frame pixel coordinates which are also top-left
        // oriented, so we invert V when applying it.
        collector.submitCustomGeometry(poseStack, renderType, (entry, vc) -> {
            Matrix4f m = entry.pose();
            vc.addVertex(m, qx0, qy0, 0).setColor(color).setUv(uMin, vMax).setLight(light);
            vc.addVertex(m, qx1, qy0, 0).setColor(color).setUv(uMax, vMax).setLight(light);
            vc.addVertex(m, qx1, qy1, 0).setColor(color).setUv(uMax, vMin).setLight(light);
            vc.addVertex(m, qx0, qy1, 0).setColor(color).setUv(uMin, vMin).setLight(light);
        });

        // Backdrop: dark quad over the same area, drawn at z slightly behind
        // the main quad so it never fights the content for the front plane.
        // 0xFF101010 = opaque dark grey.
        Identifier backdropLoc = DorlaLixVersionAdapter.INSTANCE.createId(
                "dorlalix-server", "textures/misc/backdrop_white.png");
        RenderType backdropType = RenderTypes.text(backdropLoc);
        final float bz = -0.01f;
        collector.submitCustomGeometry(poseStack, backdropType, (entry, vc) -> {
            Matrix4f m = entry.pose();
            vc.addVertex(m, qx0, qy0, bz).setColor(0xFF101010).setUv(0, 0).setLight(light);
            vc.addVertex(m, qx0, qy1, bz).setColor(0xFF101010).setUv(0, 1).setLight(light);
            vc.addVertex(m, qx1, qy1, bz).setColor(0xFF101010).setUv(1, 1).setLight(light);
            vc.addVertex(m, qx1, qy0, bz).setColor(0xFF101010).setUv(1, 0).setLight(light);
        });

        // Bezel badge: bottom-right corner of the content area (after crop).
        // Sized relative to the content height so it stays proportional
        // whether the user is on a small or large block. Drawn slightly
        // in front of the picture, tinted with the same brightness/opacity
        // color as the picture so it fades out with the screen.
        if (state.showBezel) {
            final float contentH = qy1 - qy0;
            // For example, a content height of 2.25 gives a 0.225 badge with a 0.0675 gap.
            final float markSize = contentH * BezelMark.SIZE_FRACTION;
            final float markMargin = contentH * BezelMark.MARGIN_FRACTION;
            final float mx1 = qx1 - markMargin;
            final float mx0 = mx1 - markSize;
            // qy0 is the bottom of the quad in local space; top is qy1.
            final float my0 = qy0 + markMargin;
            final float my1 = my0 + markSize;
            final float mz = BezelMark.Z_OFFSET;
            Identifier bezelLoc = DorlaLixVersionAdapter.INSTANCE.createId(
                    "dorlalix-server", "textures/misc/bezel_mark.png");
            RenderType bezelType = RenderTypes.text(bezelLoc);
            collector.submitCustomGeometry(poseStack, bezelType, (entry, vc) -> {
                Matrix4f m = entry.pose();
                // Same vertical-UV flip as the main quad: the asset is
                // stored in image row order (top-left origin) but
                // Minecraft samples V from the opposite end.
                vc.addVertex(m, mx0, my0, mz).setColor(color).setUv(0, 1).setLight(light);
                vc.addVertex(m, mx1, my0, mz).setColor(color).setUv(1, 1).setLight(light);
                vc.addVertex(m, mx1, my1, mz).setColor(color).setUv(1, 0).setLight(light);
                vc.addVertex(m, mx0, my1, mz).setColor(color).setUv(0, 0).setLight(light);
            });
        }

        // Glow border: rim around the content area, colors derived from
        // the current video frame.
        if (state.glowEnabled) {
            // The two glow paths take different vertex layouts: rim data has 6 floats per vertex
            // and the plain path has 5.
            if (ShaderCompat.glowUsesEmissiveRim()) {
                // Rim mode: emissive quads on the white texture, colored
                // per vertex.
                float[] rv = BlockGlow.buildRim(qx0, qy0, qx1, qy1,
                        state.glowIntensity, state.brightness * state.opacity, state.glowColors);
                if (rv != null) {
                    Identifier whiteTex = DorlaLixVersionAdapter.INSTANCE.createId(
                            "dorlalix-server", "textures/misc/backdrop_white.png");
                    RenderType rimType = RenderTypes.entityTranslucentEmissive(whiteTex);
                    collector.submitCustomGeometry(poseStack, rimType,
                            (entry, vc) -> emitGlowRim(vc, entry, entry.pose(), rv));
                }
            } else {
                float[] gv = BlockGlow.buildVertices(qx0, qy0, qx1, qy1,
                        state.glowIntensity, state.brightness * state.opacity, state.glowColors);
                if (gv != null) {
                    // Untextured geometry (lightning RenderType): pure
                    // position+color quads with nothing to sample.
                    collector.submitCustomGeometry(poseStack, RenderTypes.lightning(), (entry, vc) -> {
                        Matrix4f m = entry.pose();
                        // Steps of 5 floats per vertex: x, y, r, g, b.
                        for (int i = 0; i < gv.length; i += BlockGlow.FLOATS_PER_VERTEX) glowVertex(vc, m, gv, i);
                    });
                }
            }
        }

        poseStack.popPose();
    }

    /**
     * Color channels are expected in 0..1 and are rounded to 0..255. Alpha is always opaque.
     */
    private static void glowVertex(com.mojang.blaze3d.vertex.VertexConsumer c,
                                   org.joml.Matrix4f m, float[] v, int i) {
        int cr = (int) (v[i + 2] * 255f + 0.5f);
        int cg = (int) (v[i + 3] * 255f + 0.5f);
        int cb = (int) (v[i + 4] * 255f + 0.5f);
        // Slightly proud of the picture plane so the glow never z-fights the
        // block's content.
        c.addVertex(m, v[i], v[i + 1], BlockGlow.Z).setColor(0xFF000000 | (cr << 16) | (cg << 8) | cb);
    }

    /** Emit rim quads from {@link BlockGlow#buildRim}: {x, y, r, g, b, a} per
     *  vertex, with explicit per-vertex alpha. */
    private static void emitGlowRim(com.mojang.blaze3d.vertex.VertexConsumer vc,
                                    com.mojang.blaze3d.vertex.PoseStack.Pose pose,
                                    org.joml.Matrix4f m, float[] v) {
        // Translucent emissive vertices need UV, overlay, light and normal. UV 0.5 samples the
        // middle of the white texture, so the per-vertex color gives the final tint.
        for (int i = 0; i < v.length; i += BlockGlow.RIM_FLOATS_PER_VERTEX) {
            vc.addVertex(m, v[i], v[i + 1], BlockGlow.Z)
                    .setColor(v[i + 2], v[i + 3], v[i + 4], v[i + 5])
                    .setUv(0.5f, 0.5f)
                    .setOverlay(net.minecraft.client.renderer.texture.OverlayTexture.NO_OVERLAY)
                    .setLight(0xF000F0)
                    .setNormal(pose, 0, 0, 1);
        }
    }

    public boolean shouldRenderOffScreen() {
        return true;
    }

    public int getViewDistance() {
        return 80;
    }

    /**
     * Infinite bounds so the display is never culled, even when it is
     * projected away from its own block.
     */
    private static final AABB INFINITE_BOUNDS = new AABB(
            Double.NEGATIVE_INFINITY, Double.NEGATIVE_INFINITY, Double.NEGATIVE_INFINITY,
            Double.POSITIVE_INFINITY, Double.POSITIVE_INFINITY, Double.POSITIVE_INFINITY);

    @Override
    public AABB getRenderBoundingBox(DisplayBlockEntity blockEntity) {
        return INFINITE_BOUNDS;
    }
}
