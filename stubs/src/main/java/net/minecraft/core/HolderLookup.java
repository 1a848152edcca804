// Stand-in for Minecraft's HolderLookup: only the Provider type (registry access handed to
// block entity save/update methods) is used; it carries nothing here.
package net.minecraft.core;

public interface HolderLookup<T> {
    interface Provider {
    }
}
