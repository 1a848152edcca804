// Stand-in for NeoForge's DeferredRegister: collects a mod's entries for one registry and, when
// the RegisterEvent for that registry reaches the mod bus, creates them in order, adds them to the
// registry under namespace:name and binds their holders.
package net.neoforged.neoforge.registries;

import net.minecraft.core.Registry;
import net.minecraft.resources.Identifier;
import net.minecraft.resources.ResourceKey;
import net.neoforged.bus.api.IEventBus;

import java.util.ArrayList;
import java.util.Collection;
import java.util.List;
import java.util.function.Supplier;

public class DeferredRegister<T> {
    private final Registry<T> registry;
    private final String namespace;
    private final List<Entry<T, ?>> entries = new ArrayList<>();
    private boolean registeredOnBus;
    private boolean seenRegisterEvent;

    private record Entry<T, I extends T>(DeferredHolder<T, I> holder, Supplier<? extends I> supplier) {
        void create(Registry<T> registry) {
            I value = supplier.get();
            if (value == null) {
                throw new IllegalStateException("Registry supplier for " + holder.getId() + " returned null");
            }
            Registry.register(registry, holder.getId(), value);
            holder.bind(value);
        }
    }

    protected DeferredRegister(Registry<T> registry, String namespace) {
        this.registry = registry;
        this.namespace = namespace;
    }

    public static <T> DeferredRegister<T> create(Registry<T> registry, String namespace) {
        return new DeferredRegister<>(registry, namespace);
    }

    public <I extends T> DeferredHolder<T, I> register(String name, Supplier<? extends I> supplier) {
        if (seenRegisterEvent) {
            throw new IllegalStateException("Cannot register new entries to DeferredRegister after RegisterEvent has been fired.");
        }
        Identifier id = Identifier.fromNamespaceAndPath(namespace, name);
        for (Entry<T, ?> entry : entries) {
            if (entry.holder().getId().equals(id)) {
                throw new IllegalArgumentException("Duplicate registration " + name);
            }
        }
        DeferredHolder<T, I> holder = new DeferredHolder<>(ResourceKey.create(registry.key(), id));
        entries.add(new Entry<>(holder, supplier));
        return holder;
    }

    /** Hooks this register to the mod bus; must run before the RegisterEvents are posted. */
    public void register(IEventBus bus) {
        if (registeredOnBus) {
            throw new IllegalStateException("Cannot register DeferredRegister to more than one event bus.");
        }
        registeredOnBus = true;
        bus.addListener(RegisterEvent.class, this::onRegister);
    }

    private void onRegister(RegisterEvent event) {
        if (event.getRegistry() != registry) {
            return;
        }
        seenRegisterEvent = true;
        for (Entry<T, ?> entry : entries) {
            entry.create(registry);
        }
    }

    public Collection<DeferredHolder<T, ? extends T>> getEntries() {
        List<DeferredHolder<T, ? extends T>> holders = new ArrayList<>();
        for (Entry<T, ?> entry : entries) {
            holders.add(entry.holder());
        }
        return holders;
    }

    public String getNamespace() {
        return namespace;
    }

    public Registry<T> getRegistry() {
        return registry;
    }
}
