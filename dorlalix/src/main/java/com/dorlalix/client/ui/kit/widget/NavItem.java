package com.dorlalix.client.ui.kit.widget;

import com.dorlalix.client.ui.kit.adapter.KitPlatform;
import com.dorlalix.client.ui.kit.adapter.KitWidget;
import com.dorlalix.client.ui.kit.adapter.UiCanvas;
import com.dorlalix.client.ui.kit.paint.Glyph;
import com.dorlalix.client.ui.kit.paint.Paint;
import com.dorlalix.client.ui.kit.theme.Metrics;
import com.dorlalix.client.ui.kit.theme.Theme;

import java.util.function.BooleanSupplier;

import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.narration.NarratedElementType;
import net.minecraft.client.gui.narration.NarrationElementOutput;
import net.minecraft.network.chat.Component;

/**
 * Navigation entry: the SELECTED row is marked by three independent cues — a 2 px bar, a selection
 * band, and the selected-text paint — so the mark survives colour loss. An optional trailing glyph
 * follows the label. With {@link #tab()} it becomes the channel-tab style instead: a bottom bar
 * under the selected label. Focus ring covers the row.
 */
public class NavItem extends KitWidget {

    private final BooleanSupplier selected;
    private final Runnable onSelect;
    private Glyph trailing;
    private boolean tab;

    public NavItem(Component label, int width, BooleanSupplier selected, Runnable onSelect) {
        super(0, 0, width, Metrics.NAV_ITEM, label);
        this.selected = selected;
        this.onSelect = onSelect;
    }

    /** A glyph drawn right after the label, in the label's ink. */
    public NavItem trailing(Glyph glyph) {
        this.trailing = glyph;
        return this;
    }

    /** Switches to the channel-tab form: label sized to its text + bottom bar when selected. */
    public NavItem tab() {
        this.tab = true;
        // Width follows the label text plus a 2 px margin on each side, so a label set later keeps
        // the old width.
        this.width = Paint.font().width(getMessage()) + 4;
        this.height = 22;
        return this;
    }

    @Override
    protected void draw(UiCanvas c, int mouseX, int mouseY, float partialTick) {
        Theme t = Theme.current();
        boolean sel = selected.getAsBoolean();
        int x = getX();
        int y = getY();
        int w = getWidth();
        int h = getHeight();
        if (tab) {
            int ink = sel ? t.textHi : (isHovered() ? t.textHi : t.text);
            Paint.label(c, getMessage(), x + 2, y + 1, h, ink);
            if (sel) {
                // In tab form only the 2 px bottom bar marks selection; it has no band or side
                // bar.
                c.rect(x, y + h - 2, w, 2, t.accent);
            }
        } else {
            if (sel) {
                // The band, bar and text ink are each keyed to sel on their own, so every cue
                // shows even when the others are lost.
                c.rect(x, y, w, h, t.navSelectedFill);
            } else if (isHovered()) {
                c.rect(x, y, w, h, Theme.withAlpha(t.controlHover, 0x80));
            }
            if (sel) {
                c.rect(x + 2, y + 3, 2, h - 6, t.navBar);
            }
            int ink = sel ? t.navSelectedText : (isHovered() ? t.textHi : t.text);
            // In high contrast mode the selected text is drawn with no shadow.
            int shadow = sel && t.highContrast ? 0 : t.textShadow;
            c.text(Paint.font(), getMessage(), x + 8, y + (h - 8) / 2, ink, shadow);
            if (trailing != null) {
                // Sits 4 px past the label's end and is centred vertically by the glyph's own
                // height.
                trailing.draw(c, x + 8 + Paint.font().width(getMessage()) + 4, y + (h - trailing.height) / 2, ink);
            }
        }
        if (isFocused() && KitPlatform.keyboardNavigation()) {
            Paint.focusRing(c, x, y, w, h);
        }
    }

    @Override
    protected void onPress(double mouseX, double mouseY, int modifiers) {
        // Unlike the stepper and toggle, this runs even when the item is inactive.
        onSelect.run();
    }

    @Override
    protected boolean onKey(int key, int scancode, int modifiers) {
        if (key == KEY_ENTER || key == KEY_PAD_ENTER || key == KEY_SPACE) {
            playDownSound(Minecraft.getInstance().getSoundManager());
            onSelect.run();
            return true;
        }
        return false;
    }

    @Override
    protected void narrate(NarrationElementOutput output) {
        // Selection is read at narration time, so a change after focus is still announced.
        output.add(NarratedElementType.TITLE,
                selected.getAsBoolean()
                        ? Component.translatable("sckit.nav.selected", getMessage())
                        : getMessage());
    }
}
