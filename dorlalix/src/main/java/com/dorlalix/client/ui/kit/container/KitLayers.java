package com.dorlalix.client.ui.kit.container;

import com.dorlalix.client.ui.kit.core.KitHost;

import net.minecraft.client.gui.components.AbstractWidget;

/**
 * Same-package access to {@link Modal}/{@link Layer}/{@link Pane} protected and package-private
 * seams, so code outside the container package can build, event-drive, hit-test and scroll
 * modals the way the host does.
 */
public final class KitLayers {

    /**
     * Static forwarders only; this class is never instantiated.
     */
    private KitLayers() {}

    /**
     * This forwards to the modal's protected build so hosts outside the package can lay it out at
     * the given view size.
     */
    public static void buildModal(Modal modal, KitHost host, Layer layer, int viewW, int viewH) {
        modal.build(host, layer, viewW, viewH);
    }

    public static void shown(Modal modal) {
        modal.onShow();
    }

    public static void hidden(Modal modal) {
        modal.onHide();
    }

    public static void escape(Modal modal) {
        modal.onEscape();
    }

    public static void tick(Modal modal) {
        modal.tick();
    }

    public static AbstractWidget defaultFocus(Modal modal) {
        return modal.defaultFocus();
    }

    public static Pane paneOwning(Layer layer, AbstractWidget widget) {
        return layer.paneOwning(widget);
    }

    public static Pane paneAt(Layer layer, double mx, double my) {
        return layer.paneAt(mx, my);
    }

    public static int scrollOffset(Pane pane) {
        return pane.scrollOffset();
    }

    /**
     * Paired with scrollOffset, this lets a saved offset be reapplied to a pane.
     */
    public static void restoreScroll(Pane pane, int offset) {
        pane.restoreScroll(offset);
    }
}
