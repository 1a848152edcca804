// Stand-in for Minecraft's RegistryAccess: the registry access a level and the network buffers
// carry. The stand-in's registries are global (BuiltInRegistries), so it holds nothing.
package net.minecraft.core;

public interface RegistryAccess extends HolderLookup.Provider {
    RegistryAccess EMPTY = new RegistryAccess() {
    };
}
