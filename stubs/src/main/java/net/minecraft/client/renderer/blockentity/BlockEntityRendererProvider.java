// Stand-in for the host (block entity renderer factory): creates a renderer from the context.
package net.minecraft.client.renderer.blockentity;

import net.minecraft.client.renderer.blockentity.state.BlockEntityRenderState;
import net.minecraft.world.level.block.entity.BlockEntity;

@FunctionalInterface
public interface BlockEntityRendererProvider<T extends BlockEntity, S extends BlockEntityRenderState> {

    BlockEntityRenderer<T, S> create(Context context);

    /** What a renderer gets at creation; the stand-in has no models or fonts to hand over. */
    class Context {
        public Context() {}
    }
}
