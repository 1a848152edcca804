package com.dorlalix.client.ui.kit.container;

import com.dorlalix.client.ui.kit.adapter.UiCanvas;
import com.dorlalix.client.ui.kit.core.Deco;
import com.dorlalix.client.ui.kit.paint.Glyph;
import com.dorlalix.client.ui.kit.paint.Paint;
import com.dorlalix.client.ui.kit.theme.Metrics;
import com.dorlalix.client.ui.kit.theme.Theme;

import java.util.List;
import java.util.function.DoubleSupplier;
import java.util.function.Supplier;

import net.minecraft.ChatFormatting;
import net.minecraft.client.gui.Font;
import net.minecraft.client.gui.components.AbstractWidget;
import net.minecraft.network.chat.Component;
import net.minecraft.util.FormattedCharSequence;

/**
 * A measured, single-column stack that builds a {@link Pane}'s content from top to bottom.
 *
 * <p>Every row advances by its measured height plus a fixed gap, and {@link #finish()} hands the
 * total height to the pane, so rows never overlap or leave dead space.
 */
public final class Column {

    public enum Tone { BODY, HI, DIM, OK, WARN, ERR, ACCENT }

    /** Tag colour role: {@link #NEUTRAL} = plain text style, {@link #ACCENT} = accent border/text,
     *  {@link #NEW} = the ok colour. */
    public enum TagKind { NEUTRAL, ACCENT, NEW }

    private final Pane pane;
    private final Font font;
    private final int width;
    /**
     * This is the top of the next row in pane coordinates, and it only grows while rows are added.
     */
    private int y;
    private AbstractWidget defaultFocus;

    public Column(Pane pane) {
        this.pane = pane;
        this.font = Paint.font();
        this.width = pane.innerWidth();
    }

    public int width() {
        return width;
    }

    public int y() {
        return y;
    }

    /** The {@link Pane} this column fills. */
    public Pane pane() {
        return pane;
    }

    /** The control to put initial focus on -- the last registered via {@link #focus}. */
    public AbstractWidget defaultFocus() {
        return defaultFocus;
    }

    /** Mark {@code widget} as the default-focus target and return it. */
    public <W extends AbstractWidget> W focus(W widget) {
        defaultFocus = widget;
        return widget;
    }

    // ---------- measured spacing ----------

    public Column gap(int px) {
        y += px;
        return this;
    }

    private void advance(int h) {
        // Every row is followed by a fixed 4px gap; finish removes the final one.
        y += h + 4;
    }

    // ---------- atoms ----------

    /** Small section heading. */
    public Column section(Component label) {
        pane.addDeco((c, x, yy, w, h, mx, my) -> Paint.sectionHeader(c, x, yy, w, h, label),
                0, y, width, Metrics.SECTION);
        advance(Metrics.SECTION);
        return this;
    }

    /** A title in the high text colour. Word-wraps within the column, each line centered. */
    public Column heading(Component text) {
        List<FormattedCharSequence> lines = font.split(text, width);
        // Each line is 11px, so 3 lines make 33. Empty text gives 0 here, whereas text() reserves
        // one line.
        int h = lines.size() * 11;
        pane.addDeco((c, x, yy, w, hh, mx, my) -> {
            Theme t = Theme.current();
            for (int i = 0; i < lines.size(); i++) {
                FormattedCharSequence line = lines.get(i);
                c.text(font, line, x + (w - font.width(line)) / 2, yy + i * 11,
                        t.textHi, t.textShadow);
            }
        }, 0, y, width, h);
        advance(h);
        return this;
    }

    /**
     * A body text block. Wraps regardless (cannot truncate or overlap), and advances by the
     * measured line count so it never leaves dead space under short text.
     */
    public Column text(Component text, Tone tone) {
        return text(text, tone, false);
    }

    /**
     * A body text block; {@code centered} centers each line.
     */
    public Column text(Component text, Tone tone, boolean centered) {
        List<FormattedCharSequence> lines = font.split(text, width);
        // At least one line is reserved, so empty text still occupies 11px.
        int h = Math.max(1, lines.size()) * 11;
        pane.addDeco((c, x, yy, w, hh, mx, my) -> {
            Theme t = Theme.current();
            int col = color(t, tone);
            for (int i = 0; i < lines.size(); i++) {
                FormattedCharSequence line = lines.get(i);
                int lx = centered ? x + (w - font.width(line)) / 2 : x;
                c.text(font, line, lx, yy + i * 11, col, t.textShadow);
            }
        }, 0, y, width, h);
        advance(h);
        return this;
    }

