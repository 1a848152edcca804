// Stand-in for the host: a creative inventory tab. Only its key is used (the contents event
// names the tab being built by key).
package net.minecraft.world.item;

public final class CreativeModeTab {
    private CreativeModeTab() {
    }
}
