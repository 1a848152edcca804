// Stand-in for the host (entity render state): the per-frame copy of an entity's data.
package net.minecraft.client.renderer.entity.state;

public class EntityRenderState {
    /** The entity's network id, so layers can find the entity again through the level. */
    public int id;
    public double x;
    public double y;
    public double z;
    public int lightCoords = 0xF000F0;

    public EntityRenderState() {}
}
