// Stand-in for the host (cycling option button): each press moves to the next value (Shift: the
// previous one) and reports it; the label is "Name: Value", or only the value.
package net.minecraft.client.gui.components;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.List;
import java.util.function.Function;

import net.minecraft.client.Minecraft;
import net.minecraft.network.chat.CommonComponents;
import net.minecraft.network.chat.Component;

public class CycleButton<T> extends AbstractButton {

    @FunctionalInterface
    public interface OnValueChange<T> {
        void onValueChange(CycleButton<T> button, T value);
    }

    private final Component name;
    private final List<T> values;
    private final Function<T, Component> valueStringifier;
    private final OnValueChange<T> onValueChange;
    private final boolean displayOnlyValue;
    private int index;
    private T value;

    CycleButton(int x, int y, int width, int height, Component name, List<T> values, T initial,
                Function<T, Component> valueStringifier, OnValueChange<T> onValueChange, boolean displayOnlyValue) {
        super(x, y, width, height, Component.empty());
        this.name = name;
        this.values = values;
        this.valueStringifier = valueStringifier;
        this.onValueChange = onValueChange;
        this.displayOnlyValue = displayOnlyValue;
        this.value = initial;
        this.index = Math.max(0, values.indexOf(initial));
        setMessage(createLabel(initial));
    }

    public static <T> Builder<T> builder(Function<T, Component> valueStringifier, T initialValue) {
        return new Builder<>(valueStringifier, initialValue);
    }

    public static Builder<Boolean> onOffBuilder(boolean initialValue) {
        return new Builder<Boolean>(v -> v ? CommonComponents.OPTION_ON : CommonComponents.OPTION_OFF, initialValue)
                .withValues(Boolean.TRUE, Boolean.FALSE);
    }

    @Override
    public void onPress() {
        if (values.isEmpty()) {
            return;
        }
        // Shift cycles backwards, as in the game.
        int step = Minecraft.hasShiftDown() ? -1 : 1;
        index = Math.floorMod(index + step, values.size());
        T next = values.get(index);
        updateValue(next);
        onValueChange.onValueChange(this, next);
    }

    @Override
    public boolean mouseScrolled(double mouseX, double mouseY, double scrollX, double scrollY) {
        if (scrollY == 0 || values.isEmpty()) {
            return false;
        }
        index = Math.floorMod(index + (scrollY > 0 ? -1 : 1), values.size());
        T next = values.get(index);
        updateValue(next);
        onValueChange.onValueChange(this, next);
        return true;
    }

    public void setValue(T value) {
        int at = values.indexOf(value);
        if (at >= 0) {
            index = at;
        }
        updateValue(value);
    }

    public T getValue() {
        return value;
    }

    private void updateValue(T value) {
        this.value = value;
        setMessage(createLabel(value));
    }

    private Component createLabel(T value) {
        Component shown = valueStringifier.apply(value);
        return displayOnlyValue ? shown : CommonComponents.optionNameValue(name, shown);
    }

    public static final class Builder<T> {
        private final Function<T, Component> valueStringifier;
        private final T initialValue;
        private List<T> values = List.of();
        private boolean displayOnlyValue;

        Builder(Function<T, Component> valueStringifier, T initialValue) {
            this.valueStringifier = valueStringifier;
            this.initialValue = initialValue;
        }

        public Builder<T> withValues(Collection<T> values) {
            this.values = List.copyOf(values);
            return this;
        }

        @SafeVarargs
        public final Builder<T> withValues(T... values) {
            this.values = new ArrayList<>(Arrays.asList(values));
            return this;
        }

        public Builder<T> displayOnlyValue() {
            this.displayOnlyValue = true;
            return this;
        }

        public CycleButton<T> create(int x, int y, int width, int height, Component name) {
            return create(x, y, width, height, name, (button, value) -> {});
        }

        public CycleButton<T> create(int x, int y, int width, int height, Component name, OnValueChange<T> onValueChange) {
            if (values.isEmpty()) {
                throw new IllegalStateException("No values for cycle button");
            }
            return new CycleButton<>(x, y, width, height, name, values, initialValue, valueStringifier,
                    onValueChange, displayOnlyValue);
        }
    }
}
