package com.dorlalix.client.ui.kit.widget;

import com.dorlalix.client.ui.kit.adapter.KitPlatform;
import com.dorlalix.client.ui.kit.adapter.KitWidget;
import com.dorlalix.client.ui.kit.adapter.UiCanvas;
import com.dorlalix.client.ui.kit.paint.Paint;
import com.dorlalix.client.ui.kit.theme.Metrics;
import com.dorlalix.client.ui.kit.theme.Theme;

import java.util.function.IntConsumer;
import java.util.function.IntFunction;

import net.minecraft.client.gui.Font;
import net.minecraft.client.gui.narration.NarratedElementType;
import net.minecraft.client.gui.narration.NarrationElementOutput;
import net.minecraft.network.chat.CommonComponents;
import net.minecraft.network.chat.Component;

/**
 * The kit's slider: an inset track with a filled knob, its leading read-out, and
 * keyboard/wheel stepping. Snaps to {@code step}, clamps to {@code [min, max]}, and emits
 * {@code onChange} only when the snapped value actually moves.
 */
public class KitSlider extends KitWidget {
    private static final int VALUE_W = 30; // width of the read-out column

    private final int min;
    private final int max;
    private final int step;
    private int value;
    private final IntFunction<Component> format;
    private final IntConsumer onChange;
    private final int trackW;

    /**
     * Install a linear sweep from {@code min} to {@code max} in {@code step}
     * increments, rendering each value through {@code format} into a {@link Component}.
     * Calls {@code onChange} only when the value actually changes.
     *
     * @param name narrated name of the slider
     * @param trackWidth width of the track
     * @param min inclusive lower bound
     * @param max inclusive upper bound
     * @param step increment between ticks, raised to at least 1
     * @param value initial value, clamped to the range
     * @param format renders any value into the displayed {@code Component}
     * @param onChange callback carrying each new value
     */
    public KitSlider(Component name, int trackWidth, int min, int max, int step, int value,
                     IntFunction<Component> format, IntConsumer onChange) {
        // 35 pixels hold the read-out: VALUE_W of 30 plus a 5-pixel gap before the track.
        super(0, 0, 35 + trackWidth, Metrics.SLIDER_H, name);
        this.min = min;
        this.max = max;
        this.step = Math.max(1, step);
        this.value = clamp(value);
        this.format = format;
        this.onChange = onChange;
        this.trackW = trackWidth;
    }

    public int value() {
        return value;
    }

    private int clamp(int v) {
        return Math.max(min, Math.min(max, v));
    }

    private void set(int v) {
        // Snaps to the grid anchored at min, then clamps. With min=0 and step=5, a value of 12
        // becomes 10 and 13 becomes 15. A top end off the grid clamps to max.
        int snapped = clamp(min + Math.round((float) (v - min) / step) * step);
        // Only a real change updates the value and calls onChange, so drags that stay in one
        // snapped step are silent.
        if (snapped != value) {
            value = snapped;
            onChange.accept(value);
        }
    }

    private int trackX() {
        return getX() + getWidth() - trackW;
    }

    private void setFromMouse(double mouseX) {
        // Maps the inner track, one pixel in from each border, onto 0..1; the max guards division
        // by zero on tiny tracks.
        double f = (mouseX - trackX() - 1) / (double) Math.max(1, trackW - 2);
        set(min + (int) Math.round(Math.max(0, Math.min(1, f)) * (max - min)));
    }

    @Override
    protected void draw(UiCanvas c, int mouseX, int mouseY, float partialTick) {
        Theme t = Theme.current();
        Font f = Paint.font();
        int x = getX();
        int y = getY();
        int h = getHeight();

        Component label = format.apply(value);
        int ink = active ? t.textHi : t.textDisabled;
        // Right-aligned in a fixed column so values line up on one edge.
        c.text(f, label, x + VALUE_W - f.width(label), y + (h - 8) / 2 + 1, ink,
                active ? t.textShadow : 0);

        int tx = trackX();
        Paint.box(c, tx, y, trackW, h, active ? t.input : t.disabledFill, active ? (isHovered() ? t.textHi : t.outline) : t.fieldBorder);
        int inner = trackW - 2;
        // Uses long math to avoid overflow on wide ranges; a zero-width range shows the track
        // full.
        int fill = max == min ? inner : (int) ((long) inner * (value - min) / (max - min));
        c.rect(tx + 1, y + 1, fill, h - 2, active ? t.accentSubtle : 0xFF333333);
        // The 3-pixel knob sits at the fill's end, kept inside the inner track.
        int knob = Math.max(0, Math.min(inner - 3, fill - 1));
        c.rect(tx + 1 + knob, y + 1, 3, h - 2, active ? t.textHi : 0xFF555555);

        if (isFocused() && KitPlatform.keyboardNavigation()) Paint.focusRing(c, tx, y, trackW, h);
    }

    @Override
    protected boolean clickSound() {
        return false; // no click sound on press or drag
    }

    @Override
    protected void onPress(double mouseX, double mouseY, int modifiers) {
        // Presses on the read-out column are ignored; only the track sets the value.
        if (active && mouseX >= trackX()) setFromMouse(mouseX);
    }

    @Override
    protected void onDragged(double mouseX, double mouseY, double dragX, double dragY) {
        if (active) setFromMouse(mouseX);
    }

    @Override
    protected boolean onKey(int key, int scancode, int modifiers) {
        if (!active) return false;
        // Shift or Control steps ten times as far.
        int mult = (modifiers & (KitWidget.MOD_SHIFT | KitWidget.MOD_CONTROL)) != 0 ? 10 : 1;
        switch (key) {
            case KEY_LEFT, KEY_DOWN -> set(value - step * mult);
            case KEY_RIGHT, KEY_UP -> set(value + step * mult);
            case KEY_HOME -> set(min);
            case KEY_END -> set(max);
            default -> { return false; }
        }
        return true;
    }

    @Override
    public boolean onScroll(double mouseX, double mouseY, double amount) {
        if (!active) return false;
        set(value + (amount > 0 ? step : -step));
        return true;
    }

    @Override
    protected void narrate(NarrationElementOutput out) {
        // TITLE reads "Name: value".
        out.add(NarratedElementType.TITLE, CommonComponents.optionNameValue(getMessage(), format.apply(value)));
        if (active && isFocused()) out.add(NarratedElementType.USAGE, Component.translatable("sckit.slider.usage"));
    }
}
