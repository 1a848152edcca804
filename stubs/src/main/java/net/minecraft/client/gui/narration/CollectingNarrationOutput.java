// Stand-in for the host (narration collector): gathers what a widget narrates into text, used when
// the launcher or a test asks what a focused widget would say.
package net.minecraft.client.gui.narration;

import java.util.ArrayList;
import java.util.List;

import net.minecraft.network.chat.Component;

public final class CollectingNarrationOutput implements NarrationElementOutput {
    private final List<String> parts = new ArrayList<>();

    @Override
    public void add(NarratedElementType type, Component contents) {
        parts.add(type.name().toLowerCase(java.util.Locale.ROOT) + ": " + contents.getString());
    }

    public List<String> parts() {
        return parts;
    }

    @Override
    public String toString() {
        return String.join(", ", parts);
    }
}
