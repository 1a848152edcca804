package com.dorlalix.client.ui.hub;

import com.dorlalix.client.ui.kit.container.Pane;

import net.minecraft.client.gui.components.AbstractWidget;

/**
 * The footer zone of the active content page, handed to
 * {@link HubPage#footer} when its {@code footerHeight()} is positive.
 * Widgets flow left to right from the given x, vertically centered in the
 * footer strip.
 */
public final class HubFooter {
    private final HubScreen hub;
    private final int y;
    private final int h;
    private int x;

    HubFooter(HubScreen hub, int x, int y, int h) {
        this.hub = hub;
        this.x = x;
        this.y = y;
        this.h = h;
    }

    /** Adds a widget left to right, advancing past it with a 6px gap. */
    public <W extends AbstractWidget> W add(W widget) {
        int w = Pane.outerWidth(widget);
        int wh = Pane.outerHeight(widget);
        // The footer reuses the header registration path, so edit boxes get the same drawn frame
        // here.
        hub.headerWidget(widget, x, y + (h - wh) / 2, w, wh);
        // The gap is 4 plus 2, so a 50px widget moves the cursor 56px right.
        x += w + 4 + 2;
        return widget;
    }
}
