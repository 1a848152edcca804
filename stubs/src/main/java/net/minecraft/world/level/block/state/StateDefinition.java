// Stand-in for the host: the properties a block's states have, and the interned states
// themselves (one instance per combination of values, so states compare with ==).
package net.minecraft.world.level.block.state;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import net.minecraft.world.level.block.state.properties.Property;

public final class StateDefinition<O, S> {
    private final O owner;
    private final List<Property<?>> properties;
    private final Factory<O, S> factory;
    private final Map<Map<Property<?>, Comparable<?>>, S> states = new ConcurrentHashMap<>();

    private StateDefinition(O owner, List<Property<?>> properties, Factory<O, S> factory) {
        this.owner = owner;
        this.properties = List.copyOf(properties);
        this.factory = factory;
    }

    public O getOwner() {
        return this.owner;
    }

    public Collection<Property<?>> getProperties() {
        return this.properties;
    }

    public Property<?> getProperty(String name) {
        for (Property<?> property : this.properties) {
            if (property.getName().equals(name)) return property;
        }
        return null;
    }

    /** The state with every property at its first possible value. */
    public S any() {
        Map<Property<?>, Comparable<?>> values = new LinkedHashMap<>();
        for (Property<?> property : this.properties) {
            values.put(property, property.getPossibleValues().getFirst());
        }
        return state(values);
    }

    /** The one state instance for these values (all properties of this definition, no others). */
    public S state(Map<Property<?>, Comparable<?>> values) {
        if (values.size() != this.properties.size() || !this.properties.containsAll(values.keySet())) {
            throw new IllegalArgumentException("State values " + values.keySet() + " do not match " + this.properties);
        }
        S existing = this.states.get(values);
        if (existing != null) return existing;
        Map<Property<?>, Comparable<?>> ordered = new LinkedHashMap<>();
        for (Property<?> property : this.properties) {
            ordered.put(property, values.get(property));
        }
        Map<Property<?>, Comparable<?>> frozen = Collections.unmodifiableMap(ordered);
        return this.states.computeIfAbsent(frozen, key -> this.factory.create(this.owner, key));
    }

    @FunctionalInterface
    public interface Factory<O, S> {
        S create(O owner, Map<Property<?>, Comparable<?>> values);
    }

    public static class Builder<O, S> {
        private final O owner;
        private final List<Property<?>> properties = new ArrayList<>();

        public Builder(O owner) {
            this.owner = owner;
        }

        public Builder<O, S> add(Property<?>... added) {
            for (Property<?> property : added) {
                for (Property<?> existing : this.properties) {
                    if (existing.getName().equals(property.getName())) {
                        throw new IllegalArgumentException("Duplicate property " + property.getName() + " on " + this.owner);
                    }
                }
                this.properties.add(property);
            }
            return this;
        }

        public StateDefinition<O, S> create(Factory<O, S> factory) {
            return new StateDefinition<>(this.owner, this.properties, factory);
        }
    }
}
