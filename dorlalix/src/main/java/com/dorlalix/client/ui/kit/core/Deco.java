package com.dorlalix.client.ui.kit.core;

import com.dorlalix.client.ui.kit.adapter.UiCanvas;

/** A painted, non-interactive layer element. */
@FunctionalInterface
public interface Deco {
    /** Paints the decoration into its box, given the current pointer position. */
    void draw(UiCanvas c, int x, int y, int w, int h, int mouseX, int mouseY);
}
