// Stand-in for the host (26.x render type): a name plus the texture it samples, which is what the
// stand-in's SubmitNodeCollector records and prints.
package net.minecraft.client.renderer.rendertype;

import java.util.Objects;

import net.minecraft.resources.Identifier;

public final class RenderType {
    private final String name;
    private final Identifier texture;

    RenderType(String name, Identifier texture) {
        this.name = name;
        this.texture = texture;
    }

    public String name() {
        return name;
    }

    /** The sampled texture, or null for untextured types such as lightning. */
    public Identifier texture() {
        return texture;
    }

    @Override
    public boolean equals(Object o) {
        return o instanceof RenderType other && name.equals(other.name) && Objects.equals(texture, other.texture);
    }

    @Override
    public int hashCode() {
        return Objects.hash(name, texture);
    }

    @Override
    public String toString() {
        return texture == null ? name : name + "[" + texture + "]";
    }
}
