/*
 * Shows a small menu that publishes either the default camera or the whole screen through
 * DorlaLixMedia, chosen by the track type given at construction, and then returns to the screen
 * that opened it; a Back button and closing the screen also return there.
 */
package com.dorlalix.client.screen;

import com.dorlalix.client.livekit.DorlaLixMedia;

import net.minecraft.client.gui.components.Button;
import net.minecraft.client.gui.screens.Screen;
import net.minecraft.network.chat.Component;

public class DeviceSelectionScreen extends DorlaLixScreen {

    private final Screen parent;
    private final String trackType; // "camera" for the camera, anything else shares the screen

    public DeviceSelectionScreen(Screen parent, String trackType) {
        super(net.minecraft.network.chat.Component.translatable("dorlalix.device.title"));
        this.parent = parent;
        this.trackType = trackType;
    }

    @Override
    protected void init() {
        // Left edge of 200-wide buttons centred horizontally, so a 400-wide screen gives 100.
        int centerX = this.width / 2 - 100;
        int startY = this.height / 2 - 40;

        // Calling equals on the literal means a null trackType falls through to screen sharing.
        if ("camera".equals(trackType)) {
            addRenderableWidget(Button.builder(Component.literal("Default Camera"), btn -> {
                DorlaLixMedia.publishCamera();
                minecraft.gui.setScreen(parent);
            }).bounds(centerX, startY, 200, 20).build());
        } else {
            addRenderableWidget(Button.builder(Component.literal("Share Entire Screen"), btn -> {
                DorlaLixMedia.publishScreen();
                minecraft.gui.setScreen(parent);
            }).bounds(centerX, startY, 200, 20).build());
        }

        addRenderableWidget(Button.builder(Component.literal("Back"), btn ->
                minecraft.gui.setScreen(parent))
                .bounds(centerX, startY + 30, 200, 20).build());
    }

    @Override
    public void onClose() {
        // Closing returns to the parent instead of leaving the menu stack.
        minecraft.gui.setScreen(parent);
    }
}
