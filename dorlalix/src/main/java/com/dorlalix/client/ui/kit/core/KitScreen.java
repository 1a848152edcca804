package com.dorlalix.client.ui.kit.core;

import com.dorlalix.client.ui.kit.adapter.KitPlatform;
import com.dorlalix.client.ui.kit.adapter.KitScreenBase;
import com.dorlalix.client.ui.kit.adapter.KitWidget;
import com.dorlalix.client.ui.kit.adapter.UiCanvas;
import com.dorlalix.client.ui.kit.container.KitLayers;
import com.dorlalix.client.ui.kit.container.Layer;
import com.dorlalix.client.ui.kit.container.Modal;
import com.dorlalix.client.ui.kit.container.Pane;
import com.dorlalix.client.ui.kit.container.Popover;
import com.dorlalix.client.ui.kit.theme.Theme;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import net.minecraft.client.gui.components.AbstractWidget;
import net.minecraft.client.gui.components.events.GuiEventListener;
import net.minecraft.client.gui.screens.Screen;
import net.minecraft.network.chat.Component;

/**
 * The root {@link com.dorlalix.client.ui.kit.adapter.KitScreenBase} every kit user extends. It
 * owns the backdrop, the layer stack and the re-layout path.
 *
 * <p>On a resize ({@link #init()} re-running) it rebuilds every pane from new box geometry, so the
 * whole screen — and any open modal, via {@link KitLayers} — reflows through the kit. The screen
 * implements {@link KitHost} so modals can drive popovers, focus and re-layout.
 */
public abstract class KitScreen extends com.dorlalix.client.ui.kit.adapter.KitScreenBase implements KitHost {

    protected final Screen parent;

    private final List<Layer> layers = new ArrayList<>();
    private final List<Modal> modals = new ArrayList<>();
    // Scroll survives re-layout keyed by pane id rather than by pane index.
    private final Map<String, Integer> scrollMemory = new HashMap<>();
    // Focus indices captured as each modal opens, popped as it closes, so nested modals unwind.
    private final List<Integer> focusMemory = new ArrayList<>();
    private Layer building;
    private Popover popover;
    private Pane draggingPane;
    // The focused widget last frame; used to scroll a focused widget into view when it changes.
    private net.minecraft.client.gui.components.events.GuiEventListener lastFocused;

    protected KitScreen(Component title, Screen parent) {
        super(title);
        this.parent = parent;
    }

    /** Builds the screen's layer content by adding panes onto this layer (not the widget list). */
    protected abstract void buildBase();

    /**
     * How the backdrop is painted. {@link Backdrop#OPAQUE} fills it with the theme ground;
     * {@link Backdrop#TINT} only dims it with the world tint; {@link Backdrop#NONE} paints nothing.
     */
    public enum Backdrop { OPAQUE, TINT, NONE }

    /** The backdrop for this screen. Defaults to opaque. */
    protected Backdrop backdrop() {
        return Backdrop.OPAQUE;
    }

    /**
     * Whether this screen paints a backdrop of its own. Derived from {@link #backdrop()}: anything
     * but {@link Backdrop#NONE} covers the world.
     */
    public final boolean coversWorld() {
        return backdrop() != Backdrop.NONE;
    }

    @Override
    protected final void init() {
        // Widgets hidden by a press would stay hidden once the layers are rebuilt, so they are
        // shown again first.
        restoreClickHidden();
        // Capture the focused control (by widget-list position) BEFORE clearing widgets; rebind it by
        // the same index after the rebuild, so a resize does not drop focus.
        int focusIndex = focusedIndex();
        // The layer count before the rebuild lets restoreFocus tell whether the stack changed. A
        // changed depth makes the old index meaningless.
        int depth = layers.size();
        rememberScroll(); // carry each pane's scroll across the rebuild, before dropping old panes
        // Scroll and focus must be read before this point, since both depend on the old panes and
        // widgets.
        layers.clear();
        clearWidgets();
        setFocused(null);
        // A popover is placed for the old size, so a rebuild closes it rather than leaving it
        // misplaced.
        if (popover != null) {
            popover.close();
            popover = null;
        }

        building = new Layer();
        layers.add(building);
        buildBase();
        // Modals are rebuilt in push order, so the newest modal ends up as the top layer.
        for (Modal m : modals) {
            // Each open modal gets its own layer above the base, built at the current size.
            building = new Layer();
            layers.add(building);
            KitLayers.buildModal(m, this, building, width, height);
        }
        // Clearing this makes any registerWidget call after the build throw.
        building = null;
        restoreScroll();
        restoreFocus(depth, focusIndex);
        onBuilt();
    }

