package com.dorlalix.client.ui.kit.core;

import com.dorlalix.client.ui.kit.adapter.KitPlatform;
import com.dorlalix.client.ui.kit.container.Modal;

import net.minecraft.client.gui.screens.Screen;

/**
 * The "open a modal from anywhere" entry point. It attaches the modal to whatever kit host is
 * current, and falls back to hosting it on its own screen when the current screen is not a host.
 */
public final class KitModals {

    private KitModals() {
    }

    /** Opens {@code modal} over the current host, or on its own host screen if there is none. */
    public static void show(Modal modal) {
        Screen current = KitPlatform.currentScreen();
        // A kit screen stacks the modal as a layer over its own content.
        if (current instanceof KitHost host) {
            host.pushModal(modal);
        } else {
            // The modal gets a fresh host screen whose parent is the previous screen, which is
            // restored once its last modal closes. The previous screen may be null.
            KitPlatform.setScreen(new ModalHostScreen(current, modal));
        }
    }
}
