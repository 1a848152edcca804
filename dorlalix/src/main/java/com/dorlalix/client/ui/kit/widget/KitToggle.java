/*
 * A two-state switch widget that keeps its own boolean. While active, a mouse press or Enter,
 * keypad Enter or Space flips it, hands the new value to the onChange consumer and narrates "Name:
 * On/Off" at once. The draw method picks one of three looks (inactive, on, off) and puts the knob
 * at the right edge when on and at the left edge when off.
 */
package com.dorlalix.client.ui.kit.widget;

import com.dorlalix.client.ui.kit.adapter.KitPlatform;
import com.dorlalix.client.ui.kit.adapter.KitWidget;
import com.dorlalix.client.ui.kit.adapter.UiCanvas;
import com.dorlalix.client.ui.kit.paint.Paint;
import com.dorlalix.client.ui.kit.theme.Metrics;
import com.dorlalix.client.ui.kit.theme.Theme;

import java.util.function.Consumer;

import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.narration.NarratedElementType;
import net.minecraft.client.gui.narration.NarrationElementOutput;
import net.minecraft.network.chat.CommonComponents;
import net.minecraft.network.chat.Component;

/**
 * Bare state toggle: a small track with a sliding knob, no text. The ON state is theme paint and
 * the knob sits on the right, OFF puts it on the left, so colour is never the only cue. The
 * announced state is "Name: On/Off" via the vanilla narrator constants.
 */
public class KitToggle extends KitWidget {

    private boolean on;
    private final Consumer<Boolean> onChange;

    public KitToggle(Component name, boolean initial, Consumer<Boolean> onChange) {
        super(0, 0, Metrics.TOGGLE_W, Metrics.TOGGLE_H, name);
        this.on = initial;
        this.onChange = onChange;
    }

    public boolean isOn() {
        return on;
    }

    /**
     * Sets the state quietly: it does not call onChange and does not narrate. The new state shows
     * on the next draw.
     */
    public void setOn(boolean value) {
        this.on = value;
    }

    /**
     * The state is inverted before the consumer runs, so the callback and the narration both see
     * the new value.
     */
    private void flip() {
        on = !on;
        onChange.accept(on);
        KitPlatform.narrateNow(CommonComponents.optionNameValue(getMessage(),
                on ? CommonComponents.OPTION_ON : CommonComponents.OPTION_OFF));
    }

    @Override
    protected void draw(UiCanvas c, int mouseX, int mouseY, float partialTick) {
        Theme t = Theme.current();
        int x = getX();
        int y = getY();
        int w = getWidth();
        int h = getHeight();
        if (!active) {
            Paint.box(c, x, y, w, h, t.disabledFill, t.fieldBorder);
            // The disabled knob stays on the side that matches the state, so the value can still
            // be read while inactive. The knob is 8 px wide and inset 2 px, so on the right it
            // starts at x + w - 10.
            c.rect(on ? x + w - 10 : x + 2, y + 2, 8, h - 4, t.textDisabled);
        } else if (on) {
            Paint.surface(c, x, y, w, h, t.toggleOnFill, t.toggleOnBorder, true);
            c.rect(x + w - 10, y + 2, 8, h - 4, t.knobOn);
        } else {
            // Only the off state reacts to hover, by brightening its border.
            Paint.surface(c, x, y, w, h, t.input, isHovered() ? t.textHi : t.outline, true);
            c.rect(x + 2, y + 2, 8, h - 4, t.knobOff);
        }
        if (isFocused() && KitPlatform.keyboardNavigation()) {
            Paint.focusRing(c, x, y, w, h);
        }
    }

    @Override
    protected void onPress(double mouseX, double mouseY, int modifiers) {
        if (active) {
            flip();
        }
    }

    @Override
    protected boolean onKey(int key, int scancode, int modifiers) {
        // Inactive widgets and any other key return false, so the key is left unhandled.
        if (active && (key == KEY_ENTER || key == KEY_PAD_ENTER || key == KEY_SPACE)) {
            playDownSound(Minecraft.getInstance().getSoundManager());
            flip();
            return true;
        }
        return false;
    }

    @Override
    protected void narrate(NarrationElementOutput output) {
        output.add(NarratedElementType.TITLE, CommonComponents.optionNameValue(getMessage(),
                on ? CommonComponents.OPTION_ON : CommonComponents.OPTION_OFF));
        if (active && isFocused()) {
            output.add(NarratedElementType.USAGE, Component.translatable("sckit.toggle.usage"));
        }
    }
}
