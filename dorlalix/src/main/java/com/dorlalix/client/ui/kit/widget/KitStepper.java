package com.dorlalix.client.ui.kit.widget;

import com.dorlalix.client.ui.kit.adapter.KitPlatform;
import com.dorlalix.client.ui.kit.adapter.KitWidget;
import com.dorlalix.client.ui.kit.adapter.UiCanvas;
import com.dorlalix.client.ui.kit.paint.Glyph;
import com.dorlalix.client.ui.kit.paint.Paint;
import com.dorlalix.client.ui.kit.theme.Metrics;
import com.dorlalix.client.ui.kit.theme.Theme;

import java.util.function.Supplier;

import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.narration.NarratedElementType;
import net.minecraft.client.gui.narration.NarrationElementOutput;
import net.minecraft.network.chat.CommonComponents;
import net.minecraft.network.chat.Component;

/**
 * [-] VALUE [+] stepper: the value cell shows whatever the {@link Supplier} of components returns,
 * and the {@link Step} callback decides what one step means. Clicks on the buttons, keys and the
 * wheel adjust; the fine-edit modifier flag is passed on via {@link #apply(int, boolean)}.
 */
public class KitStepper extends KitWidget {

    /** Applies one step: dir is +1 or -1, {@code fine} is true while Shift or Ctrl is held. */
    @FunctionalInterface
    public interface Step {
        void apply(int dir, boolean fine);
    }

    private final Supplier<Component> label;
    private final Step step;

    /**
     * @param valueWidth room for the centred value cell between the two buttons
     * @param label      drawn AND announced
     */
    public KitStepper(Component name, int valueWidth, Supplier<Component> label, Step step) {
        super(0, 0, 30 + valueWidth, Metrics.control(), name);
        this.label = label;
        this.step = step;
    }

    private void apply(int dir, boolean fine) {
        step.apply(dir, fine);
    }

    @Override
    protected void draw(UiCanvas c, int mouseX, int mouseY, float partialTick) {
        Theme t = Theme.current();
        int x = getX();
        int y = getY();
        int w = getWidth();
        int h = getHeight();
        // The 13 px button width must match the hit zones in onPress; the value cell takes the
        // rest, so valueWidth 40 gives a 43 px widget and a 39 px cell.
        int b = Metrics.STEPPER_BUTTON;
        boolean hov = active && isHovered();
        boolean hovMinus = hov && mouseX < x + b;
        boolean hovPlus = hov && mouseX >= x + w - b;
        Paint.surface(c, x, y, b, h, hovMinus ? t.controlHover : t.control, active ? t.outline : t.fieldBorder, active);
        Paint.surface(c, x + w - b, y, b, h, hovPlus ? t.controlHover : t.control, active ? t.outline : t.fieldBorder, active);
        int glyphInk = active ? t.text : t.textDisabled;
        Glyph.MINUS.draw(c, x + (b - 5) / 2, y + (h - 5) / 2, glyphInk);
        Glyph.PLUS.draw(c, x + w - b + (b - 5) / 2, y + (h - 5) / 2, glyphInk);
        int vx = x + b + 2;
        // The cell sits 2 px in from each button, so the total width minus two buttons and two
        // gaps; a valueWidth below 4 would make this negative.
        int vw = w - 2 * b - 4;
        Paint.box(c, vx, y, vw, h, t.input, t.fieldBorder);
        Paint.centeredLabel(c, label.get(), vx, y, vw, h, active ? t.textHi : t.textDisabled);
        if (isFocused() && KitPlatform.keyboardNavigation()) {
            Paint.focusRing(c, x, y, w, h);
        }
    }

    /** Clicks on the - or + zone step; Shift or Ctrl makes it a fine step. */
    @Override
    protected void onPress(double mouseX, double mouseY, int modifiers) {
        if (!active) {
            return;
        }
        // Either Shift or Ctrl (SDL modifier masks) marks a fine step.
        boolean fine = (modifiers & (KitWidget.MOD_SHIFT | KitWidget.MOD_CONTROL)) != 0;
        // Clicks in the value cell between the zones fall through both branches and do nothing.
        if (mouseX < getX() + Metrics.STEPPER_BUTTON) {
            apply(-1, fine);
        } else if (mouseX >= getX() + getWidth() - Metrics.STEPPER_BUTTON) {
            apply(1, fine);
        }
    }

    @Override
    protected boolean onKey(int key, int scancode, int modifiers) {
        if (!active) {
            return false;
        }
        boolean fine = (modifiers & (KitWidget.MOD_SHIFT | KitWidget.MOD_CONTROL)) != 0; // Shift or Ctrl
        int dir;
        // Any key outside these two sets returns false, so the parent can still handle it.
        if (key == KEY_LEFT || key == KEY_MINUS || key == KEY_KP_SUB) { // decrease keys
            dir = -1;
        } else if (key == KEY_RIGHT || key == KEY_EQUAL || key == KEY_KP_ADD) { // increase keys
            dir = 1;
        } else {
            return false;
        }
        // The sound plays only for keys that step, never for keys that are passed on.
        playDownSound(Minecraft.getInstance().getSoundManager());
        apply(dir, fine);
        return true;
    }

    /** Wheel up steps +1, wheel down steps -1; Shift makes it a fine step. */
    @Override
    public boolean onScroll(double mouseX, double mouseY, double amount) {
        if (!active) {
            return false;
        }
        // A zero amount counts as a downward step; unlike clicks and keys, only Shift makes it
        // fine here.
        apply(amount > 0 ? 1 : -1, KitPlatform.isShiftDown());
        return true;
    }

    @Override
    protected void narrate(NarrationElementOutput output) {
        // The supplier is read again at narration time, so the announced value matches the drawn
        // one.
        output.add(NarratedElementType.TITLE, CommonComponents.optionNameValue(getMessage(), label.get()));
        if (active && isFocused()) {
            output.add(NarratedElementType.USAGE, Component.translatable("sckit.stepper.usage"));
        }
    }
}