    /**
     * A single-line label whose text and color re-evaluate each paint for dynamic strings
     * (counters, status). Overflow is clipped to the column width. A {@code null} value skips the paint.
     */
    public Column live(Supplier<Component> text, Supplier<Tone> tone, boolean centered) {
        pane.addDeco((c, x, yy, w, hh, mx, my) -> {
            Component value = text.get();
            if (value == null) {
                return;
            }
            Theme t = Theme.current();
            int col = color(t, tone.get());
            // The width is clamped so that centered overflowing text starts at x rather than left
            // of the column.
            int lw = Math.min(w, font.width(value));
            if (centered) {
                Paint.labelClipped(c, value, x + (w - lw) / 2, yy, hh, w, col);
            } else {
                Paint.labelClipped(c, value, x, yy, hh, w, col);
            }
        }, 0, y, width, 11);
        advance(11);
        return this;
    }

    /**
     * A bulleted line: a small dot then wrapped body text. All lines are indented past the dot.
     */
    public Column bullet(Component text) {
        // The text is indented 7px so every wrapped line clears the bullet dot.
        int indent = 7;
        List<FormattedCharSequence> lines = font.split(text, width - indent);
        int h = Math.max(1, lines.size()) * 11;
        pane.addDeco((c, x, yy, w, hh, mx, my) -> {
            Theme t = Theme.current();
            Glyph.BULLET.draw(c, x, yy + 3, t.text); // nudged so it sits on the first line
            for (int i = 0; i < lines.size(); i++) {
                c.text(font, lines.get(i), x + indent, yy + i * 11, t.text, t.textShadow);
            }
        }, 0, y, width, h);
        advance(h);
        return this;
    }

    /** A label on the left, a control right-aligned (plain color). */
    public <W extends AbstractWidget> W row(Component label, W control) {
        return row(label, null, TagKind.NEUTRAL, control);
    }

    /**
     * A label with an optional inline {@code tag} chip after it, a control right-aligned. The label
     * is dimmed while the control is inactive.
     */
    public <W extends AbstractWidget> W row(Component label, Component tag, TagKind tagKind,
                                            W control) {
        int rowH = Metrics.row();
        // The control size is measured once at build time; later size changes don't move this row.
        int cw = Pane.outerWidth(control), ch = Pane.outerHeight(control);
        pane.addDeco((c, x, yy, w, h, mx, my) -> {
            Theme t = Theme.current();
            // active is read on every paint, so the label follows the control's enabled state.
            int col = control.active ? t.textHi : t.textDisabled;
            Paint.label(c, label, x, yy, h, col);
            if (tag != null) {
                drawTag(c, x + font.width(label) + 4, yy + (h - 11) / 2, tag, tagKind);
            }
        }, 0, y, width - cw - 8, rowH);
        // The control is right-aligned and vertically centered. For example, rowH 20 and ch 16
        // give a 2px offset.
        pane.addWidget(control, width - cw, y + (rowH - ch) / 2, cw, ch);
        advance(rowH);
        return control;
    }

    /** A titled bordered card with a description (up to 3 lines) and a right control. */
    public <W extends AbstractWidget> W card(Component title, Component description, W control) {
        return card(title, null, TagKind.NEUTRAL, description, control);
    }

    /**
     * As {@link #card(Component, Component, AbstractWidget)} but with an optional {@code tag} chip
     * appended to the title, the description wrapping beside the control.
     */
    public <W extends AbstractWidget> W card(Component title, Component tag, TagKind tagKind,
                                             Component description, W control) {
        int cw = Pane.outerWidth(control), ch = Pane.outerHeight(control);
        // This leaves 6px padding on each side (12) and an 8px gap before the control. For
        // example, width 200 and cw 60 give textW 120.
        int textW = width - 12 - cw - 8;
        Component boldTitle = title.copy().withStyle(ChatFormatting.BOLD);
        List<FormattedCharSequence> desc = font.split(description, textW);
        // The description is capped at three lines; further lines are dropped.
        if (desc.size() > 3) {
            desc = desc.subList(0, 3);
        }
        List<FormattedCharSequence> lines = desc;
        // The title header takes 17px, each line 11px and the bottom padding 4px, so 3 lines give
        // 54.
        int cardH = 17 + lines.size() * 11 + 4;
        pane.addDeco((c, x, yy, w, h, mx, my) -> {
            Theme t = Theme.current();
            Paint.box(c, x, yy, w, h, t.panel, t.cardBorder);
            c.text(font, boldTitle, x + 6, yy + 6, t.textHi, t.textShadow);
            if (tag != null) {
                drawTag(c, x + 6 + font.width(boldTitle) + 4, yy + 4,
                        tag, tagKind);
            }
            for (int i = 0; i < lines.size(); i++) {
                c.text(font, lines.get(i), x + 6,
                        yy + 6 + 12 + i * 11,
                        t.text, t.textShadow);
            }
        }, 0, y, width, cardH);
        pane.addWidget(control, width - 6 - cw, y + (cardH - ch) / 2, cw, ch);
        advance(cardH);
        return control;
    }

