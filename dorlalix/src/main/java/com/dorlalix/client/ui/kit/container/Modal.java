package com.dorlalix.client.ui.kit.container;

import com.dorlalix.client.ui.kit.core.KitHost;
import com.dorlalix.client.ui.kit.paint.Paint;
import com.dorlalix.client.ui.kit.theme.Metrics;
import com.dorlalix.client.ui.kit.theme.Theme;

import net.minecraft.client.gui.components.AbstractWidget;
import net.minecraft.network.chat.Component;

/**
 * A modal content definition. Subclasses implement only {@link #content} (body + actions laid
 * in a {@link Column}); the base draws the title and the panel surface and centres the panel
 * in the viewport.
 */
public abstract class Modal {

    private final Component title;
    private final int preferredWidth;

    KitHost host;
    private AbstractWidget defaultFocus;

    protected Modal(Component title, int preferredWidth) {
        this.title = title;
        this.preferredWidth = preferredWidth;
    }

    public Component title() {
        return title;
    }

    /** Fill the panel below the title heading with controls. */
    protected abstract void content(Column col);

    /** Escape closes by default; subclasses may override. */
    protected void onEscape() {
        close();
    }

    protected void onShow() {}

    protected void onHide() {}

    protected void tick() {}

    protected KitHost host() {
        return host;
    }

    /** Asks the host to close this modal. */
    public final void close() {
        if (host != null) host.closeModal(this);
    }

    /** Re-run the layout (e.g. after dynamic content changed). */
    protected final void relayout() {
        if (host != null) host.relayout();
    }

    AbstractWidget defaultFocus() {
        return defaultFocus;
    }

    /**
     * Build the frame pane into {@code layer}, centred in a {@code viewW×viewH} viewport.
     * Content taller than the viewport scrolls inside the frame; the frame itself keeps an
     * 8 px viewport margin above and below.
     */
    void build(KitHost host, Layer layer, int viewW, int viewH) {
        this.host = host;
        int w = Metrics.modalWidth(preferredWidth, viewW);
        // Keeps an 8 px margin above and below the frame; a 300 px viewport gives a frame at most
        // 284 px tall.
        int maxH = viewH - 16;
        // The identity hash keeps pane ids distinct between modals that share a title.
        Pane pane = new Pane(host, "modal." + Integer.toHexString(System.identityHashCode(this)),
                0, 0, w, maxH)
                .padding(Metrics.MODAL_PAD, Metrics.MODAL_PAD, Metrics.MODAL_PAD, Metrics.MODAL_PAD);
        layer.addPane(pane);

        Column col = new Column(pane);
        col.heading(title);
        col.gap(2);
        content(col);
        int contentH = col.finish();
        // The 20 adds the 10 px top and bottom padding set above; taller content is capped at maxH
        // and scrolls inside the pane.
        int h = Math.min(maxH, contentH + 2 * Metrics.MODAL_PAD);
        int x = (viewW - w) / 2;
        // Centring uses the capped height, so a 100 px frame in a 300 px viewport sits at y = 100.
        int y = (viewH - h) / 2;
        // Bounds are final only here; the pane was built at the origin so the column could measure
        // content first.
        pane.setBounds(x, y, w, h);
        // finish runs after setBounds so the scroll model sees the real viewport height before
        // children are positioned.
        pane.finish(contentH);
        defaultFocus = col.defaultFocus();

        // The surface deco is added after the pane, but Layer draws all decos before panes, so the
        // panel still sits under its content.
        layer.addDeco((c, dx, dy, dw, dh, mx, my) -> {
            Theme t = Theme.current();
            Paint.surface(c, dx, dy, dw, dh, t.panel, t.fieldBorder, true);
        }, x, y, w, h);
    }
}
