// Stand-in for the host (render layer parent): the renderer that owns the model a layer draws on.
package net.minecraft.client.renderer.entity;

public interface RenderLayerParent<S, M> {
    M getModel();
}