    /** Hook for a subclass to update widget state after the layout pass completes. */
    protected void onBuilt() {
    }

    /** Adds a widget to the kit AND registers it with the screen. */
    @Override
    public void registerWidget(net.minecraft.client.gui.components.AbstractWidget widget) {
        // Widgets belong to whichever layer is being built. A call outside init would have no
        // layer to join.
        if (building == null) {
            throw new IllegalStateException("registerWidget outside a build");
        }
        building.widgets.add(widget);
        addWidget(widget);
    }

    /** Adds a pane to the current building layer. */
    protected Pane addPane(Pane pane) {
        // Only valid during buildBase. Outside a build, building is null and this throws
        // NullPointerException.
        building.addPane(pane);
        return pane;
    }

    /** Adds a free-positioned widget to the current building layer (registers it). */
    protected <T extends net.minecraft.client.gui.components.AbstractWidget> T addFree(T widget) {
        registerWidget(widget);
        building.addFree(widget);
        return widget;
    }

    /** Adds a painted-but-non-interactive decoration to the current building layer. */
    protected void addDeco(Deco deco, int x, int y, int w, int h) {
        building.addDeco(deco, x, y, w, h);
    }

    /** The top layer's widgets, so vanilla's input handling targets the open top layer. */
    @Override
    public List<? extends net.minecraft.client.gui.components.events.GuiEventListener> children() {
        // Input reaches only the top layer, so widgets under a modal cannot be clicked or focused.
        return layers.isEmpty() ? super.children() : top().widgets;
    }

    private Layer top() {
        return layers.get(layers.size() - 1);
    }

    @Override
    public void openPopover(Popover p) {
        if (popover != null) popover.close();
        popover = p;
        p.place(width, height);
    }

    @Override
    public void closePopover() {
        if (popover != null) {
            // The field is cleared before close runs, so a close callback that calls closePopover
            // again does nothing.
            Popover p = popover;
            popover = null;
            p.close(); // the field is cleared before closing
        }
    }

    @Override
    public void pushModal(Modal modal) {
        closePopover();
        // Remember what has focus now, then move focus into the modal. The previous focus is restored
        // when this modal closes (see closeModal), so nested modals unwind back through each other.
        focusMemory.add(focusedIndex());
        modals.add(modal);
        // Before the screen is initialised, relayout does nothing; the modal is then laid out on
        // the first init.
        relayout(); // lays the modal out as a new layer
        KitLayers.shown(modal);
        net.minecraft.client.gui.components.AbstractWidget f = KitLayers.defaultFocus(modal);
        if (f != null) setFocused(f);
        com.dorlalix.client.ui.kit.adapter.KitPlatform.narrateNow(modal.title());
    }

    @Override
    public void closeModal(Modal modal) {
        int idx = modals.indexOf(modal);
        // A modal that is not on the stack, such as one closed twice, is ignored and pops no focus
        // entry.
        if (idx < 0) return;
        closePopover();
        modals.remove(idx);
        KitLayers.hidden(modal);
        // Pop the focus index remembered when this modal opened; it is applied after the rebuild,
        // overriding the rebuild's own focus reset.
        Integer restore = focusMemory.isEmpty() ? null : focusMemory.remove(focusMemory.size() - 1);
        relayout(); // rebuilds the layers without the closed modal
        // The remembered index is re-checked against the rebuilt layer, whose widget count may now
        // differ.
        if (restore != null && restore >= 0 && restore < top().widgets.size()) {
            setFocused(top().widgets.get(restore));
        }
    }

    /** Whether a modal sits on the stack. */
    public boolean hasModal() {
        return !modals.isEmpty();
    }

    /** Re-runs the build pipeline so every pane re-lays out from current geometry. */
    @Override
    public void relayout() {
        // With minecraft still null, init would run before the screen is attached, so the call is
        // deferred to the platform's first init.
        if (minecraft != null) {
            init();
        }
    }

    @Override
    public int viewWidth() {
        return width;
    }

    @Override
    public int viewHeight() {
        return height;
    }

