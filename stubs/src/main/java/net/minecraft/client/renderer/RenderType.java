// Stand-in for the host (the older render type API, before rendertype.RenderTypes): only the two
// types GlowQueue draws through MultiBufferSource.
package net.minecraft.client.renderer;

public final class RenderType {
    private static final RenderType LIGHTNING = new RenderType("lightning");
    private static final RenderType DRAGON_RAYS = new RenderType("dragon_rays");

    private final String name;

    private RenderType(String name) {
        this.name = name;
    }

    public static RenderType lightning() {
        return LIGHTNING;
    }

    public static RenderType dragonRays() {
        return DRAGON_RAYS;
    }

    public String name() {
        return name;
    }

    @Override
    public String toString() {
        return name;
    }
}
