// Stand-in for the host: a named block state property with a fixed set of values.
package net.minecraft.world.level.block.state.properties;

import java.util.List;
import java.util.Optional;

public abstract class Property<T extends Comparable<T>> {
    private final String name;
    private final Class<T> valueClass;

    protected Property(String name, Class<T> valueClass) {
        this.name = name;
        this.valueClass = valueClass;
    }

    public String getName() {
        return this.name;
    }

    public Class<T> getValueClass() {
        return this.valueClass;
    }

    /** The values in their defined order; the first one is a new state's value unless the block
     *  registers another default. */
    public abstract List<T> getPossibleValues();

    /** The value as it is written in a block state string (e.g. "true", "oak_planks"). */
    public abstract String getName(T value);

    public abstract Optional<T> getValue(String name);

    @Override
    public String toString() {
        return getClass().getSimpleName() + "{name=" + this.name + ", values=" + getPossibleValues() + "}";
    }
}
