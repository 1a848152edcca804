/*
 * Draws, for each avatar being rendered, a quad showing that player's camera stream, plus a dark
 * backdrop just behind it. The local player qualifies only with a detached camera, camera on and
 * billboards enabled. Another player qualifies when a visible streamer matches its UUID, has a
 * billboard track type and has delivered a frame. The quad width is fixed, its height follows the
 * texture's aspect ratio, and its placement follows the configured webcam position.
 */
package com.dorlalix.client.render;

import com.mojang.blaze3d.vertex.PoseStack;
import com.mojang.math.Axis;
import com.dorlalix.client.DorlaLixClientState;
import com.dorlalix.client.config.DorlaLixClientConfig;
import com.dorlalix.client.livekit.DorlaLixMedia;
import com.dorlalix.client.livekit.TrackIds;
import com.dorlalix.compat.DorlaLixVersionAdapter;

import java.util.UUID;

import net.minecraft.client.Camera;
import net.minecraft.client.Minecraft;
import net.minecraft.client.model.player.PlayerModel;
import net.minecraft.client.renderer.SubmitNodeCollector;
import net.minecraft.client.renderer.entity.RenderLayerParent;
import net.minecraft.client.renderer.entity.layers.RenderLayer;
import net.minecraft.client.renderer.entity.state.AvatarRenderState;
import net.minecraft.client.renderer.rendertype.RenderType;
import net.minecraft.client.renderer.rendertype.RenderTypes;
import net.minecraft.resources.Identifier;
import net.minecraft.world.entity.Entity;

import org.joml.Matrix4f;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * RenderLayer that draws a player's webcam texture as a quad in the avatar render pipeline.
 *
 * Positions:
 *   ABOVE   — raised 1.35 blocks
 *   LEFT    — dropped 0.35, shifted 0.9 blocks sideways
 *   RIGHT   — mirror of LEFT
 *   CENTER  — dropped 0.35, pushed 0.45 forward
 *
 * The local player's billboard is only drawn when the camera is detached.
 */
public class WebcamBillboardFeature extends RenderLayer<AvatarRenderState, PlayerModel> {

    /**
     * Uses the same logger name as the texture manager.
     */
    private static final Logger LOGGER = LoggerFactory.getLogger("DorlaLix");

    /**
     * Static, so it counts billboards across all avatars for the periodic log.
     */
    private static int debugCounter = 0;
    /**
     * Width in blocks; the height is derived from it and the texture size.
     */
    private static final float BILLBOARD_WIDTH = 0.8F;

    public WebcamBillboardFeature(RenderLayerParent<AvatarRenderState, PlayerModel> parent) {
        super(parent);
    }

