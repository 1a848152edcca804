// Stand-in for the host (block entity render dispatch): creates renderers from the registered
// providers and runs extract + submit for a block entity into a SubmitNodeCollector, the way a frame
// would, so the launcher and tests can see what the mod's renderers submit.
package net.minecraft.client.renderer.blockentity;

import java.util.HashMap;
import java.util.Map;

import com.mojang.blaze3d.vertex.PoseStack;
import net.minecraft.client.renderer.SubmitNodeCollector;
import net.minecraft.client.renderer.blockentity.state.BlockEntityRenderState;
import net.minecraft.client.renderer.state.level.CameraRenderState;
import net.minecraft.world.level.block.entity.BlockEntity;
import net.minecraft.world.level.block.entity.BlockEntityType;
import net.minecraft.world.phys.Vec3;

public final class BlockEntityRenderDispatcher {
    private final Map<BlockEntityType<?>, BlockEntityRenderer<?, ?>> renderers = new HashMap<>();

    /** The renderer for the block entity's type, created on first use; null if none is registered. */
    @SuppressWarnings("unchecked")
    public <T extends BlockEntity> BlockEntityRenderer<T, BlockEntityRenderState> getRenderer(T blockEntity) {
        BlockEntityType<?> type = blockEntity.getType();
        BlockEntityRenderer<?, ?> renderer = renderers.get(type);
        if (renderer == null) {
            BlockEntityRendererProvider<?, ?> provider = BlockEntityRenderers.providers().get(type);
            if (provider == null) {
                return null;
            }
            renderer = provider.create(new BlockEntityRendererProvider.Context());
            renderers.put(type, renderer);
        }
        return (BlockEntityRenderer<T, BlockEntityRenderState>) renderer;
    }

    /**
     * Extracts and submits one block entity, the pose translated to the block relative to the
     * camera. Returns false when no renderer is registered or it is out of view distance.
     */
    public <T extends BlockEntity> boolean submit(T blockEntity, float partialTick, CameraRenderState camera,
                                                  SubmitNodeCollector collector) {
        BlockEntityRenderer<T, BlockEntityRenderState> renderer = getRenderer(blockEntity);
        if (renderer == null) {
            return false;
        }
        Vec3 cameraPos = camera.pos;
        if (!renderer.shouldRenderOffScreen() && !renderer.shouldRender(blockEntity, cameraPos)) {
            return false;
        }
        BlockEntityRenderState state = renderer.createRenderState();
        renderer.extractRenderState(blockEntity, state, partialTick, cameraPos, null);
        PoseStack poseStack = new PoseStack();
        var pos = blockEntity.getBlockPos();
        poseStack.translate(pos.getX() - cameraPos.x, pos.getY() - cameraPos.y, pos.getZ() - cameraPos.z);
        renderer.submit(state, poseStack, collector, camera);
        return true;
    }

    public void clearCache() {
        renderers.clear();
    }
}
