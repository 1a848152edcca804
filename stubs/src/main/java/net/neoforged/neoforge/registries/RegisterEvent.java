// Stand-in for NeoForge's RegisterEvent: posted on each mod bus once per registry, in load order
// (blocks, then items, then block entity types), so DeferredRegisters add their entries.
package net.neoforged.neoforge.registries;

import net.minecraft.core.Registry;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.resources.ResourceKey;
import net.neoforged.bus.api.Event;
import net.neoforged.bus.api.IEventBus;
import net.neoforged.fml.event.IModBusEvent;

import java.util.List;

public class RegisterEvent extends Event implements IModBusEvent {
    private final Registry<?> registry;

    public RegisterEvent(Registry<?> registry) {
        this.registry = registry;
    }

    public RegisterEvent(ResourceKey<? extends Registry<?>> registryKey, Registry<?> registry) {
        if (registryKey != registry.key()) {
            throw new IllegalArgumentException("Registry " + registry + " does not have the key " + registryKey);
        }
        this.registry = registry;
    }

    public Registry<?> getRegistry() {
        return registry;
    }

    public ResourceKey<? extends Registry<?>> getRegistryKey() {
        return registry.key();
    }

    /** Posts one RegisterEvent per built-in registry on the bus, blocks first (for the launcher). */
    public static void postAll(IEventBus modBus) {
        for (Registry<?> registry : List.of(BuiltInRegistries.BLOCK, BuiltInRegistries.ITEM, BuiltInRegistries.BLOCK_ENTITY_TYPE)) {
            modBus.post(new RegisterEvent(registry));
        }
    }
}
