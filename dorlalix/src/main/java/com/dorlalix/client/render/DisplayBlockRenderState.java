package com.dorlalix.client.render;

import net.minecraft.client.renderer.blockentity.state.BlockEntityRenderState;

public class DisplayBlockRenderState extends BlockEntityRenderState {
    public String boundTrackId;
    public boolean isMaster;
    public int displayWidth;
    public int displayHeight;
    public float brightness;
    public float opacity;
    public int rotation;
    public int pitch;
    public float projectionDistance;
    public float horizontalOffset;
    public float verticalOffset;

    /** UV sub-rect into the shared frame. Defaults to the full frame. */
    public float uMin = 0f, vMin = 0f, uMax = 1f, vMax = 1f;

    /** Quad corners in plane-local renderer units. Default zero. */
    public float quadX0 = 0f, quadY0 = 0f, quadX1 = 0f, quadY1 = 0f;

    /** True to draw the {@link BezelMark bezel mark}. */
    public boolean showBezel = false;

    /** Emissive-bleed gate and parameters; {@code false} draws no glow. */
    public boolean glowEnabled;
    /**
     * Step index into BlockGlow.EXTENT/STRENGTH; out-of-range values are clamped there.
     */
    public int glowIntensity;
    /** Per-edge glow colours indexed top(0–3), bottom(4–7), left(8–11), right(12–15);
     *  null = no glow. */
    public int[] glowColors;
}
