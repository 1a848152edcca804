package com.dorlalix.client.ui.kit.core;

import com.dorlalix.client.ui.kit.adapter.KitPlatform;
import com.dorlalix.client.ui.kit.container.Modal;

import net.minecraft.client.gui.screens.Screen;

/**
 * A minimal {@link KitScreen} that exists solely to host a Modal opened while the current screen
 * is not a kit host. It paints no backdrop, shows the modal, and returns to the parent screen once
 * no modal is left.
 */
public final class ModalHostScreen extends KitScreen {

    private final Modal first;
    private boolean opened;

    public ModalHostScreen(Screen parent, Modal first) {
        super(first.title(), parent);
        this.first = first;
    }

    @Override
    protected Backdrop backdrop() {
        return Backdrop.NONE;
    }

    @Override
    protected void buildBase() {
        // Nothing to build; this screen is a transient modal host.
    }

    @Override
    protected void onBuilt() {
        // Open the first modal once, after the initial build.
        if (!opened) {
            opened = true;
            pushModal(first);
        }
    }

    @Override
    public void closeModal(Modal modal) {
        // The superclass call rebuilds first, so hasModal reflects the stack without this modal.
        super.closeModal(modal);
        if (!hasModal()) {
            // Once the last modal is gone, this host has nothing to show and returns to the screen
            // it was opened over.
            com.dorlalix.client.ui.kit.adapter.KitPlatform.setScreen(parent);
        }
    }

    @Override
    public boolean isPauseScreen() {
        return false; // a transient dialog never pauses the game
    }
}
