/*
 * Shows a centered panel telling the player a feature is paid, with the given label and reason
 * over a beveled translucent box and three stacked buttons under the text. init computes the panel
 * rectangle into the four panel fields and places the buttons relative to it. extractBackground
 * reads the same fields to paint the panel and text, so panel and buttons stay aligned. Two
 * buttons pass a fixed URL to the platform opener, and the third returns to the stored parent
 * screen.
 */
package com.dorlalix.client.screen;

import java.net.URI;

import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.GuiGraphicsExtractor;
import net.minecraft.client.gui.components.Button;
import net.minecraft.client.gui.screens.Screen;
import net.minecraft.network.chat.Component;
import net.minecraft.util.Util;

/**
 * The "this is a paid feature" screen: names the feature, explains why it is
 * paid and offers Subscribe, Get code and Close buttons.
 *
 * <p>Pure informational explanation. Does not send a server packet on open.
 */
public class UpgradePromptScreen extends DorlaLixScreen {

    /**
     * Layout sizes in pixels. PANEL_PADDING is applied both above the first text row and below the
     * last button.
     */
    private static final int PANEL_PADDING = 20;
    private static final int LINE_HEIGHT = 12;
    private static final int SECTION_SPACING = 16;
    private static final int BUTTON_WIDTH = 200;
    private static final int BUTTON_HEIGHT = 20;

    /**
     * Colors are ARGB ints with full alpha and are passed straight to the text calls.
     */
    private static final int TITLE_COLOR = 0xFFFFD700;
    private static final int TEXT_COLOR = 0xFFBBBBBB;
    private static final int HIGHLIGHT_COLOR = 0xFFFFFF55;
    private static final int CTA_COLOR = 0xFF55FF55;

    /**
     * The gradient ends carry partial alpha, so the panel is translucent. The border colors form a
     * bevel: light top and left edges, dark bottom and right edges, and an inner line one pixel
     * in.
     */
    private static final int GRADIENT_TOP = 0xD0080808;
    private static final int GRADIENT_BOTTOM = 0xC0181818;
    private static final int BORDER_LIGHT = 0xFF606060;
    private static final int BORDER_DARK = 0xFF202020;
    private static final int BORDER_INNER = 0xFF505050;

    private final Screen parent;
    private final String featureLabel;
    private final String reason;

    /**
     * The panel rectangle is recomputed on each init call and read by extractBackground, so the
     * drawn panel matches where the buttons were placed.
     */
    private int panelLeft;
    private int panelTop;
    private int panelWidth;
    private int panelHeight;

    /**
     * @param parent        the screen to return to on "Close"
     * @param featureLabel  short name shown as the title
     * @param reason        one-line explanation of why it's paid
     */
    public UpgradePromptScreen(Screen parent, String featureLabel, String reason) {
        super(Component.literal("Paid feature"));
        this.parent = parent;
        this.featureLabel = featureLabel;
        this.reason = reason;
    }

    /**
     * Any failure is swallowed so a button click never throws into the UI. This includes a string
     * the URI constructor rejects and a platform that cannot open a browser.
     */
    private static void openUri(String url) {
        try {
            Util.getPlatform().openUri(new URI(url));
        } catch (Exception ignored) {
            // Failing to open the browser is ignored.
        }
    }

