// Stand-in for the host (player avatar render state): what the player model and its layers read.
package net.minecraft.client.renderer.entity.state;

public class AvatarRenderState extends EntityRenderState {
    /** Body yaw in degrees. */
    public float bodyRot;
    /** Head yaw relative to the body, in degrees. */
    public float yRot;
    /** Head pitch in degrees. */
    public float xRot;
    public boolean isCrouching;

    public AvatarRenderState() {}
}
