package com.dorlalix.client.ui.hub;

import com.dorlalix.client.ui.kit.core.Deco;
import com.dorlalix.client.ui.kit.paint.Paint;
import com.dorlalix.client.ui.kit.theme.Theme;

import net.minecraft.client.gui.components.AbstractWidget;
import net.minecraft.network.chat.Component;

/**
 * A cursor-advanced header zone handed to {@link HubPage#header}: items flow
 * left to right from the left cursor and from the right edge inward,
 * vertically centered in the header strip.
 *
 * <p>{@link #title} is a no-op on the narrow layout, where the page dropdown
 * names the page instead.
 */
public final class HubHeader {
    private final HubScreen hub;
    private final int x;
    private final int y;
    private final int w;
    private final int h;
    private int left;
    private int right;
    private final boolean narrow;

    HubHeader(HubScreen hub, int x, int y, int w, int h, int leftStart, boolean narrow) {
        this.hub = hub;
        this.narrow = narrow;
        this.x = x;
        this.y = y;
        this.w = w;
        this.h = h;
        this.left = leftStart;
        // The right cursor starts at the strip's right edge and moves inward, so right-side items
        // are placed right to left in call order.
        this.right = x + w;
    }

    /** The header strip height, for vertically centering items. */
    public int height() {
        return h;
    }

    /** The free space between the left and right cursors. */
    public int space() {
        // Clamped at 0 because the two cursors can cross when the items overflow the strip.
        return Math.max(0, right - left);
    }

    /** Draws the page title at the left cursor on the wide layout, then advances 8px past it. */
    public void title(Component text) {
        if (narrow) return;
        // The cursor is copied into a local so the deferred draw uses the position at the time of
        // the call, not a later one.
        int tx = left;
        // The decoration spans the whole strip; only the drawing is offset to the captured cursor.
        hub.headerDeco((c, dx, dy, dw, dh, mx, my) ->
                Paint.label(c, text, tx, dy, dh, Theme.current().textHi), x, y, w, h);
        left += Paint.font().width(text) + 8;
    }

    /**
     * Adds a widget at the left cursor ({@code width} by {@code height}),
     * then advances 8px past it.
     */
    public <W extends AbstractWidget> W left(W widget, int width, int height) {
        hub.headerWidget(widget, left, y + (h - height) / 2, width, height);
        left += width + 8;
        return widget;
    }

    /** Draws a decoration at the right cursor spanning {@code width}, then moves inward, 4px beyond its left edge. */
    public void right(int width, Deco deco) {
        // The cursor is moved before drawing, so the item's right edge sits at the old cursor.
        right -= width;
        int rx = right;
        hub.headerDeco((c, dx, dy, dw, dh, mx, my) -> deco.draw(c, rx, dy, width, dh, mx, my), x, y, w, h);
        right -= 4;
    }

    /** Adds a widget at the right cursor ({@code width} by {@code height}), then moves inward, 4px beyond its left edge. */
    public <W extends AbstractWidget> W rightWidget(W widget, int width, int height) {
        right -= width;
        // Vertical centering assumes the height is at most the strip height; larger heights get a
        // negative offset.
        hub.headerWidget(widget, right, y + (h - height) / 2, width, height);
        right -= 4;
        return widget;
    }
}