    /**
     * Every check that can skip the billboard runs before pushPose, so an early return leaves the
     * pose stack untouched.
     */
    @Override
    public void submit(PoseStack poseStack, SubmitNodeCollector collector,
                       int packedLight, AvatarRenderState renderState,
                       float yRot, float xRot) {

        Minecraft client = Minecraft.getInstance();

        String trackId = null;
        int texId = -1;

        // ── Resolve the camera track for this entity ──
        int entityId = renderState.id;
        // The render state carries only the entity id, so the local player is found by comparing
        // ids.
        boolean isLocalPlayer = client.player != null
                && client.player.getId() == entityId;

        UUID playerUuid = null;
        if (isLocalPlayer) {
            playerUuid = client.player.getUUID();
            Camera camera = client.gameRenderer.mainCamera();
            if (!camera.isDetached()) return;
            // Any one of these three checks failing ends drawing for the local player.
            if (!DorlaLixClientState.isCameraOn()) return;
            if (!DorlaLixClientConfig.isCameraBillboard()) return;

            trackId = DorlaLixClientState.getLocalCameraTrackId();
            // Before the first local upload getTexture returns -1 and the draw is skipped.
            texId = trackId != null ? StreamTextureManager.getTexture(trackId) : -1;
        } else {
            // UUID lookup via the client level
            if (client.level != null) {
                // The UUID is fetched from the level's entity since the render state lacks it.
                Entity entity = client.level.getEntity(entityId);
                if (entity != null) playerUuid = entity.getUUID();
            }

            if (playerUuid != null) {
                for (DorlaLixClientState.VisibleStreamer streamer : DorlaLixClientState.getVisibleStreamers()) {
                    if (streamer.uuid().equals(playerUuid)) {
                        // A matching streamer without a billboard track type ends the method
                        // rather than continuing the loop.
                        if (!TrackIds.showsBillboard(streamer.trackTypes())) return;

                        // The texture map is keyed by this "camera-" plus UUID form for a remote
                        // player's camera.
                        trackId = "camera-" + streamer.uuid();
                        if (!DorlaLixMedia.hasReceivedFrame(trackId)) return;
                        texId = StreamTextureManager.getTexture(trackId);
                        break;
                    }
                }
            }
        }

        // Covers the local track id being absent, no streamer matching, and no texture for the
        // track.
        if (texId == -1 || trackId == null) return;

        // Dynamic aspect ratio
        int texW = StreamTextureManager.getTextureWidth(trackId);
        int texH = StreamTextureManager.getTextureHeight(trackId);
        // For 640x480 the height is 0.8*480/640 = 0.6; when the size is unknown it is 0.8*9/16 =
        // 0.45.
        float billboardHeight = texW > 0 && texH > 0
                ? BILLBOARD_WIDTH * texH / texW
                : BILLBOARD_WIDTH * 9f / 16f;

        // Make sure the texture is registered for this track.
        StreamGlTexture.ensureRegistered(trackId, texId, texW, texH);
        // Reached only once a billboard is about to be submitted.
        com.dorlalix.client.render.RenderWitness.markDrawn();
        Identifier texLocation = StreamGlTexture.locationFor(trackId);

        if (++debugCounter % 300 == 0) {
            LOGGER.info("[DorlaLix] FeatureRenderer billboard texId={}", texId);
        }

        // ── Render quad into avatar's submit pipeline ──────────────────────
        poseStack.pushPose();

        DorlaLixClientConfig.WebcamPosition position = DorlaLixClientConfig.getWebcamPosition();

        // Vertical offset: ABOVE floats above the head, LEFT/RIGHT/CENTER are dropped slightly.
        switch (position) {
            // Negative Y lifts the quad in this layer's space, so ABOVE sits 1.35 blocks higher.
            case ABOVE -> poseStack.translate(0, -1.35, 0);
            case LEFT, RIGHT, CENTER -> poseStack.translate(0, -0.35, 0);
            default -> { /* no vertical shift */ }
        }

        // Orient by yaw, flipped 180°
        poseStack.rotate(Axis.YP.rotationDegrees(yRot + 180f));

        // Lateral offset after the rotation.
        switch (position) {
            // Applied after the yaw rotation, so the sideways offset follows the body's facing.
            case LEFT -> poseStack.translate(0.9, 0, 0);
            case RIGHT -> poseStack.translate(-0.9, 0, 0);
            // CENTER: push forward
            case CENTER -> poseStack.translate(0, 0, 0.45);
            default -> { /* no lateral shift */ }
        }

        float halfW = BILLBOARD_WIDTH / 2f;
        float halfH = billboardHeight / 2f;
        // Packs full block and sky light, so the quad is fully bright regardless of its
        // surroundings.
        int light = 0xF000F0;

        // ── Video quad ──
        RenderType renderType = RenderTypes.text(texLocation);
        collector.submitCustomGeometry(
                poseStack, renderType,
                (poseEntry, consumer) -> {
                    Matrix4f m = poseEntry.pose();
                    // UV u is flipped (1→0 left to right).
                    consumer.addVertex(m, -halfW, -halfH, 0).setColor(255, 255, 255, 255).setUv(1, 0).setLight(light);
                    consumer.addVertex(m,  halfW, -halfH, 0).setColor(255, 255, 255, 255).setUv(0, 0).setLight(light);
                    consumer.addVertex(m,  halfW,  halfH, 0).setColor(255, 255, 255, 255).setUv(0, 1).setLight(light);
                    consumer.addVertex(m, -halfW,  halfH, 0).setColor(255, 255, 255, 255).setUv(1, 1).setLight(light);
                }
        );

        // Dark backdrop quad behind the video.
        Identifier backdropLoc = DorlaLixVersionAdapter.INSTANCE.createId(
                "dorlalix-server", "textures/misc/backdrop_white.png");
        RenderType backdropType = RenderTypes.text(backdropLoc);

        // A slightly smaller Z places the backdrop just behind the video quad in the same pose.
        float bz = -0.01f; // 1cm behind video plane to prevent Z-fighting
        collector.submitCustomGeometry(
                poseStack, backdropType,
                (poseEntry, consumer) -> {
                    Matrix4f m = poseEntry.pose();
                    // Vertices go in the opposite order from the video quad, and the 16,16,16
                    // color tints the white texture nearly black.
                    consumer.addVertex(m, -halfW, -halfH, bz).setColor(16, 16, 16, 255).setUv(0, 0).setLight(light);
                    consumer.addVertex(m, -halfW,  halfH, bz).setColor(16, 16, 16, 255).setUv(0, 1).setLight(light);
                    consumer.addVertex(m,  halfW,  halfH, bz).setColor(16, 16, 16, 255).setUv(1, 1).setLight(light);
                    consumer.addVertex(m,  halfW, -halfH, bz).setColor(16, 16, 16, 255).setUv(1, 0).setLight(light);
                }
        );

        // Matches the pushPose above, restoring the pose stack for later layers.
        poseStack.popPose();
    }
}
