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
import net.minecraft.client.gui.narration.NarrationElementOutput;
import net.minecraft.network.chat.Component;

/**
 * The kit's button. Three emphases, {@code PRIMARY}, {@code SECONDARY} and {@code DANGER},
 * plus a borderless {@code GHOST} for inline actions. Icon slots read as leading/trailing
 * glyphs; {@link #icon(Component, Glyph, Runnable)} builds an icon-only square button.
 */
public class KitButton extends KitWidget {
    public enum Style {PRIMARY, SECONDARY, DANGER, GHOST}

    private Style style;
    private final Consumer<KitButton> action;
    private Glyph icon;
    private Integer iconColor;   // null → follow the label ink (with the leading icon only)
    private Glyph trailing;
    private boolean iconOnly;

    /**
     * The general button; the static factories are the vocabulary screens reach for.
     */
    public KitButton(Component label, Style style, Consumer<KitButton> action) {
        // Width is the label's measured width plus 14 of side padding; leading or trailing glyphs
        // widen it further, each through its own setter.
        super(0, 0, Paint.font().width(label) + 14, Metrics.button(), label);
        this.style = style;
        this.action = action;
    }

    public static KitButton primary(Component label, Runnable onPress) {
        return new KitButton(label, Style.PRIMARY, b -> onPress.run());
    }

    public static KitButton secondary(Component label, Runnable onPress) {
        return new KitButton(label, Style.SECONDARY, b -> onPress.run());
    }

    public static KitButton danger(Component label, Runnable onPress) {
        return new KitButton(label, Style.DANGER, b -> onPress.run());
    }

    /**
     * An icon-only square button.
     */
    public static KitButton icon(Component label, Glyph glyph, Runnable onPress) {
        KitButton b = new KitButton(label, Style.SECONDARY, x -> onPress.run());
        b.icon = glyph;
        b.iconOnly = true;
        // Icon-only buttons are a fixed 14x14 square whatever the label measures; the label still
        // serves as the narrated name.
        b.width = Metrics.ICON_BUTTON;
        b.height = Metrics.ICON_BUTTON;
        return b;
    }

    /**
     * A link that points outside the game: ghost style with a trailing external-arrow.
     * Activation goes through {@link KitPlatform#openUri(String)}.
     */
    public static KitButton link(Component label, String url) {
        return new KitButton(label, Style.GHOST, b -> KitPlatform.openUri(url)).trailing(Glyph.EXTERNAL);
    }

    /** Leading glyph; widens the button by the glyph and its gap. */
    public KitButton icon(Glyph glyph) {
        this.icon = glyph;
        // Each glyph adds its width plus a 4-pixel gap, matching the glyphsW sum used when
        // drawing, so the content stays centred.
        width += glyph.width + 4;
        return this;
    }

    /**
     * Leading glyph painted in a fixed content color instead of the label ink. Measures
     * like the plain overload.
     */
    public KitButton icon(Glyph glyph, int argb) {
        // Delegates so the width grows exactly once; calling icon(glyph) again on the same button
        // widens it a second time.
        icon(glyph);
        this.iconColor = argb;
        return this;
    }

    /** Trailing glyph (e.g. an external-link arrow). */
    public KitButton trailing(Glyph glyph) {
        this.trailing = glyph;
        width += glyph.width + 4;
        return this;
    }

    /** Reduced height for footers and list-item actions. */
    public KitButton compact() {
        // Only the height changes; the width keeps whatever the label and glyphs measured.
        this.height = Metrics.COMPACT_BUTTON;
        return this;
    }

    /**
     * Pin a width before layout assigns cell bounds.
     */
    public KitButton width(int w) {
        this.width = w;
        return this;
    }

    /**
     * Swap the emphasis after construction.
     */
    public KitButton style(Style s) {
        this.style = s;
        return this;
    }

