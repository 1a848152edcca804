package com.dorlalix.client.ui.kit.adapter;

import com.mojang.blaze3d.Blaze3D;

import java.net.URI;

import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.screens.Screen;
import net.minecraft.network.chat.Component;

/**
 * Window facts and side effects that aren't UI elements, kept together in one file.
 */
public final class KitPlatform {

    /**
     * Static helpers only; this class is never instantiated.
     */
    private KitPlatform() {}

    public static void setScreen(Screen screen) {
        Minecraft.getInstance().gui.setScreen(screen);
    }

    public static Screen currentScreen() {
        return Minecraft.getInstance().gui.screen();
    }

    /** Open a URL in the OS browser. Malformed URIs are ignored rather than thrown. */
    public static void openUri(String url) {
        // URI.create throws IllegalArgumentException on a malformed string. Catching it here keeps
        // a bad link from escaping into the caller's click handler.
        try {
            Blaze3D.openUri(URI.create(url));
        } catch (IllegalArgumentException ignored) {
            // malformed URI, nothing to open
        }
    }

    /** Speak a message immediately via the accessibility narrator. */
    public static void narrateNow(Component message) {
        Minecraft.getInstance().getNarrator().saySystemNow(message);
    }

    public static void setClipboard(String text) {
        Minecraft.getInstance().keyboardHandler.setClipboard(text);
    }

    /** The vanilla Accessibility > High Contrast option. Falls back to false if options are unavailable. */
    public static boolean highContrast() {
        Minecraft mc = Minecraft.getInstance();
        // The options null check runs first, so the high-contrast getter is only read once options
        // exist; otherwise the result is false.
        return mc.options != null && mc.options.highContrast().get();
    }

    public static boolean hudHidden() {
        return Minecraft.getInstance().gui.hud.isHidden();
    }

    /** The vanilla Accessibility > Text Background Opacity option (0.0..1.0). */
    public static float textBackgroundOpacity() {
        // Unlike highContrast, there is no null guard here, so this must only be called once
        // options exist.
        return Minecraft.getInstance().options.textBackgroundOpacity().get().floatValue();
    }

    /**
     * Whether the last input came from the keyboard, so keyboard-nav focus rings can be shown
     * only while navigating with the keyboard.
     */
    public static boolean keyboardNavigation() {
        return Minecraft.getInstance().getLastInputType().isKeyboard();
    }

    /** Whether either Shift key is currently held. */
    public static boolean isShiftDown() {
        return Minecraft.getInstance().hasShiftDown();
    }

    /**
     * The current key modifiers as a bitmask:
     * {@link KitWidget#MOD_SHIFT} | {@link KitWidget#MOD_CONTROL} | {@link KitWidget#MOD_ALT}.
     */
    public static int modifiers() {
        Minecraft mc = Minecraft.getInstance();
        // Each held modifier ORs in its bit; with nothing held the result is 0.
        int mods = 0;
        if (mc.hasShiftDown()) {
            mods |= KitWidget.MOD_SHIFT;
        }
        if (mc.hasControlDown()) {
            mods |= KitWidget.MOD_CONTROL;
        }
        if (mc.hasAltDown()) {
            mods |= KitWidget.MOD_ALT;
        }
        return mods;
    }

    /** Whether a world is currently loaded (vs the pre-game menus). */
    public static boolean inWorld() {
        // level is null outside a loaded world, such as on the title screen.
        return Minecraft.getInstance().level != null;
    }
}
