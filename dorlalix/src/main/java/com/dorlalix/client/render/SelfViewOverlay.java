/*
 * Draws the local camera preview in a bottom corner of the HUD while the camera is on and
 * self-view is not hidden. The preview width comes from config. The height uses the local track's
 * texture size when known and the config default otherwise. The preview sits 4 GUI px from the
 * bottom and from the configured side. A frame is drawn through HudIndicators first, and the
 * stream texture is registered and stretched over the frame only when that call returns true.
 */
package com.dorlalix.client.render;

import com.dorlalix.client.DorlaLixClientState;
import com.dorlalix.client.config.DorlaLixClientConfig;
import com.dorlalix.client.ui.hub.HudIndicators;
import com.dorlalix.client.ui.kit.adapter.UiCanvas;

import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.GuiGraphicsExtractor;
import net.minecraft.client.renderer.RenderPipelines;
import net.minecraft.resources.Identifier;

public final class SelfViewOverlay {

    private SelfViewOverlay() {}

    public static void render(GuiGraphicsExtractor graphics) {
        if (!DorlaLixClientState.isCameraOn()) return;
        DorlaLixClientConfig.SelfViewSize selfViewSize = DorlaLixClientConfig.getSelfViewSize();
        if (selfViewSize == DorlaLixClientConfig.SelfViewSize.HIDDEN) return;

        Minecraft client = Minecraft.getInstance();
        int screenWidth = client.getWindow().getGuiScaledWidth();
        int screenHeight = client.getWindow().getGuiScaledHeight();

        int previewW = DorlaLixClientConfig.getSelfViewWidth();
        // A width of 0 means there is nothing to draw.
        if (previewW == 0) return;

        String localTrackId = DorlaLixClientState.getLocalCameraTrackId();
        int vidW = (localTrackId != null) ? StreamTextureManager.getTextureWidth(localTrackId) : 0;
        int vidH = (localTrackId != null) ? StreamTextureManager.getTextureHeight(localTrackId) : 0;
        int previewH = (vidW > 0 && vidH > 0)
                ? DorlaLixClientConfig.getSelfViewHeight(vidW, vidH)
                : DorlaLixClientConfig.getSelfViewHeight();
        if (previewH == 0) return;

        int previewX = DorlaLixClientConfig.getWebcamSide() == DorlaLixClientConfig.WebcamSide.LEFT
                ? 4 : screenWidth - previewW - 4;
        int previewY = screenHeight - previewH - 4;

        if (!HudIndicators.selfViewFrame(UiCanvas.shared(graphics), previewX, previewY, previewW, previewH)) return;

        if (localTrackId != null) {
            int texId = StreamTextureManager.getTexture(localTrackId);
            // -1 means the track has no texture yet; the frame stays drawn without video.
            if (texId != -1) {
                StreamGlTexture.ensureRegistered(localTrackId, texId, vidW, vidH);
                Identifier texLocation = StreamGlTexture.locationFor(localTrackId);
                // The texture size given equals the drawn size, so the whole texture is mapped
                // across the preview.
                graphics.blit(RenderPipelines.GUI_TEXTURED, texLocation,
                        previewX, previewY, 0.0F, 0.0F, previewW, previewH, previewW, previewH);
            }
        }
    }
}
