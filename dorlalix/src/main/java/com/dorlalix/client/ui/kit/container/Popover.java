package com.dorlalix.client.ui.kit.container;

import com.dorlalix.client.ui.kit.adapter.KitPlatform;
import com.dorlalix.client.ui.kit.adapter.KitWidget;
import com.dorlalix.client.ui.kit.adapter.UiCanvas;
import com.dorlalix.client.ui.kit.core.KitClock;
import com.dorlalix.client.ui.kit.model.DropdownModel;
import com.dorlalix.client.ui.kit.model.PopoverPlacement;
import com.dorlalix.client.ui.kit.model.ScrollModel;
import com.dorlalix.client.ui.kit.paint.Glyph;
import com.dorlalix.client.ui.kit.paint.Paint;
import com.dorlalix.client.ui.kit.theme.Metrics;
import com.dorlalix.client.ui.kit.theme.Theme;

import java.util.Locale;

import net.minecraft.client.gui.Font;
import net.minecraft.network.chat.Component;

/**
 * The open dropdown <em>session</em>: everything stateful about a list that has been opened —
 * placement, keyboard highlight, wheel scrolling and type-ahead — above the
 * {@link DropdownModel} and {@link PopoverPlacement}. Field-specific behaviour arrives
 * through {@link Source}; the session never touches controls or screens.
 */
public final class Popover {

    /** What a field hands the session so it can be opened, positioned and closed. */
    public interface Source {
        DropdownModel<?> model();

        Component optionLabel(int index);

        void onCommitted();

        void onClosed();

        /** The trigger's top-left (screen coordinates) and size, for placement. */
        int anchorX();

        int anchorY();

        int anchorWidth();

        int anchorHeight();
    }

    private final Source source;

    private static final int ROW_HEIGHT = Metrics.POPOVER_ROW;
    private static final int MAX_VISIBLE = Metrics.POPOVER_MAX_ROWS;

    private final ScrollModel scroll = new ScrollModel();
    private PopoverPlacement place;

    // Hover highlight: the list highlights the row UNDER THE MOUSE only while the mouse MOVES,
    // so an arrow press over a still cursor is not snapped back to the row under the pointer.
    // Movement is detected by comparing with the last drawn mouse position.
    private int lastMouseX = Integer.MIN_VALUE;
    private int lastMouseY = Integer.MIN_VALUE;

    // Type-ahead buffer: keystrokes within the window extend one prefix.
    private final StringBuilder typed = new StringBuilder();
    private long lastTypedMs;

    private boolean closed;

    public Popover(Source source) {
        this.source = source;
        // The model opens on construction; close() is the only way to end the session.
        source.model().open();
    }

    /** Positions the list around the trigger within the view. */
    public void place(int viewW, int viewH) {
        Font f = Paint.font();
        DropdownModel<?> m = source.model();
        int widest = 0;
        for (int i = 0; i < m.size(); i++) {
            widest = Math.max(widest, f.width(source.optionLabel(i)));
        }
        place = PopoverPlacement.place(source.anchorX(), source.anchorY(),
                source.anchorWidth(), source.anchorHeight(), m.size(), ROW_HEIGHT,
                MAX_VISIBLE, widest + 20, viewW, viewH, 4);
        scroll.setSizes(m.size() * ROW_HEIGHT, place.visibleRows * ROW_HEIGHT);
        // Scrolls so the current highlight is visible as soon as the list opens.
        scroll.ensureVisible(m.highlightedIndex() * ROW_HEIGHT, ROW_HEIGHT, 0);
        announce();
    }

    public boolean isClosed() {
        return closed;
    }

    public void draw(UiCanvas c, int mouseX, int mouseY, float partialTick) {
        if (place == null) return;
        Theme t = Theme.current();
        Paint.font();
        DropdownModel<?> m = source.model();
        int h = place.height(ROW_HEIGHT);
        Paint.surface(c, place.x, place.y, place.width, h, t.panel, t.outline, true);

        boolean moved = mouseX != lastMouseX || mouseY != lastMouseY;
        lastMouseX = mouseX;
        lastMouseY = mouseY;
        int row = rowAt(mouseX, mouseY);
        // Hover changes the highlight only when the pointer moved since the last frame, so
        // keyboard moves over a still cursor stick.
        if (moved && row >= 0 && row != m.highlightedIndex()) {
            m.highlight(row);
            announce();
        }
        int top = place.y + 1;
        c.pushClip(place.x + 1, top, place.x + place.width - 1,
                top + place.visibleRows * ROW_HEIGHT);
        for (int i = 0; i < m.size(); i++) {
            int ry = top + i * ROW_HEIGHT - scroll.offset();
            // Rows fully outside the band are skipped; partial rows are trimmed by the clip.
            if (ry + ROW_HEIGHT < top || ry > top + h) continue;
            boolean hi = i == m.highlightedIndex();
            if (hi) c.rect(place.x + 1, ry, place.width - 2, ROW_HEIGHT, t.accentSubtle);
            int ink = hi ? t.onAccent : t.textHi;
            // Clipped to the option band so a long entry can never bleed past the list's frame.
            Paint.labelClipped(c, source.optionLabel(i), place.x + 6, ry, ROW_HEIGHT,
                    place.width - 22, ink);
            if (i == m.selectedIndex()) {
                Glyph.CHECK.draw(c,
                        place.x + place.width - 12, ry + 5, hi ? t.onAccent : t.accent);
            }
        }
        c.popClip();
        if (scroll.scrollable()) {
            int len = place.visibleRows * ROW_HEIGHT;
            int thumb = scroll.thumbLength(len, 8);
            c.rect(place.x + place.width - 3, top + scroll.thumbOffset(len, 8), 2,
                    thumb, t.scrollThumb);
        }
    }