    @Override
    protected void draw(UiCanvas c, int mouseX, int mouseY, float partialTick) {
        Theme t = Theme.current();
        boolean hover = active && isHovered();

        int fill;
        int border;
        int ink;
        boolean shadow = true;
        if (!active) {
            fill = t.disabledFill;
            border = t.fieldBorder;
            ink = t.textDisabled;
            shadow = false;
        } else {
            switch (style) {
                case PRIMARY -> {
                    fill = hover ? t.accentHover : t.primaryFill;
                    border = t.primaryBorder;
                    ink = t.primaryText;
                }
                case DANGER -> {
                    // Hover lightens the error fill a quarter of the way toward the error color.
                    fill = hover ? Theme.mix(t.errFill, t.err, 0.25f) : t.errFill;
                    border = t.err;
                    ink = 0xFFFFFFFF;
                }
                case GHOST -> {
                    // A fill of 0 means no tint at all; the draw step checks for it and skips the
                    // rect.
                    fill = hover ? t.controlHover : 0;
                    border = 0;
                    ink = t.textHi;
                    shadow = false;
                }
                default -> { // SECONDARY
                    fill = hover ? t.controlHover : t.control;
                    border = t.outline;
                    ink = t.textHi;
                }
            }
        }

        int x = getX();
        int y = getY();
        int w = getWidth();
        int h = getHeight();
        // Ghost buttons paint only a flat hover tint. A disabled ghost falls through to the framed
        // surface with the disabled colors.
        if (style == Style.GHOST && active) {
            if (fill != 0) c.rect(x, y, w, h, fill); // ghost: flat tint, no border, no drop
        }
        else Paint.surface(c, x, y, w, h, fill, border, shadow);

        if (iconOnly) {
            // Assumes icon is set, which the icon factory guarantees; the glyph is centred in the
            // square.
            icon.draw(c, x + (w - icon.width) / 2, y + (h - icon.height) / 2,
                    active ? t.text : t.textDisabled);
        }
        else {
            Font f = Paint.font();
            Component label = getMessage();

            int glyphsW = (icon != null ? icon.width + 4 : 0)
                    + (trailing != null ? trailing.width + 4 : 0);
            int labelW = f.width(label);

            // A label that outgrew its cell clips with an ellipsis instead of bleeding
            // across a neighbour.
            String clipped = null;
            // Leaves 4 pixels of padding per side plus glyph space, for example w=60 with one
            // 8-wide glyph gives 60-8-12=40. Never negative.
            int room = Math.max(0, w - 8 - glyphsW);
            if (labelW > room) {
                // Cuts the text so that text plus ellipsis fit in the room; if the room is smaller
                // than the ellipsis, only the ellipsis remains.
                clipped = f.plainSubstrByWidth(label.getString(),
                        Math.max(0, room - f.width("\u2026"))) + "\u2026";
                labelW = f.width(clipped);
            }
            // The label and glyphs are centred as one group, using the clipped width when clipping
            // happened.
            int cx = x + (w - labelW - glyphsW) / 2;

            // High contrast drops the text shadow on the primary plate.
            int textShadow = active && !(style == Style.PRIMARY && t.highContrast) ? t.textShadow : 0;
            if (icon != null) {
                // A fixed content color holds over whatever the label ink resolves to.
                icon.draw(c, cx, y + (h - icon.height) / 2,
                        iconColor != null && active ? iconColor : ink);
                cx += icon.width + 4;
            }
            if (clipped != null) c.text(f, clipped, cx, y + (h - 8) / 2, ink, textShadow);
            else c.text(f, label, cx, y + (h - 8) / 2, ink, textShadow);
            // This advance uses the same 4-pixel gap that glyphsW counted for the trailing glyph.
            cx += labelW + 4;
            if (trailing != null) {
                // Drawn one pixel above centre.
                trailing.draw(c, cx, y + (h - trailing.height) / 2 - 1, ink);
            }
        }

        if (isFocused() && KitPlatform.keyboardNavigation()) Paint.focusRing(c, x, y, w, h);
    }

    @Override
    protected void onPress(double mouseX, double mouseY, int modifiers) {
        // Disabled buttons swallow the press without running the action.
        if (active) action.accept(this);
    }

    @Override
    protected boolean onKey(int key, int scancode, int modifiers) {
        // Activation keys (Enter, keypad Enter, Space) play the click sound and press.
        if (active && (key == KEY_ENTER || key == KEY_PAD_ENTER || key == KEY_SPACE)) {
            // The sound is played here because key activation does not pass through the press
            // path.
            playDownSound(Minecraft.getInstance().getSoundManager());
            action.accept(this);
            return true;
        }
        return false;
    }

    @Override
    protected void narrate(NarrationElementOutput out) {
        defaultButtonNarrationText(out);
    }
}
