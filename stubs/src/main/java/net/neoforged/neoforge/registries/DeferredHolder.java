// Stand-in for NeoForge's DeferredHolder: a reference to a registry entry that exists once the
// RegisterEvent for its registry has run; get() before that fails.
package net.neoforged.neoforge.registries;

import net.minecraft.resources.Identifier;
import net.minecraft.resources.ResourceKey;

import java.util.function.Supplier;

public class DeferredHolder<R, T extends R> implements Supplier<T> {
    private final ResourceKey<R> key;
    private volatile T value;

    protected DeferredHolder(ResourceKey<R> key) {
        this.key = key;
    }

    @Override
    public T get() {
        T current = value;
        if (current == null) {
            throw new IllegalStateException("Registry entry not present: " + key.identifier());
        }
        return current;
    }

    public Identifier getId() {
        return key.identifier();
    }

    public ResourceKey<R> getKey() {
        return key;
    }

    public boolean isBound() {
        return value != null;
    }

    void bind(T value) {
        this.value = value;
    }

    @Override
    public String toString() {
        return "DeferredHolder{" + key + "}";
    }
}