    /** Option index under the point, or -1. */
    private int rowAt(double mx, double my) {
        if (place == null) return -1;
        int top = place.y + 1;
        if (mx < place.x || mx >= place.x + place.width
                || my < top || my >= top + place.visibleRows * ROW_HEIGHT) {
            return -1;
        }
        int row = (int) ((my - top + scroll.offset()) / (double) ROW_HEIGHT);
        // Rows past the last option inside the visible band return -1.
        return row < source.model().size() ? row : -1;
    }

    /** Commits the clicked row; a click outside the list closes it. */
    public boolean mouseDown(double mx, double my) {
        int row = rowAt(mx, my);
        if (row >= 0) {
            source.model().highlight(row);
            commit();
        } else {
            close();
        }
        // Always consumes the click, even when it closes the list.
        return true;
    }

    public boolean scroll(double amount) {
        // Wheel input is always consumed, even when the list cannot scroll.
        scroll.wheel(amount);
        return true;
    }

    /** Keyboard navigation inside the open list. Returns false for keys it does not consume. */
    public boolean key(int key) {
        DropdownModel<?> m = source.model();
        switch (key) {
            case KitWidget.KEY_LEFT, KitWidget.KEY_UP -> move(-1);
            case KitWidget.KEY_RIGHT, KitWidget.KEY_DOWN -> move(1);
            // Falls back to MAX_VISIBLE before place() has run.
            case KitWidget.KEY_PAGE_UP -> move(place == null ? -MAX_VISIBLE : -place.visibleRows);
            case KitWidget.KEY_PAGE_DOWN -> move(place == null ? MAX_VISIBLE : place.visibleRows);
            // Moving by the full size is relied on to reach the first or last option.
            case KitWidget.KEY_HOME -> move(-m.size());
            case KitWidget.KEY_END -> move(m.size());
            case KitWidget.KEY_ENTER, KitWidget.KEY_SPACE, KitWidget.KEY_PAD_ENTER -> commit();
            case KitWidget.KEY_ESCAPE -> close();
            case KitWidget.KEY_TAB -> { // close and pass through
                close();
                // Returning false lets the caller move focus after the list closes.
                return false;
            }
            default -> {
            }
        }
        return true;
    }

    /** Type-ahead: a printable character jumps to the next option whose label starts with the prefix. */
    public boolean character(int codepoint) {
        long now = KitClock.nowMs();
        // Keys more than 800 ms apart start a new prefix; closer keys extend it, so "b" then "r"
        // seeks "br".
        if (now - lastTypedMs > 800) typed.setLength(0);
        lastTypedMs = now;
        typed.appendCodePoint(codepoint);
        DropdownModel<?> m = source.model();
        if (typeAhead(m, typed.toString())) {
            scroll.ensureVisible(m.highlightedIndex() * ROW_HEIGHT, ROW_HEIGHT, 0);
            announce();
        }
        return true;
    }

    /** Highlights the first option after the highlight matching the prefix, case-insensitively. */
    private <T> boolean typeAhead(DropdownModel<T> m, String prefix) {
        // An empty list runs no steps and reports no match.
        for (int step = 1; step <= m.size(); step++) {
            // Searching starts after the current highlight and wraps, so typing the same letter
            // again cycles through matches.
            int i = (m.highlightedIndex() + step) % m.size();
            if (source.optionLabel(i).getString().toLowerCase(Locale.ROOT)
                    .startsWith(prefix.toLowerCase(Locale.ROOT))) {
                m.highlight(i);
                return true;
            }
        }
        return false;
    }

    private void move(int delta) {
        DropdownModel<?> m = source.model();
        m.moveHighlight(delta);
        scroll.ensureVisible(m.highlightedIndex() * ROW_HEIGHT, ROW_HEIGHT, 0);
        announce();
    }

    private void commit() {
        // Closes even when the commit reports no change, so enter on the current choice still
        // dismisses the list.
        if (source.model().commitHighlight()) source.onCommitted();
        close();
    }

    public void close() {
        // Guards against calling onClosed twice, for example commit followed by escape.
        if (closed) return;
        closed = true;
        source.onClosed();
    }

    private void announce() {
        DropdownModel<?> m = source.model();
        // An empty list is never announced, avoiding an out-of-range label lookup.
        if (m.isEmpty()) return;
        KitPlatform.narrateNow(Component.translatable("sckit.popover.option",
                source.optionLabel(m.highlightedIndex()), m.highlightedIndex() + 1, m.size()));
    }
}
