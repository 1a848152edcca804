package com.dorlalix.client.screen;

import net.minecraft.client.gui.GuiGraphicsExtractor;
import net.minecraft.client.gui.components.Button;
import net.minecraft.client.gui.screens.Screen;
import net.minecraft.network.chat.Component;
import net.minecraft.util.FormattedCharSequence;

/**
 * Shown when the mod jar was built for another platform than the one it runs on (its native
 * libraries cannot load here). Names both platforms, explains that streams can still be watched
 * but not sent, and goes back.
 */
public class WrongPlatformScreen extends DorlaLixScreen {

    private final Screen parent;
    private final String jarPlatform;
    private final String runtimePlatform;

    /**
     * @param parent          The screen to return to.
     * @param jarPlatform     The platform the jar's natives were built for.
     * @param runtimePlatform The platform this game runs on.
     */
    public WrongPlatformScreen(Screen parent, String jarPlatform, String runtimePlatform) {
        super(Component.translatable("dorlalix.ui.gate.platform.title"));
        this.parent = parent;
        // A missing name is shown as "unknown" instead of the text "null".
        this.jarPlatform = jarPlatform != null ? jarPlatform : "unknown";
        this.runtimePlatform = runtimePlatform != null ? runtimePlatform : "unknown";
    }

    @Override
    protected void init() {
        int btnW = 200;
        // Below the text block, which starts 60 px above centre.
        addRenderableWidget(Button.builder(Component.translatable("dorlalix.ui.common.back"),
                btn -> minecraft.gui.setScreen(parent))
            .bounds(this.width / 2 - btnW / 2, this.height / 2 + 60, btnW, 20)
            .build());
    }

    @Override
    public void extractRenderState(GuiGraphicsExtractor graphics, int mouseX, int mouseY, float partialTick) {
        super.extractRenderState(graphics, mouseX, mouseY, partialTick);
        int centerX = this.width / 2;
        int y = this.height / 2 - 60;
        graphics.centeredText(this.font, this.title.copy().withStyle(s -> s.withBold(true)),
            centerX, y, 0xFFFF8855);
        y += 24;
        graphics.centeredText(this.font, Component.translatable("dorlalix.ui.gate.platform.jar")
            .append(Component.literal(": " + jarPlatform)), centerX, y, 0xFFBBBBBB);
        y += 12;
        graphics.centeredText(this.font, Component.translatable("dorlalix.ui.gate.platform.runtime")
            .append(Component.literal(": " + runtimePlatform)), centerX, y, 0xFFBBBBBB);
        y += 20;
        // The explanation is wrapped to the screen so a long translation stays readable.
        int wrap = Math.min(320, this.width - 40);
        y = centeredLines(graphics, Component.translatable("dorlalix.ui.gate.platform.body", runtimePlatform),
            y, wrap, 0xFFDDDDDD);
        y += 4;
        centeredLines(graphics, Component.translatable("dorlalix.ui.gate.platform.receive_only"),
            y, wrap, 0xFF888888);
    }

    /** Draws the text wrapped to {@code wrap}, each line centred; returns the y below it. */
    private int centeredLines(GuiGraphicsExtractor graphics, Component text, int y, int wrap, int color) {
        for (FormattedCharSequence line : this.font.split(text, wrap)) {
            graphics.text(this.font, line, this.width / 2 - this.font.width(line) / 2, y, color, true);
            y += 12;
        }
        return y;
    }

    @Override
    public boolean isPauseScreen() {
        return false;
    }

    @Override
    public void onClose() {
        // Esc behaves like "Back": return to the parent.
        minecraft.gui.setScreen(parent);
    }
}
