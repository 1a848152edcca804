package com.dorlalix.client.ui.kit.paint;

import com.dorlalix.client.ui.kit.adapter.UiCanvas;
import com.dorlalix.client.ui.kit.theme.Theme;

import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.Font;
import net.minecraft.network.chat.Component;

/**
 * Shared chrome primitives used by the kit's controls. These only paint.
 */
public final class Paint {
    private Paint() {
    }

    /** The UI font, used for label measurement. */
    public static Font font() {
        return Minecraft.getInstance().font;
    }

    /** A panel surface: an optional 1px down-right drop shadow (skipped when the theme's
     *  shadow is fully transparent), then the 1px {@code outline} border and the {@code fill} interior. */
    public static void surface(UiCanvas canvas, int x, int y, int w, int h, int fill, int outline, boolean shadow) {
        Theme theme = Theme.current();
        // The shadow is drawn only when its alpha byte is nonzero. The high-contrast palette sets
        // it to 0x00000000, so no shadow appears there.
        if (shadow && (theme.shadow >>> 24) != 0) {
            // Drawn first and offset by one pixel, so the outline covers all of it except a 1px
            // strip on the right and bottom.
            canvas.rect(x + 1, y + 1, w, h, theme.shadow);
        }
        canvas.rect(x, y, w, h, outline);
        // The interior is inset 1px on every side, which leaves exactly a 1px border. Width or
        // height below 2 gives a negative interior size.
        canvas.rect(x + 1, y + 1, w - 2, h - 2, fill);
    }

    /** A solid bordered box: 1px {@code outline} border + {@code fill} interior. */
    public static void box(UiCanvas canvas, int x, int y, int w, int h, int fill, int outline) {
        canvas.rect(x, y, w, h, outline);
        canvas.rect(x + 1, y + 1, w - 2, h - 2, fill);
    }

    /** A 1px horizontal divider. */
    public static void hline(UiCanvas canvas, int x, int y, int w, int argb) {
        canvas.rect(x, y, w, 1, argb);
    }

    /** A centered section header bracketed by thin rules. */
    public static void sectionHeader(UiCanvas canvas, int x, int y, int w, int h, Component label) {
        Theme theme = Theme.current();
        Font textFont = font();
        int tw = textFont.width(label);
        // Assumes 8px text. A 20px band puts the text top at y + 6.
        int ty = y + (h - 8) / 2;
        int ly = y + h / 2;
        int gap = 4;
        // Each rule takes half of what is left after the text and a 4px gap on both sides. For
        // w=100 and tw=40 that is 26px per side, and it is clamped to 0 when the text is too wide.
        int side = Math.max(0, (w - tw - 2 * gap) / 2);
        canvas.rect(x, ly, side, 1, theme.divider);
        canvas.rect(x + w - side, ly, side, 1, theme.divider);
        // The text starts after the left rule and gap, so it is centred only when the leftover
        // width is even and the rules are not clamped.
        canvas.text(textFont, label, x + side + gap, ty, theme.text, theme.textShadow);
    }

    /** A focus ring of the theme's focus width, drawn outside a control's outline. */
    public static void focusRing(UiCanvas canvas, int x, int y, int w, int h) {
        Theme theme = Theme.current();
        int k = theme.focusWidth;
        // The ring sits k pixels thick, one pixel outside the control. With k=2 it starts 3px left
        // of and above x, and it is w+6 wide.
        canvas.outline(x - 1 - k, y - 1 - k, w + 2 + 2 * k, h + 2 + 2 * k, theme.focusRing, k);
    }

    /** A label vertically centered in {@code h} at {@code (x, y)}. */
    public static void label(UiCanvas canvas, Component text, int x, int y, int h, int argb) {
        Theme theme = Theme.current();
        canvas.text(font(), text, x, y + (h - 8) / 2, argb, theme.textShadow);
    }

    /**
     * A single-line label clipped to {@code maxWidth}; when it does not fit, the end is
     * cut and replaced with {@code "…"}.
     */
    public static void labelClipped(UiCanvas canvas, Component text, int x, int y, int h, int maxWidth, int argb) {
        Font textFont = font();
        if (textFont.width(text) <= maxWidth) {
            label(canvas, text, x, y, h, argb);
            return;
        }
        String plain = text.getString();
        // Room for the ellipsis is reserved first, and the budget is never negative, so a tiny
        // maxWidth still draws "…". Styling is lost here because only the plain string is drawn.
        String cut = textFont.plainSubstrByWidth(plain, Math.max(0, maxWidth - textFont.width("…"))) + "…";
        canvas.text(textFont, cut, x, y + (h - 8) / 2, argb, Theme.current().textShadow);
    }

    /** A single-line label horizontally centered within {@code w}. */
    public static void centeredLabel(UiCanvas canvas, Component text, int x, int y, int w, int h, int argb) {
        Font textFont = font();
        // Text wider than w gives a negative offset, so it starts left of x and overflows on both
        // sides.
        label(canvas, text, x + (w - textFont.width(text)) / 2, y, h, argb);
    }
}
