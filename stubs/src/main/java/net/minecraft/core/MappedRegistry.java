// Stand-in for Minecraft's MappedRegistry: a registry kept in insertion order, in both directions.
package net.minecraft.core;

import net.minecraft.resources.Identifier;
import net.minecraft.resources.ResourceKey;

import java.util.IdentityHashMap;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.Set;

public class MappedRegistry<T> implements WritableRegistry<T> {
    private final ResourceKey<? extends Registry<T>> key;
    private final Map<Identifier, T> byId = new LinkedHashMap<>();
    private final Map<T, ResourceKey<T>> byValue = new IdentityHashMap<>();

    public MappedRegistry(ResourceKey<? extends Registry<T>> key) {
        this.key = key;
    }

    @Override
    public ResourceKey<? extends Registry<T>> key() {
        return key;
    }

    @Override
    public synchronized void register(ResourceKey<T> entryKey, T value) {
        Identifier id = entryKey.identifier();
        if (byId.containsKey(id)) {
            throw new IllegalStateException("Adding duplicate key '" + entryKey + "' to registry " + key.identifier());
        }
        if (byValue.containsKey(value)) {
            throw new IllegalStateException("Adding duplicate value '" + value + "' to registry " + key.identifier());
        }
        byId.put(id, value);
        byValue.put(value, entryKey);
    }

    @Override
    public synchronized T getValue(Identifier id) {
        return byId.get(id);
    }

    @Override
    public Optional<T> getOptional(Identifier id) {
        return Optional.ofNullable(getValue(id));
    }

    @Override
    public synchronized Identifier getKey(T value) {
        ResourceKey<T> entryKey = byValue.get(value);
        return entryKey == null ? null : entryKey.identifier();
    }

    @Override
    public synchronized Optional<ResourceKey<T>> getResourceKey(T value) {
        return Optional.ofNullable(byValue.get(value));
    }

    @Override
    public synchronized boolean containsKey(Identifier id) {
        return byId.containsKey(id);
    }

    @Override
    public synchronized Set<Identifier> keySet() {
        return Set.copyOf(byId.keySet());
    }

    @Override
    public synchronized int size() {
        return byId.size();
    }

    @Override
    public synchronized Iterator<T> iterator() {
        return List.copyOf(byId.values()).iterator();
    }

    @Override
    public String toString() {
        return "Registry[" + key.identifier() + "]";
    }
}
