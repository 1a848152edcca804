// Stand-in for the host (overlay texture): the packed "no overlay" coordinates vertices carry.
package net.minecraft.client.renderer.texture;

public final class OverlayTexture {
    /** u = 0 (no white flash), v = 10 (no red hurt tint), packed as u | v << 16. */
    public static final int NO_OVERLAY = pack(0, 10);

    private OverlayTexture() {}

    public static int pack(int u, int v) {
        return u | v << 16;
    }
}