    /** A full-width control (button/field), returned for chaining. */
    public <W extends AbstractWidget> W full(W widget) {
        int h = Pane.outerHeight(widget);
        pane.addWidget(widget, 0, y, width, h);
        advance(h);
        return widget;
    }

    /** Equal-width controls side by side, each registered once at its measured slot. */
    public void split(AbstractWidget... widgets) {
        if (widgets.length == 0) {
            return;
        }
        int gap = 6;
        // For example, width 200 with 3 widgets gives each = (200 - 12) / 3 = 62, and the last
        // widget gets 200 - 136 = 64.
        int each = (width - gap * (widgets.length - 1)) / widgets.length;
        int h = 0;
        // The row is as tall as its tallest widget.
        for (AbstractWidget w : widgets) {
            h = Math.max(h, Pane.outerHeight(w));
        }
        int x = 0;
        for (int i = 0; i < widgets.length; i++) {
            // Last slot absorbs the division remainder so the row spans the column exactly.
            int wWidth = i == widgets.length - 1 ? width - x : each;
            pane.addWidget(widgets[i], x, y, wWidth, h);
            x += wWidth + gap;
        }
        advance(h);
    }

    /**
     * An inline row: an optional leading {@code prefix} label, a primary {@code grow} control that
     * fills the remaining width, then {@code trailing} controls right-aligned. Every control is
     * vertically centered at its real size, so mixed control heights never overlap.
     */
    public void inline(Component prefix, AbstractWidget grow, AbstractWidget... trailing) {
        int h = Pane.outerHeight(grow);
        for (AbstractWidget t : trailing) {
            h = Math.max(h, Pane.outerHeight(t));
        }
        // Reserve the prefix and trailing controls, then hand the rest to the grow control.
        int px = prefix == null ? 0 : font.width(prefix) + 4;
        int trailingW = 0;
        for (AbstractWidget t : trailing) {
            trailingW += Pane.outerWidth(t) + 4;
        }
        int rowH = h;
        if (prefix != null) {
            pane.addDeco((c, x, yy, w, hh, mx, my) ->
                    Paint.label(c, prefix, x, yy, hh, Theme.current().text), 0, y, px, rowH);
        }
        int gw = width - px - trailingW;
        pane.addWidget(grow, px, y + (rowH - Pane.outerHeight(grow)) / 2, gw, Pane.outerHeight(grow));
        // The first trailing control starts 4px after the grow control, and each following one 4px
        // after the previous.
        int x = px + gw + 4;
        for (AbstractWidget t : trailing) {
            pane.addWidget(t, x, y + (rowH - Pane.outerHeight(t)) / 2, Pane.outerWidth(t), Pane.outerHeight(t));
            x += Pane.outerWidth(t) + 4;
        }
        advance(rowH);
    }

    /**
     * A coloured notice banner: a status glyph, a background and border in the status colours,
     * the {@code text} (WRAPPED to the available width), and an optional right {@code action}
     * button. Advances by the measured wrapped height so it sizes to its text.
     */
    public Column notice(Tone kind, Component text, AbstractWidget action) {
        int aw = action == null ? 0 : action.getWidth() + 6;
        // This allows a 5px left pad, a 9px glyph area, a 5px right pad and the action slot. For
        // example, width 200 with a 40px action gives textW 200 - 19 - 46 = 135.
        int textW = width - 5 - 9 - aw - 5;
        List<FormattedCharSequence> lines = font.split(text, textW);
        // The banner is at least 20px tall; 2 lines give 6 + 22 = 28.
        int h = Math.max(20, 6 + Math.max(1, lines.size()) * 11);
        pane.addDeco((c, x, yy, w, hh, mx, my) -> {
            Theme t = Theme.current();
            int fill;
            int border;
            int glyphInk;
            int ink;
            Glyph g;
            switch (kind) {
                case OK:
                    fill = t.panel;
                    border = t.ok;
                    glyphInk = t.ok;
                    ink = t.textHi;
                    g = Glyph.CHECK;
                    break;
                case WARN:
                    // Tinted fill + a dedicated warn border.
                    fill = t.warnFill;
                    border = t.warnBorder;
                    glyphInk = t.warn;
                    ink = t.warnText;
                    g = Glyph.WARN;
                    break;
                case ERR:
                    fill = t.errFill;
                    border = t.errBorder;
                    glyphInk = t.err;
                    ink = t.errText;
                    g = Glyph.WARN;
                    break;
                default:
                    fill = t.panel;
                    border = t.outline;
                    glyphInk = t.text;
                    ink = t.textHi;
                    g = Glyph.INFO;
                    break;
            }
            Paint.box(c, x, yy, w, hh, fill, border);
            g.draw(c, x + 5, yy + (hh - g.height) / 2, glyphInk);
            int tx = x + 14;
            // This centers the whole text block vertically, nudged down by 1px.
            int ty = yy + (hh - lines.size() * 11) / 2 + 1;
            for (int i = 0; i < lines.size(); i++) {
                c.text(font, lines.get(i), tx, ty + i * 11, ink, t.textShadow);
            }
        }, 0, y, width, h);
        if (action != null) {
            pane.addWidget(action, width - action.getWidth() - 3,
                    y + (h - action.getHeight()) / 2, action.getWidth(), action.getHeight());
        }
        advance(h);
        return this;
    }

