/*
 * Paints one row of a selectable list: a filled box, an optional leading glyph, the label, an
 * optional right-aligned detail and a check mark on the selected row. Press, Enter, keypad Enter
 * or Space runs onSelect. The row only reports the choice; it never changes its own state.
 */
package com.dorlalix.client.ui.kit.widget;

import com.dorlalix.client.ui.kit.adapter.KitPlatform;
import com.dorlalix.client.ui.kit.adapter.KitWidget;
import com.dorlalix.client.ui.kit.adapter.UiCanvas;
import com.dorlalix.client.ui.kit.paint.Glyph;
import com.dorlalix.client.ui.kit.paint.Paint;
import com.dorlalix.client.ui.kit.theme.Theme;

import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.Font;
import net.minecraft.client.gui.narration.NarratedElementType;
import net.minecraft.client.gui.narration.NarrationElementOutput;
import net.minecraft.network.chat.Component;

/**
 * A selectable list row: fill and border carry selection, a checkmark glyph marks the
 * selected row, and the label truncates with an ellipsis. The owning list fixes the
 * height ({@link #HEIGHT}) and positions the row.
 */
public class KitListRow extends KitWidget {
    public static final int HEIGHT = 18;

    private final Glyph icon;   // nullable
    private final Component detail; // nullable — right-aligned secondary text
    /**
     * Final with no setter, so a change of selection needs the list to build new rows.
     */
    private final boolean selected;
    private final Runnable onSelect;

    public KitListRow(Component label, Glyph icon, Component detail, boolean selected, Runnable onSelect) {
        // 100 is only a starting width; the owning list assigns the real bounds.
        super(0, 0, 100, HEIGHT, label);
        this.icon = icon;
        this.detail = detail;
        this.selected = selected;
        this.onSelect = onSelect;
    }

    @Override
    protected void draw(UiCanvas c, int mouseX, int mouseY, float partialTick) {
        Theme t = Theme.current();
        int x = getX();
        int y = getY();
        int w = getWidth();
        int h = getHeight();

        boolean hover = active && isHovered();
        // Selection outranks hover and disabled state, so a selected row keeps the accent fill,
        // and its onAccent ink, even when inactive.
        int fill = selected ? t.accentSubtle : hover ? t.controlHover : t.control;
        int border = selected ? t.accent : t.fieldBorder;
        Paint.box(c, x, y, w, h, fill, border);

        int ink = selected ? t.onAccent : active ? t.textHi : t.textDisabled;
        int tx = x + 5;
        if (icon != null) {
            icon.draw(c, tx, y + (h - icon.height) / 2, selected ? t.onAccent : t.text);
            tx += icon.width + 5;
        }

        Font f = Paint.font();
        // The right side is used up from the outside in: a 5 px inset, then the check mark plus 5,
        // then the detail plus 6, and the label gets what is left. For example, x=0, w=120,
        // unselected, with a 20 px detail: the detail is drawn at 95, right becomes 89, and the
        // label at tx=5 gets 84 px.
        int right = x + w - 5;
        if (selected) {
            Glyph.CHECK.draw(c, right - Glyph.CHECK.width, y + (h - Glyph.CHECK.height) / 2, t.onAccent);
            right -= Glyph.CHECK.width + 5;
        }
        if (detail != null) {
            int dw = f.width(detail);
            c.text(f, detail, right - dw, y + (h - 8) / 2, selected ? t.onAccent : t.textDisabled);
            right -= dw + 6;
        }
        Paint.labelClipped(c, getMessage(), tx, y, h, right - tx, ink);

        if (isFocused() && KitPlatform.keyboardNavigation()) Paint.focusRing(c, x, y, w, h);
    }

    @Override
    protected void onPress(double mouseX, double mouseY, int modifiers) {
        if (active) onSelect.run();
    }

    @Override
    protected boolean onKey(int key, int scancode, int modifiers) {
        // Enter, keypad Enter and Space act like a click, with the click sound a press would make.
        if (active && (key == KEY_ENTER || key == KEY_PAD_ENTER || key == KEY_SPACE)) {
            playDownSound(Minecraft.getInstance().getSoundManager());
            onSelect.run();
            return true;
        }
        return false;
    }

    @Override
    protected void narrate(NarrationElementOutput out) {
        // The detail is spoken along with the label.
        Component title = detail == null ? getMessage()
                : Component.translatable("sckit.list.detail", getMessage(), detail);
        // Selected rows wrap the title in the selected phrase, so the selection is spoken as well
        // as painted.
        out.add(NarratedElementType.TITLE, selected
                ? Component.translatable("sckit.nav.selected", title) : title);
    }
}
