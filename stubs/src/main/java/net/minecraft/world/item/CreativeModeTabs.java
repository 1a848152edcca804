// Stand-in for the host: the keys of the built-in creative tabs the mod adds items to.
package net.minecraft.world.item;

import net.minecraft.core.Registry;
import net.minecraft.resources.Identifier;
import net.minecraft.resources.ResourceKey;

public final class CreativeModeTabs {
    private static final ResourceKey<Registry<CreativeModeTab>> CREATIVE_MODE_TAB =
        ResourceKey.createRegistryKey(Identifier.withDefaultNamespace("creative_mode_tab"));

    public static final ResourceKey<CreativeModeTab> REDSTONE_BLOCKS = create("redstone_blocks");

    private CreativeModeTabs() {
    }

    private static ResourceKey<CreativeModeTab> create(String name) {
        return ResourceKey.create(CREATIVE_MODE_TAB, Identifier.withDefaultNamespace(name));
    }
}