    /** A bordered key/value table. Pairs are {@code {label, value}}; labels left-aligned,
     *  values right-aligned. */
    public Column keyValues(Component[]... pairs) {
        // Rows are 11px with 6px of padding plus 2px; 3 pairs give 41.
        int h = 6 + pairs.length * 11 + 2;
        pane.addDeco((c, x, yy, w, hh, mx, my) -> {
            Theme t = Theme.current();
            Paint.box(c, x, yy, w, hh, t.input, t.fieldBorder);
            for (int i = 0; i < pairs.length; i++) {
                int ly = yy + 4 + i * 11;
                c.text(font, pairs[i][0], x + 6, ly, t.text, t.textShadow);
                c.text(font, pairs[i][1], x + w - 6 - font.width(pairs[i][1]), ly,
                        t.textHi, t.textShadow);
            }
        }, 0, y, width, h);
        advance(h);
        return this;
    }

    /** A pixel progress bar: an accent fill over a bordered track.
     *  {@code fraction} re-evaluates each paint, clamped to [0,1]. */
    public Column progress(DoubleSupplier fraction) {
        int h = 6;
        pane.addDeco((c, x, yy, w, hh, mx, my) -> {
            Theme t = Theme.current();
            Paint.box(c, x, yy, w, hh, t.input, t.fieldBorder);
            double f = Math.max(0, Math.min(1, fraction.getAsDouble()));
            // The fill runs inside the 1px border. For example, w=102 and f=0.5 give 50px.
            c.rect(x + 1, yy + 1, (int) Math.round((w - 2) * f), hh - 2, t.accent);
        }, 0, y, width, h);
        advance(h);
        return this;
    }

    /** A fully custom region of exactly {@code height}, for compositions the atoms can't express.
     *  The deco should paint relative to the geometry its paint receives ({@code x} is the region's
     *  left edge). */
    public Column custom(int height, Deco deco) {
        pane.addDeco(deco, 0, y, width, height);
        advance(height);
        return this;
    }

    /** Close the builder and return the final content height it consumed (for the pane). */
    public int finish() {
        // This drops the trailing gap. An empty column (y=0) yields 0 rather than -4.
        int h = Math.max(0, y - 4);
        pane.finish(h);
        return h;
    }

    public static int color(Theme t, Tone tone) {
        return switch (tone) {
            case HI -> t.textHi;
            case DIM -> t.textDisabled;
            case OK -> t.ok;
            case WARN -> t.warnText;
            case ERR -> t.errText;
            case ACCENT -> t.accent;
            default -> t.text;
        };
    }

    /**
     * A small framed tag chip drawn at ({@code x},{@code y}); returns its width. {@link TagKind#NEW}
     * uses the ok colour, {@link TagKind#ACCENT} the accent colour, {@link TagKind#NEUTRAL} a plain label.
     */
    public static int drawTag(UiCanvas c, int x, int y, Component text, TagKind kind) {
        Theme t = Theme.current();
        Font f = Paint.font();
        // The chip adds 3px padding on each side of the text.
        int w = f.width(text) + 6;
        // Accent/new use the role as the border and ink; neutral re-tints the ink to plain text.
        int border = switch (kind) {
            case ACCENT -> t.accent;
            case NEW -> t.ok;
            default -> t.outline;
        };
        // Neutral tags keep the outline colour for the border but draw the ink in plain text
        // colour.
        int ink = kind == TagKind.NEUTRAL ? t.text : border;
        c.outline(x, y, w, 11, border, 1);
        c.text(f, text, x + 3, y + 2, ink);
        return w;
    }
}