    /**
     * Paints the backdrop, each layer (each one above the base under a scrim), then an open popover
     * above everything. Live pointer coords go only to the topmost element; layers beneath it get
     * coords parked offscreen.
     */
    @Override
    protected void kitRender(UiCanvas c, int mouseX, int mouseY, float partialTick) {
        restoreClickHidden();
        trackFocus(); // follow keyboard focus across panes
        Theme t = Theme.current();
        switch (backdrop()) {
            case OPAQUE -> c.fill(0, 0, width, height, t.ground);
            case TINT -> c.fill(0, 0, width, height, t.worldTint);
            default -> { }
        }
        int n = layers.size();
        // A popover that closed itself is neither drawn nor given the pointer, though the field
        // may still hold it.
        boolean pop = popover != null && !popover.isClosed();
        for (int i = 0; i < n; i++) {
            // Lower layers get coordinates at -10000, so no hover effect shows through a modal.
            boolean live = (i == n - 1) && !pop; // only the single top-most element takes the pointer
            if (i > 0) {
                // Each layer above the base opens an overlay. The count is recomputed below so
                // every begin has a matching end.
                c.beginOverlay();
                c.fill(0, 0, width, height, t.scrim);
            }
            layers.get(i).draw(c, live ? mouseX : -10000, live ? mouseY : -10000, partialTick);
        }
        if (pop) {
            c.beginOverlay();
            popover.draw(c, mouseX, mouseY, partialTick);
        }
        // End every overlay begun above.
        int overlays = Math.max(0, n - 1) + (pop ? 1 : 0);
        for (int i = 0; i < overlays; i++) {
            c.endOverlay();
        }
    }

    /** Scrolls a newly focused widget into view inside its pane. */
    private void trackFocus() {
        net.minecraft.client.gui.components.events.GuiEventListener f = getFocused();
        // Scrolling only when focus changes leaves the user free to scroll a focused widget out of
        // view.
        if (f != lastFocused) {
            lastFocused = f;
            if (f instanceof net.minecraft.client.gui.components.AbstractWidget w && !layers.isEmpty()) {
                Pane p = KitLayers.paneOwning(top(), w);
                if (p != null) p.ensureVisible(w);
            }
        }
    }

    /** A press goes to an open popover (any outside press dismisses), else a pane's scrollbar thumb. */
    @Override
    protected boolean kitMouseDown(double mx, double my, int button) {
        if (popover != null) {
            popover.mouseDown(mx, my);
            // The popover may clear itself through closePopover during mouseDown, so the field is
            // null-checked again.
            if (popover != null && popover.isClosed()) {
                popover = null; // dismissed on click-out
            }
            return true; // a popover is open, so always eat the press
        }
        if (layers.isEmpty()) return false;
        for (Pane p : top().panes()) {
            if (p.hitScrollbar(mx, my)) {
                draggingPane = p;
                p.beginThumbDrag(my);
                return true;
            }
        }
        // Let each pane hide widgets clipped at the press point; they are restored on mouse-up.
        for (Pane p : top().panes()) {
            // Widgets clipped at the press point are collected into clickHidden. The next
            // mouse-up, render or init shows them again.
            p.hideClippedAt(mx, my, clickHidden);
        }
        return false;
    }

    /** Widgets hidden at press time, made visible again once the click resolves. */
    private final java.util.List<net.minecraft.client.gui.components.AbstractWidget> clickHidden
            = new java.util.ArrayList<>();

    /** Drags a held scrollbar thumb; vanilla routes drags anywhere, so no cursor test here. */
    @Override
    protected boolean kitMouseDrag(double mx, double my, int button, double dx, double dy) {
        if (draggingPane != null) {
            draggingPane.dragThumb(dy);
            return true;
        }
        return false;
    }

    @Override
    protected boolean kitMouseUp(double mx, double my, int button) {
        // Restore any widgets hidden on mouse-down.
        restoreClickHidden();
        if (draggingPane != null) {
            draggingPane.endThumbDrag();
            draggingPane = null;
            return true;
        }
        return false;
    }

    /** Makes the widgets hidden by {@link #kitMouseDown} visible again. */
    private void restoreClickHidden() {
        if (clickHidden.isEmpty()) return;
        for (var w : clickHidden) {
            w.visible = true;
        }
        clickHidden.clear();
    }

