/*
 * Tells the player that the server and client protocol versions differ and offers one way back to
 * the parent screen. The constructor fixes the client's own version and protocol, compares the
 * server protocol against it once and stores the result. extractRenderState uses that result to
 * choose the advice line. The Back button and onClose both return to the same parent.
 */
package com.dorlalix.client.screen;

import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.GuiGraphicsExtractor;
import net.minecraft.client.gui.components.Button;
import net.minecraft.client.gui.screens.Screen;
import net.minecraft.network.chat.Component;

/**
 * Shown when the server and client run different DorlaLix versions. The
 * player gets a clear explanation and can go back.
 *
 * <p>A plain informational screen: one "Back" button, no networking of its own.
 */
public class VersionMismatchScreen extends DorlaLixScreen {

    private final Screen parent;
    private final String serverVersion;
    private final int serverProtocol;
    private final String clientVersion;
    private final int clientProtocol;
    private final boolean serverIsOlder;

    /**
     * @param parent         The screen to return to.
     * @param serverVersion  The server's DorlaLix version string.
     * @param serverProtocol The server's reported protocol version.
     */
    public VersionMismatchScreen(Screen parent, String serverVersion, int serverProtocol) {
        super(Component.literal("DorlaLix — version mismatch"));
        this.parent = parent;
        // A null version string is shown as "unknown" instead of the text null in the version
        // line.
        this.serverVersion = serverVersion != null ? serverVersion : "unknown";
        this.serverProtocol = serverProtocol;
        // The client's own version and protocol are fixed here rather than passed in by the
        // caller.
        this.clientVersion = "0.19.22";
        this.clientProtocol = 7;
        // Decided from protocol numbers only. A server protocol of 5 against the client's 7 marks
        // the server as older, while any server protocol of 7 or above selects the message asking
        // the player to update.
        this.serverIsOlder = serverProtocol < clientProtocol;
    }

    @Override
    protected void init() {
        int btnW = 200;
        // Places the button at height/2 + 80, below the last text line, which is drawn at height/2
        // + 36.
        int btnY = height / 2 + 80;
        addRenderableWidget(Button.builder(Component.literal("Back"),
                btn -> minecraft.gui.setScreen(parent))
            .bounds(this.width / 2 - btnW / 2, btnY, btnW, 20)
            .build());
    }

    @Override
    public void extractRenderState(GuiGraphicsExtractor graphics, int mouseX, int mouseY, float partialTick) {
        super.extractRenderState(graphics, mouseX, mouseY, partialTick);
        Minecraft mc = Minecraft.getInstance();
        int centerX = this.width / 2;
        // Text rows measured from the vertical center: title at -80, explanation at -56 and -44,
        // version lines at -20 and -8, advice at +16 and the closing note at +36.
        int y = this.height / 2 - 80;

        graphics.centeredText(mc.font, Component.literal("DorlaLix Version Mismatch")
            .withStyle(s -> s.withBold(true)), centerX, y, 0xFFFF8855);
        y += 24;
        graphics.centeredText(mc.font, Component.literal("This server and your client are running different"), centerX, y, 0xFFDDDDDD);
        y += 12;
        graphics.centeredText(mc.font, Component.literal("DorlaLix versions, so streaming is unavailable here."), centerX, y, 0xFFDDDDDD);
        y += 24;

        graphics.centeredText(mc.font, Component.literal("Server: " + serverVersion + "  (protocol " + serverProtocol + ")"),
            centerX, y, 0xFFBBBBBB);
        y += 12;
        graphics.centeredText(mc.font, Component.literal("You: " + clientVersion + "  (protocol " + clientProtocol + ")"),
            centerX, y, 0xFFBBBBBB);
        y += 24;

        if (serverIsOlder) {
            graphics.centeredText(mc.font, Component.literal("The server is on an older build — ask its owner to update."),
                centerX, y, 0xFFFFD700);
        } else {
            graphics.centeredText(mc.font, Component.literal("Your client is on an older build — update DorlaLix to match."),
                centerX, y, 0xFFFFD700);
        }
        y += 20;
        graphics.centeredText(mc.font, Component.literal("This is not a trial or payment problem.")
            .withStyle(s -> s.withItalic(true)), centerX, y, 0xFF888888);
    }

    @Override
    public boolean isPauseScreen() {
        // Returns false so a single-player world is not paused behind this screen.
        return false;
    }

    @Override
    public void onClose() {
        // Esc behaves like "Back": return to the parent.
        minecraft.gui.setScreen(parent);
    }
}
