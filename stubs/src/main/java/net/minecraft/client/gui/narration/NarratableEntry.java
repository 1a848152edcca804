// Stand-in for the host (narratable GUI element).
package net.minecraft.client.gui.narration;

public interface NarratableEntry {

    void updateNarration(NarrationElementOutput output);

    default boolean isActive() {
        return true;
    }
}
