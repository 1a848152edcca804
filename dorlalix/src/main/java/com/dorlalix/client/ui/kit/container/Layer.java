package com.dorlalix.client.ui.kit.container;

import com.dorlalix.client.ui.kit.adapter.UiCanvas;
import com.dorlalix.client.ui.kit.core.Deco;

import java.util.ArrayList;
import java.util.List;

import net.minecraft.client.gui.components.AbstractWidget;

/**
 * An ordered stack of panes, free widgets and decorations. Hit-testing is topmost-first,
 * drawing bottom-up.
 */
public final class Layer {

    public final List<AbstractWidget> widgets = new ArrayList<>();

    final List<Pane> panes = new ArrayList<>();
    final List<AbstractWidget> free = new ArrayList<>();
    final List<Placed> decos = new ArrayList<>();

    /** A decoration placed at fixed viewport coordinates. */
    record Placed(Deco deco, int x, int y, int w, int h) {}

    public void addPane(Pane pane) {
        panes.add(pane);
    }

    public void addFree(AbstractWidget widget) {
        free.add(widget);
    }

    public void addDeco(Deco deco, int x, int y, int w, int h) {
        decos.add(new Placed(deco, x, y, w, h));
    }

    public List<Pane> panes() {
        return panes;
    }

    public void draw(UiCanvas c, int mouseX, int mouseY, float partialTick) {
        // Decorations draw first, then panes, then free widgets, so free widgets always paint over
        // panes.
        for (Placed p : decos) p.deco().draw(c, p.x(), p.y(), p.w(), p.h(), mouseX, mouseY);
        for (Pane pane : panes) pane.draw(c, mouseX, mouseY, partialTick);
        for (AbstractWidget w : free) c.drawChild(w, mouseX, mouseY, partialTick);
    }

    /** The pane that owns {@code widget}, or null for free/other widgets. */
    Pane paneOwning(AbstractWidget widget) {
        // Returns the first owner in add order; a widget added to two panes resolves to the
        // earlier one.
        for (Pane p : panes) if (p.owns(widget)) return p;
        return null;
    }

    /** Topmost (last-added) pane containing the point, or null. */
    Pane paneAt(double mx, double my) {
        // Walks from the end because later panes draw on top, so the last-added pane wins the hit.
        for (int i = panes.size() - 1; i >= 0; i--) {
            if (panes.get(i).contains(mx, my)) return panes.get(i);
        }
        return null;
    }
}
