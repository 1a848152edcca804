// Stand-in for the host: a block state property over an enum's constants (the display's
// APPEARANCE), named by each constant's serialized name.
package net.minecraft.world.level.block.state.properties;

import java.util.Arrays;
import java.util.List;
import java.util.Optional;

import net.minecraft.util.StringRepresentable;

public final class EnumProperty<T extends Enum<T> & StringRepresentable> extends Property<T> {
    private final List<T> values;

    private EnumProperty(String name, Class<T> valueClass, List<T> values) {
        super(name, valueClass);
        if (values.isEmpty()) {
            throw new IllegalArgumentException("Trying to make empty EnumProperty '" + name + "'");
        }
        this.values = List.copyOf(values);
    }

    public static <T extends Enum<T> & StringRepresentable> EnumProperty<T> create(String name, Class<T> valueClass) {
        return new EnumProperty<>(name, valueClass, Arrays.asList(valueClass.getEnumConstants()));
    }

    @SafeVarargs
    public static <T extends Enum<T> & StringRepresentable> EnumProperty<T> create(String name, Class<T> valueClass, T... values) {
        return new EnumProperty<>(name, valueClass, Arrays.asList(values));
    }

    public static <T extends Enum<T> & StringRepresentable> EnumProperty<T> create(String name, Class<T> valueClass, List<T> values) {
        return new EnumProperty<>(name, valueClass, values);
    }

    @Override
    public List<T> getPossibleValues() {
        return this.values;
    }

    @Override
    public String getName(T value) {
        return value.getSerializedName();
    }

    @Override
    public Optional<T> getValue(String name) {
        for (T value : this.values) {
            if (value.getSerializedName().equals(name)) return Optional.of(value);
        }
        return Optional.empty();
    }
}