    /** Runs the kit wheel dispatch for the top layer. */
    @Override
    protected boolean kitScroll(double mx, double my, double amount) {
        // A popover is modal — its menu scrolls (and swallows the wheel) before anything beneath does.
        if (popover != null) return popover.scroll(amount);
        if (layers.isEmpty()) return false;
        for (net.minecraft.client.gui.components.AbstractWidget w : top().widgets) {
            if (w instanceof KitWidget kit && w.visible && w.isMouseOver(mx, my)) {
                Pane p = KitLayers.paneOwning(top(), w);
                // A widget under the cursor but outside its pane's visible area is skipped. Inside
                // a scrollable pane, only the focused widget takes the wheel, so the pane scrolls
                // instead.
                if ((p != null && !p.contains(mx, my)) || (p != null && p.canScroll()
                    && getFocused() != w)) {
                    continue;
                }
                if (kit.onScroll(mx, my, amount)) {
                    return true;
                }
            }
        }
        // When no widget consumes the wheel, the pane under the cursor scrolls.
        Pane p = KitLayers.paneAt(top(), mx, my);
        return p != null && p.wheel(amount);
    }

    /** Runs the kit key dispatch for the top layer. */
    @Override
    protected boolean kitKey(int key, int scancode, int modifiers) {
        // A popover is modal and swallows every key.
        if (popover != null) {
            boolean consumed = popover.key(key);
            if (popover != null && popover.isClosed()) {
                popover = null; // the key dismissed it
            }
            return consumed;
        }
        // Escape closes the TOP modal, so nested modals unwind one level at a time.
        if (key == KitWidget.KEY_ESCAPE && !modals.isEmpty()) {
            KitLayers.escape(modals.get(modals.size() - 1));
            return true;
        }
        // Page up / page down page the focused widget's pane, else the first pane.
        if (key == KitWidget.KEY_PAGE_UP || key == KitWidget.KEY_PAGE_DOWN) {
            GuiEventListener f = getFocused();
            // A focused widget outside any top-layer pane falls back to the first pane.
            Pane p = f instanceof AbstractWidget w ? KitLayers.paneOwning(top(), w) : null;
            if (p == null && !top().panes().isEmpty()) {
                p = top().panes().get(0);
            }
            return p != null && p.page(key == KitWidget.KEY_PAGE_DOWN ? 1 : -1);
        }
        return false;
    }

    /** An open popover owns the keyboard: the character reaches its focused input. */
    @Override
    protected boolean kitChar(int codepoint, int modifiers) {
        return popover != null && popover.character(codepoint);
    }

    /** Ticks each open modal. */
    @Override
    protected void kitTick() {
        for (Modal m : modals) {
            KitLayers.tick(m);
        }
    }

    @Override
    public void onClose() {
        com.dorlalix.client.ui.kit.adapter.KitPlatform.setScreen(parent);
    }

    /** The top layer's index of the focused widget, or -1. */
    private int focusedIndex() {
        if (layers.isEmpty()) return -1;
        net.minecraft.client.gui.components.events.GuiEventListener f = getFocused();
        return f == null ? -1 : top().widgets.indexOf(f); // indexOf is -1 when not in this layer
    }

    private void restoreFocus(int previousDepth, int index) {
        // Focus is restored only when the layer depth is unchanged. pushModal and closeModal set
        // focus themselves afterwards.
        if (layers.size() == previousDepth && index >= 0 && index < top().widgets.size()) {
            setFocused(top().widgets.get(index));
        }
        // Syncing lastFocused here stops the next frame from treating restored focus as new and
        // scrolling to it.
        lastFocused = getFocused();
    }

    /** Remembers each pane's scroll offset by id, just before a rebuild drops the panes. */
    private void rememberScroll() {
        for (Layer l : layers) {
            for (Pane p : l.panes()) {
                // Panes without an id do not keep their scroll across a rebuild. Two panes sharing
                // an id overwrite each other's offset.
                if (p.id != null) scrollMemory.put(p.id, KitLayers.scrollOffset(p));
            }
        }
    }

    /** Restores each fresh pane's scroll by id; an id with no remembered offset keeps top. */
    private void restoreScroll() {
        for (Layer l : layers) {
            for (Pane p : l.panes()) {
                Integer off = p.id == null ? null : scrollMemory.get(p.id);
                if (off != null) KitLayers.restoreScroll(p, off);
            }
        }
    }
}