    @Override
    protected void init() {
        // Width is capped at 320 but keeps a 20 pixel margin per side on narrow windows: a 300
        // wide window gives panelWidth 260 and panelLeft 20. Height is fixed at 200, and the panel
        // is centered both ways.
        panelWidth = Math.min(320, width - 40);
        panelHeight = 200;
        panelLeft = (width - panelWidth) / 2;
        panelTop = (height - panelHeight) / 2;

        int centerX = width / 2;
        int buttonX = centerX - BUTTON_WIDTH / 2;
        // Anchors the button stack to the panel bottom. 200 - 20 - 60 - 8 puts the first button at
        // panelTop + 112 and the others at +136 and +160, with a 4 pixel gap between each. The
        // last button ends at +180, exactly PANEL_PADDING above the bottom edge.
        int buttonY = panelTop + panelHeight - PANEL_PADDING - BUTTON_HEIGHT * 3 - 8;

        addRenderableWidget(
            Button.builder(Component.translatable("dorlalix.trial_expired.subscribe"),
                    btn -> openUri("https://support.example/join"))
                .bounds(buttonX, buttonY, BUTTON_WIDTH, BUTTON_HEIGHT)
                .build()
        );

        // Alternative to subscribing: opens the page for activating a code.
        addRenderableWidget(
            Button.builder(Component.translatable("dorlalix.trial_expired.get_code"),
                    btn -> openUri("https://codes.example/en/activate?product=dorlalix"))
                .bounds(buttonX, buttonY + BUTTON_HEIGHT + 4, BUTTON_WIDTH, BUTTON_HEIGHT)
                .build()
        );

        // Close goes back to the parent passed to the constructor rather than to no screen.
        addRenderableWidget(
            Button.builder(Component.translatable("dorlalix.trial_expired.close"),
                    btn -> Minecraft.getInstance().gui.setScreen(parent))
                .bounds(buttonX, buttonY + (BUTTON_HEIGHT + 4) * 2, BUTTON_WIDTH, BUTTON_HEIGHT)
                .build()
        );
    }

    @Override
    public void extractRenderState(GuiGraphicsExtractor graphics, int mouseX, int mouseY, float partialTick) {
        super.extractRenderState(graphics, mouseX, mouseY, partialTick);
    }

    @Override
    public void extractBackground(GuiGraphicsExtractor graphics, int mouseX, int mouseY, float partialTick) {
        // The super call runs first so the panel and text paint over the default background.
        super.extractBackground(graphics, mouseX, mouseY, partialTick);

        graphics.fillGradient(panelLeft, panelTop, panelLeft + panelWidth, panelTop + panelHeight, GRADIENT_TOP, GRADIENT_BOTTOM);
        // Lines end at width - 1 and height - 1 so the right and bottom edges fall inside the
        // filled rectangle.
        graphics.horizontalLine(panelLeft, panelLeft + panelWidth - 1, panelTop, BORDER_LIGHT);
        graphics.verticalLine(panelLeft, panelTop, panelTop + panelHeight - 1, BORDER_LIGHT);
        graphics.horizontalLine(panelLeft, panelLeft + panelWidth - 1, panelTop + panelHeight - 1, BORDER_DARK);
        graphics.verticalLine(panelLeft + panelWidth - 1, panelTop, panelTop + panelHeight - 1, BORDER_DARK);
        graphics.horizontalLine(panelLeft + 1, panelLeft + panelWidth - 2, panelTop + 1, BORDER_INNER);
        graphics.verticalLine(panelLeft + 1, panelTop + 1, panelTop + panelHeight - 2, BORDER_INNER);

        Minecraft mc = Minecraft.getInstance();
        int centerX = width / 2;
        int y = panelTop + PANEL_PADDING;

        // Header: feature name
        Component header = Component.literal(featureLabel)
            .withStyle(s -> s.withBold(true));
        graphics.centeredText(mc.font, header, centerX, y, TITLE_COLOR);
        // Text rows measured from panelTop: header at +20, reason at +48, supporter line at +76
        // and call to action at +88. All of them sit above the first button at +112.
        y += SECTION_SPACING * 2 - 4;

        // Why it's paid
        graphics.centeredText(mc.font, Component.literal(reason), centerX, y, TEXT_COLOR);
        y += SECTION_SPACING * 2 - 4;

        // Paid tag
        graphics.centeredText(mc.font, Component.literal("This is a supporter feature.")
            .withStyle(s -> s.withColor(HIGHLIGHT_COLOR)), centerX, y, HIGHLIGHT_COLOR);
        y += LINE_HEIGHT;
        graphics.centeredText(mc.font, Component.literal("Subscribe or activate a code to unlock it."), centerX, y, CTA_COLOR);
    }

    @Override
    public boolean isPauseScreen() {
        // Returns false so a single-player world keeps running while the prompt is open.
        return false;
    }
}
