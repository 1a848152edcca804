/*
 * Draws the HUD stream indicators and passes a callback that renders the gesture debug overlay at
 * the given position, returning a fixed 110 to HudIndicators.
 */
package com.dorlalix.client.render;

import com.dorlalix.client.gesture.GestureDebugOverlay;
import com.dorlalix.client.ui.hub.HudIndicators;
import com.dorlalix.client.ui.kit.adapter.UiCanvas;

import net.minecraft.client.gui.GuiGraphicsExtractor;

public final class StreamIndicatorOverlay {

    private StreamIndicatorOverlay() {}

    public static void render(GuiGraphicsExtractor graphics) {
        UiCanvas ui = UiCanvas.shared(graphics);
        HudIndicators.draw(ui, (x, y) -> {
            GestureDebugOverlay.render(graphics, x, y);
            return 110;
        });
    }
}
