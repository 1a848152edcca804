// Stand-in for the host (player avatar renderer): holds the player model and the layers mods add,
// and runs model setup plus every layer when an avatar is submitted.
package net.minecraft.client.renderer.entity.player;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import com.mojang.blaze3d.vertex.PoseStack;
import net.minecraft.client.model.player.PlayerModel;
import net.minecraft.client.renderer.SubmitNodeCollector;
import net.minecraft.client.renderer.entity.RenderLayerParent;
import net.minecraft.client.renderer.entity.layers.RenderLayer;
import net.minecraft.client.renderer.entity.state.AvatarRenderState;
import net.minecraft.world.entity.Entity;

public class AvatarRenderer<T extends Entity> implements RenderLayerParent<AvatarRenderState, PlayerModel> {
    private final PlayerModel model;
    private final List<RenderLayer<AvatarRenderState, PlayerModel>> layers = new ArrayList<>();

    public AvatarRenderer(boolean slim) {
        this.model = new PlayerModel(PlayerModel.createRoot(), slim);
    }

    @Override
    public PlayerModel getModel() {
        return model;
    }

    public final boolean addLayer(RenderLayer<AvatarRenderState, PlayerModel> layer) {
        return layers.add(layer);
    }

    public List<RenderLayer<AvatarRenderState, PlayerModel>> layers() {
        return Collections.unmodifiableList(layers);
    }

    public AvatarRenderState createRenderState() {
        return new AvatarRenderState();
    }

    /** Copies the entity's id and position into the state, as a frame's extract pass would. */
    public void extractRenderState(T entity, AvatarRenderState state) {
        state.id = entity.getId();
        state.x = entity.getX();
        state.y = entity.getY();
        state.z = entity.getZ();
    }

    /** Poses the model for the state, then runs every layer into the collector. */
    public void submit(AvatarRenderState state, PoseStack poseStack, SubmitNodeCollector collector) {
        model.setupAnim(state);
        poseStack.pushPose();
        for (RenderLayer<AvatarRenderState, PlayerModel> layer : layers) {
            layer.submit(poseStack, collector, state.lightCoords, state, state.yRot, state.xRot);
        }
        poseStack.popPose();
    }
}
