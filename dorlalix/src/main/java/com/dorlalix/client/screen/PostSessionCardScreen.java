/*
 * Shows a centred card after a session ends, giving how long it lasted and offering to open the
 * support screen or go back. init sizes and centres the panel from the current screen size and
 * lays the two buttons along its bottom edge. extractBackground then draws the panel, its border
 * and the wrapped text into that same rectangle, so init must run before the first draw. Closing
 * and both buttons lead back to the stored parent, the support path by way of a new SupportScreen
 * that receives it.
 */
package com.dorlalix.client.screen;

import net.minecraft.client.gui.GuiGraphicsExtractor;
import net.minecraft.client.gui.components.Button;
import net.minecraft.client.gui.screens.Screen;
import net.minecraft.network.chat.Component;

public class PostSessionCardScreen extends DorlaLixScreen {

    /**
     * Inset of the text and of the first button from the panel's left and top edges.
     */
    private static final int PANEL_PADDING   = 16;
    /**
     * Vertical step between wrapped body lines.
     */
    private static final int LINE_HEIGHT     = 12;
    /**
     * Title and text colours have no alpha byte; they are passed as the colour argument with full
     * alpha added and set as the component style.
     */
    private static final int TITLE_COLOR     = 0xFFD700;
    private static final int TEXT_COLOR      = 0xFFFFFF;
    /**
     * The gradient colours are partly transparent, so whatever is drawn behind the panel shows
     * through.
     */
    private static final int GRADIENT_TOP    = 0xD0080808;
    private static final int GRADIENT_BOTTOM = 0xC0181818;
    private static final int BORDER_LIGHT    = 0xFF606060;
    private static final int BORDER_DARK     = 0xFF202020;
    private static final int BORDER_INNER    = 0xFF505050;

    private final Screen parent;
    private final long sessionDurationMs;

    /**
     * Panel rectangle, computed in init and read by extractBackground on every frame.
     */
    private int panelLeft, panelTop, panelWidth, panelHeight;

    public PostSessionCardScreen(Screen parent, long sessionDurationMs) {
        super(Component.translatable("dorlalix.support.title"));
        this.parent = parent;
        this.sessionDurationMs = sessionDurationMs;
    }

    @Override
    protected void init() {
        // Keeps a 20 pixel margin on each side in small windows. A width of 300 gives panelWidth
        // 260 and panelLeft 20, while a width of 800 gives 380 and 210.
        panelWidth  = Math.min(380, width - 40);
        panelHeight = Math.min(150, height - 40);
        panelLeft   = (width - panelWidth) / 2;
        panelTop    = (height - panelHeight) / 2;

        // The button row sits 28 pixels above the panel's bottom edge, leaving 8 pixels below the
        // 20 pixel tall buttons.
        int buttonRowY = panelTop + panelHeight - 28;
        int spacing    = 6;

        var supportLabel = Component.translatable("dorlalix.support.postsession.support")
                .withStyle(style -> style.withBold(true));
        var laterLabel   = Component.translatable("dorlalix.support.postsession.later");

        // Each button is its label width plus 18 pixels, so translated labels of any length fit.
        // The buttons run left to right with a 6 pixel gap.
        int supportW = font.width(supportLabel) + 18;
        int laterW   = font.width(laterLabel)   + 18;

        int x = panelLeft + PANEL_PADDING;

        addRenderableWidget(Button.builder(supportLabel, btn ->
                minecraft.gui.setScreen(new SupportScreen(parent))
        ).bounds(x, buttonRowY, supportW, 20).build());

        x += supportW + spacing;

        addRenderableWidget(Button.builder(laterLabel, btn ->
                minecraft.gui.setScreen(parent)
        ).bounds(x, buttonRowY, laterW, 20).build());
    }

    @Override
    public void extractBackground(GuiGraphicsExtractor graphics, int mouseX,
                                  int mouseY, float partialTick) {
        super.extractBackground(graphics, mouseX, mouseY, partialTick);

        // Panel background
        graphics.fillGradient(panelLeft, panelTop,
                panelLeft + panelWidth, panelTop + panelHeight,
                GRADIENT_TOP, GRADIENT_BOTTOM);

        // Border
        graphics.horizontalLine(panelLeft, panelLeft + panelWidth - 1, panelTop, BORDER_LIGHT);
        graphics.verticalLine(panelLeft, panelTop, panelTop + panelHeight - 1, BORDER_LIGHT);
        // The outer top and left edges are light and these bottom and right edges are dark. An
        // inner line one pixel in on the top and left completes the raised look.
        graphics.horizontalLine(panelLeft, panelLeft + panelWidth - 1,
                panelTop + panelHeight - 1, BORDER_DARK);
        graphics.verticalLine(panelLeft + panelWidth - 1, panelTop,
                panelTop + panelHeight - 1, BORDER_DARK);
        graphics.horizontalLine(panelLeft + 1, panelLeft + panelWidth - 2,
                panelTop + 1, BORDER_INNER);
        graphics.verticalLine(panelLeft + 1, panelTop + 1,
                panelTop + panelHeight - 2, BORDER_INNER);

        // Text
        int textX  = panelLeft + PANEL_PADDING;
        // Body text wraps to the panel width minus the padding on both sides.
        int maxTW  = panelWidth - PANEL_PADDING * 2;
        int y      = panelTop + PANEL_PADDING;

        var title = Component.translatable("dorlalix.support.postsession.title",
                formatDuration(sessionDurationMs))
                .withStyle(s -> s.withColor(TITLE_COLOR).withBold(true));
        graphics.text(font, title, textX, y, 0xFF000000 | TITLE_COLOR, false);
        // The title is followed by an extra 8 pixel gap before the body begins.
        y += LINE_HEIGHT + 8;

        var bodyText = Component.translatable("dorlalix.support.postsession.body")
                .withStyle(s -> s.withColor(TEXT_COLOR));
        // font.split breaks the body into lines no wider than maxTW, and each line is drawn 12
        // pixels below the one before.
        for (var line : font.split(bodyText, maxTW)) {
            graphics.text(font, line, textX, y, 0xFF000000 | TEXT_COLOR, false);
            y += LINE_HEIGHT;
        }
    }

    @Override
    public void extractRenderState(GuiGraphicsExtractor graphics, int mouseX,
                                   int mouseY, float partialTick) {
        super.extractRenderState(graphics, mouseX, mouseY, partialTick);
    }

    static String formatDuration(long ms) {
        // Rounds to the nearest minute with a floor of 5, so zero or a negative duration reads as
        // 5 minutes. For example, 150,000 ms is 2.5 minutes, which rounds to 3 and becomes "5
        // minutes". 5,400,000 ms gives 90, shown as "1 hour and 30 minutes", and 7,200,000 ms
        // gives "2 hours".
        long totalMinutes = Math.max(5, Math.round(ms / 60000.0));
        if (totalMinutes < 60) return totalMinutes + " minutes";
        long hours = totalMinutes / 60;
        long mins  = totalMinutes % 60;
        String h = hours == 1 ? "1 hour" : hours + " hours";
        if (mins == 0) return h;
        return h + " and " + mins + " minutes";
    }

    @Override
    public void onClose() {
        // Escape and other closes skip the support offer and go straight back to the parent.
        minecraft.gui.setScreen(parent);
    }
}
