package com.dorlalix.client.ui.kit.widget;

import com.dorlalix.client.ui.kit.adapter.KitPlatform;
import com.dorlalix.client.ui.kit.adapter.KitWidget;
import com.dorlalix.client.ui.kit.adapter.UiCanvas;
import com.dorlalix.client.ui.kit.paint.Glyph;
import com.dorlalix.client.ui.kit.paint.Paint;
import com.dorlalix.client.ui.kit.theme.Metrics;
import com.dorlalix.client.ui.kit.theme.Theme;

import java.util.function.Consumer;

import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.Font;
import net.minecraft.client.gui.narration.NarratedElementType;
import net.minecraft.client.gui.narration.NarrationElementOutput;
import net.minecraft.network.chat.Component;

/**
 * The kit's checkbox: a square box beside a label. State flips and calls {@code onChange}
 * on press, and on Enter/Space while focused — never on focus alone.
 */
public class KitCheckbox extends KitWidget {
    private boolean checked;
    private final Consumer<Boolean> onChange;

    public KitCheckbox(Component label, boolean initial, Consumer<Boolean> onChange) {
        // Width is the 11-pixel box plus a 6-pixel gap, giving 17, plus the label width; the
        // height equals the box size.
        super(0, 0, 17 + Paint.font().width(label),
                Metrics.CHECKBOX, label);
        this.checked = initial;
        this.onChange = onChange;
    }

    public boolean isChecked() {
        return checked;
    }

    /**
     * The one edge every activation shares: press, Enter, and Space all flip.
     */
    private void flip() {
        // The callback receives the new state after the flip.
        checked = !checked;
        onChange.accept(checked);
    }

    @Override
    protected void draw(UiCanvas c, int mouseX, int mouseY, float partialTick) {
        Theme t = Theme.current();
        int x = getX();
        int y = getY();
        // Must match the height passed to the constructor, or the hit area and painted box drift
        // apart.
        int s = Metrics.CHECKBOX; // the box size

        if (checked) {
            Paint.box(c, x, y, s, s, t.toggleOnFill, t.toggleOnBorder);
            // Black check mark in high contrast, white otherwise.
            Glyph.CHECK.draw(c, x + 2, y + 3,
                    t.highContrast ? 0xFF000000 : 0xFFFFFFFF);
        }
        else Paint.box(c, x, y, s, s, t.input, isHovered() ? t.textHi : t.outline);

        Font f = Paint.font();
        c.text(f, getMessage(), x + s + 6, y + (s - 8) / 2 + 1,
                active ? t.textHi : t.textDisabled, t.textShadow);

        // The focus ring surrounds only the box, not the label.
        if (isFocused() && KitPlatform.keyboardNavigation()) Paint.focusRing(c, x, y, s, s);
    }

    @Override
    protected void onPress(double mouseX, double mouseY, int modifiers) {
        // A disabled checkbox neither flips nor calls onChange.
        if (active) flip();
    }

    @Override
    protected boolean onKey(int key, int scancode, int modifiers) {
        // Space or Enter flips, with the same click sound a press plays.
        if (active && (key == KEY_SPACE || key == KEY_ENTER)) {
            playDownSound(Minecraft.getInstance().getSoundManager());
            flip();
            return true;
        }
        return false;
    }

    @Override
    protected void narrate(NarrationElementOutput out) {
        // The state is spoken first, wrapped around the label, so it is heard on every focus.
        out.add(NarratedElementType.TITLE, Component.translatable(
                checked ? "sckit.checkbox.checked" : "sckit.checkbox.unchecked", getMessage()));
        if (active && isFocused()) {
            out.add(NarratedElementType.USAGE, Component.translatable("sckit.checkbox.usage"));
        }
    }
}
