// Stand-in for Minecraft's Registry: id <-> value for one kind of game object (blocks, items,
// block entity types), filled by DeferredRegister at load time.
package net.minecraft.core;

import net.minecraft.resources.Identifier;
import net.minecraft.resources.ResourceKey;

import java.util.Optional;
import java.util.Set;

public interface Registry<T> extends Iterable<T> {
    ResourceKey<? extends Registry<T>> key();

    /** The value under this id, or null. */
    T getValue(Identifier id);

    Optional<T> getOptional(Identifier id);

    /** The id of this value, or null if it is not registered. */
    Identifier getKey(T value);

    Optional<ResourceKey<T>> getResourceKey(T value);

    boolean containsKey(Identifier id);

    Set<Identifier> keySet();

    int size();

    /** Adds a value under an id; an id may be registered once. */
    static <V, T extends V> T register(Registry<V> registry, Identifier id, T value) {
        ((WritableRegistry<V>) registry).register(ResourceKey.create(registry.key(), id), value);
        return value;
    }
}
