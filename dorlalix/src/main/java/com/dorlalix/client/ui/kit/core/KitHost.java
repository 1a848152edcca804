package com.dorlalix.client.ui.kit.core;

import com.dorlalix.client.ui.kit.adapter.KitPlatform;
import com.dorlalix.client.ui.kit.container.Modal;
import com.dorlalix.client.ui.kit.container.Popover;

import net.minecraft.client.gui.components.AbstractWidget;
import net.minecraft.client.gui.screens.Screen;

/**
 * The surface a modal drives when it opens/closes popovers or needs to re-lay out. Implemented by
 * {@link KitScreen}, so the container layer depends on this small contract rather than on
 * {@code KitScreen} itself.
 */
public interface KitHost {

    /** Adds a widget to the kit AND registers it with the screen. */
    void registerWidget(AbstractWidget widget);

    /** Opens a popover anchored inside the current host. */
    void openPopover(Popover popover);

    /** Closes any open popover. */
    void closePopover();

    /** Pushes a modal as a new layer over the current content. */
    void pushModal(Modal modal);

    /** Removes {@code modal} from the modal stack. */
    void closeModal(Modal modal);

    /** Re-runs the screen's build pipeline so the layout follows the current size. */
    void relayout();

    /** The host's viewport width in layout pixels. */
    int viewWidth();

    /** The host's viewport height in layout pixels. */
    int viewHeight();

    /**
     * Resolves the current screen as a host, or null if there is none / it is not a KitHost.
     * Generic widgets call this to open popovers or push modals without caring about the concrete
     * screen type.
     */
    static KitHost current() {
        // Returns null both when no screen is open and when the open screen is not a kit screen,
        // so callers must null-check before opening popovers or pushing modals.
        Screen s = KitPlatform.currentScreen();
        // This pattern match is the only link from generic widgets to the concrete screen type.
        return s instanceof KitHost host ? host : null;
    }
}
