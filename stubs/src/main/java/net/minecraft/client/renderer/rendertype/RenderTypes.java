// Stand-in for the host (26.x render type factory): the render types the mod's renderers ask for.
package net.minecraft.client.renderer.rendertype;

import net.minecraft.resources.Identifier;

public final class RenderTypes {
    private static final RenderType LIGHTNING = new RenderType("lightning", null);

    private RenderTypes() {}

    /** Textured, full-bright quads (the mod uses it for its video planes). */
    public static RenderType text(Identifier texture) {
        return new RenderType("text", texture);
    }

    public static RenderType entityTranslucentEmissive(Identifier texture) {
        return new RenderType("entity_translucent_emissive", texture);
    }

    /** Untextured position-colour quads. */
    public static RenderType lightning() {
        return LIGHTNING;
    }
}
