// Stand-in for the host (model feature renderer): only its crumbling-overlay record, which block
// entity renderers receive while a block is being broken.
package net.minecraft.client.renderer.feature;

import com.mojang.blaze3d.vertex.PoseStack;

public final class ModelFeatureRenderer {
    private ModelFeatureRenderer() {}

    public record CrumblingOverlay(int progress, PoseStack.Pose cameraPose) {}
}
