package com.dorlalix.client.screen;

import net.minecraft.client.gui.screens.Screen;
import net.minecraft.network.chat.Component;

/**
 * Common base of the legacy DorlaLix screens (vanilla widgets). It adds nothing to
 * {@link Screen}; it marks the screens as the mod's own so they share one root type.
 */
public abstract class DorlaLixScreen extends Screen {

    protected DorlaLixScreen(Component title) {
        super(title);
    }
}
