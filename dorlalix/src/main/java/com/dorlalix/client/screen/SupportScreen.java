package com.dorlalix.client.screen;

import com.dorlalix.client.SupportAudio;
import com.dorlalix.loader.DorlaLixClientLoaderAdapter;
import com.dorlalix.network.payloads.SupportCloseC2S;

import java.net.URI;
import java.time.LocalDate;
import java.time.ZoneId;
import java.util.List;

import net.minecraft.client.gui.GuiGraphicsExtractor;
import net.minecraft.client.gui.components.Button;
import net.minecraft.client.gui.screens.Screen;
import net.minecraft.client.input.MouseButtonEvent;
import net.minecraft.network.chat.Component;
import net.minecraft.util.FormattedCharSequence;
import net.minecraft.util.Util;

/**
 * Centered panel with a Support tab and a Backers tab. Renders directly in
 * {@link #extractBackground}.
 *
 * <p>Audio: {@link SupportAudio} plays while this screen is open and is
 * stopped when it is removed.
 *
 * <p>Responsive layout: the panel width clamps to window width, the body
 * area scrolls vertically (mouse wheel or scrollbar drag), and the tab strip
 * + button row stay anchored so the user can always switch views.
 */
public class SupportScreen extends DorlaLixScreen {

    // Layout constants
    private static final int PANEL_PADDING = 20;
    private static final int LINE_HEIGHT = 12;
    private static final int SECTION_SPACING = 14;
    private static final int BOTTOM_RESERVED = 40;

    // Color palette - Minecraft/DorlaLix theme
    private static final int TITLE_COLOR = 0xFFFFD700;           // Gold
    private static final int SECTION_COLOR = 0xFF55FFFF;         // Aqua
    private static final int TEXT_COLOR = 0xFFFFFFFF;            // White
    private static final int BULLET_COLOR = 0xFFAAAAAA;          // Gray
    private static final int MUTED_COLOR = 0xFF888888;           // Muted gray
    private static final int MUTED_LIGHT_COLOR = 0xFFAAAAAA;     // Light muted
    private static final int EMPTY_STATE_COLOR = 0xFF555555;     // Dark gray
    private static final int CORAL_COLOR = 0xFFF09595;           // Coral/pink
    private static final int STATUS_BOX_BG = 0xFF141414;         // Dark background
    private static final int TAB_INACTIVE_COLOR = 0xFF888888;    // Gray
    private static final int DIVIDER_COLOR = 0xFF2A2A2A;         // Subtle divider
    private static final int REFRESH_STAMP_COLOR = 0xFF666666;   // Dim gray
    private static final int GRADIENT_TOP = 0xD0080808;          // Semi-transparent black
    private static final int GRADIENT_BOTTOM = 0xC0181818;       // Semi-transparent dark
    private static final int BORDER_LIGHT = 0xFF606060;          // Light border (top-left)
    private static final int BORDER_DARK = 0xFF202020;           // Dark border (bottom-right)
    private static final int BORDER_INNER = 0xFF505050;          // Inner highlight

    // Scrolling constants
    private static final int SCROLLBAR_WIDTH = 6;
    private static final int SCROLL_SPEED = 10;

    private enum Tab { SUPPORT, BACKERS }

    private final Screen parent;
    private Tab activeTab = Tab.SUPPORT;

    // Track when this screen was opened so removed() can send the
    // dwell-time packet. Captured at construction time.
    private final boolean reportView;
    private final long openMillis;

    // Scroll state
    private double scrollOffset = 0;
    private int contentHeight = 0;
    private boolean isDraggingScrollbar = false;

    // Computed layout state, recomputed in init() so it tracks resizes.
    private int panelLeft, panelTop, panelWidth, panelHeight;
    private int contentAreaTop, contentAreaBottom, contentAreaHeight;
    private int tabStripY;
    private int supportTabLeft, supportTabRight, backersTabLeft, backersTabRight;

    /**
     * Backer names displayed in the Backers tab.
     */
    private static final java.util.List<String> BACKERS = java.util.List.of(
        "Supporter(s) who remained anonymous"
    );

    public SupportScreen(Screen parent) {
        this(parent, false);
    }

    public SupportScreen(Screen parent, boolean reportView) {
        super(Component.translatable("dorlalix.support.title"));
        this.parent = parent;
        this.reportView = reportView;
        this.openMillis = System.currentTimeMillis();
    }

    @Override
    protected void init() {
        // Panel is capped at 440×380 and shrinks to fit smaller windows;
        // the body scrolls when it doesn't fit.
        panelWidth = Math.min(440, this.width - 40);
        panelHeight = Math.min(380, this.height - 40);
        panelLeft = (this.width - panelWidth) / 2;
        panelTop = (this.height - panelHeight) / 2;

        // Tab strip near the top of the panel; everything below scrolls.
        tabStripY = panelTop + PANEL_PADDING;
        // The body starts below the tab text line plus 6 px, which leaves room for the 2 px
        // underline drawn at LINE_HEIGHT + 2.
        contentAreaTop = tabStripY + LINE_HEIGHT + 6;
        contentAreaBottom = panelTop + panelHeight - BOTTOM_RESERVED;
        contentAreaHeight = contentAreaBottom - contentAreaTop;

        // Clamps a kept scroll offset into [0, contentHeight - contentAreaHeight] after a resize.
        // contentHeight is only measured during rendering, so on the first init it is 0 and the
        // offset clamps to 0.
        scrollOffset = Math.max(0, Math.min(scrollOffset, Math.max(0, contentHeight - contentAreaHeight)));

        Component supportLabel = Component.translatable("dorlalix.support.tab.support");
        Component backersLabel = Component.translatable("dorlalix.support.tab.backers");
        int supportW = this.font.width(supportLabel) + 12;
        int backersW = this.font.width(backersLabel) + 12;
        int tabGap = 18;
        int totalTabW = supportW + tabGap + backersW;
        int tabsLeft = panelLeft + (panelWidth - totalTabW) / 2;

        supportTabLeft = tabsLeft;
        supportTabRight = tabsLeft + supportW;
        backersTabLeft = supportTabRight + tabGap;
        backersTabRight = backersTabLeft + backersW;

        // Action buttons under the body. Same row regardless of tab —
        // tabs swap content, not navigation.
        int buttonY = panelTop + panelHeight - 28;
        int gap = 6;
        Component patreonLabel = Component.translatable("dorlalix.support.button.patreon")
                .withStyle(s -> s.withBold(true));
        Component discordLabel = Component.translatable("dorlalix.support.button.discord");
        Component closeLabel = Component.translatable("dorlalix.support.button.close");
        int patreonW = this.font.width(patreonLabel) + 18;
        int discordW = this.font.width(discordLabel) + 18;
        int closeW = this.font.width(closeLabel) + 18;
        int totalW = patreonW + discordW + closeW + gap * 2;
        // The button row is centered on the window, not the panel; because the panel itself is
        // centered, the two give the same result.
        int startX = (this.width - totalW) / 2;

        this.addRenderableWidget(Button.builder(patreonLabel,
                btn -> Util.getPlatform().openUri(URI.create("https://donate.example/join")))
                .bounds(startX, buttonY, patreonW, 20)
                .build());
        startX += patreonW + gap;

        this.addRenderableWidget(Button.builder(discordLabel,
                btn -> Util.getPlatform().openUri(URI.create("https://chat.example/invite")))
                .bounds(startX, buttonY, discordW, 20)
                .build());
        startX += discordW + gap;

        this.addRenderableWidget(Button.builder(closeLabel, btn -> minecraft.gui.setScreen(parent))
                .bounds(startX, buttonY, closeW, 20)
                .build());

        // Plays on every init call, which also runs on resize; removed() stops it.
        SupportAudio.play();
    }

    @Override
    public void removed() {
        SupportAudio.stop();
        if (reportView) {
            // Audio is stopped before the packet is sent, so a failure in sending cannot leave the
            // sound playing; every Throwable from the send is swallowed so closing the screen
            // always completes.
            try {
                // Whole seconds since construction, truncated toward zero; a 2.9 s visit reports
                // 2. The max(0, ...) keeps a backwards wall-clock jump from reporting a negative
                // dwell time.
                int elapsed = (int) Math.max(0, (System.currentTimeMillis() - openMillis) / 1000L);
                DorlaLixClientLoaderAdapter.INSTANCE.sendToServer(
                    new SupportCloseC2S(elapsed));
            } catch (Throwable t) {
                // Telemetry path must never break close.
            }
        }
        super.removed();
    }

    private void switchTab(Tab tab) {
        if (activeTab != tab) {
            activeTab = tab;
            // Resets the scroll only on a real change, so clicking the tab that is already active
            // keeps the current position.
            scrollOffset = 0;
        }
    }

    @Override
    public void extractBackground(GuiGraphicsExtractor graphics, int mouseX, int mouseY, float partialTick) {
        super.extractBackground(graphics, mouseX, mouseY, partialTick);

        // Render modern panel with gradient and border
        graphics.fillGradient(panelLeft, panelTop, panelLeft + panelWidth, panelTop + panelHeight,
                GRADIENT_TOP, GRADIENT_BOTTOM);
        graphics.horizontalLine(panelLeft, panelLeft + panelWidth - 1, panelTop, BORDER_LIGHT);
        graphics.verticalLine(panelLeft, panelTop, panelTop + panelHeight - 1, BORDER_LIGHT);
        graphics.horizontalLine(panelLeft, panelLeft + panelWidth - 1, panelTop + panelHeight - 1, BORDER_DARK);
        graphics.verticalLine(panelLeft + panelWidth - 1, panelTop, panelTop + panelHeight - 1, BORDER_DARK);
        // Inner highlight
        graphics.horizontalLine(panelLeft + 1, panelLeft + panelWidth - 2, panelTop + 1, BORDER_INNER);
        graphics.verticalLine(panelLeft + 1, panelTop + 1, panelTop + panelHeight - 2, BORDER_INNER);

        // Active tab is gold + underline; inactive is muted gray.
        renderTabStrip(graphics);

        // Scissor the content area so scrolled lines clip to the body box.
        graphics.enableScissor(panelLeft + 1, contentAreaTop, panelLeft + panelWidth - 1, contentAreaBottom);

        // Reserve space for scrollbar on the right
        boolean showScrollbar = contentHeight > contentAreaHeight;
        int scrollbarAreaWidth = showScrollbar ? SCROLLBAR_WIDTH + 4 : 0;

        int x = panelLeft + PANEL_PADDING;
        int contentWidth = panelWidth - PANEL_PADDING * 2 - scrollbarAreaWidth;
        // Content is drawn shifted up by the scroll offset; the scissor above clips whatever falls
        // outside the body box.
        int startY = contentAreaTop - (int) scrollOffset;
        int y = startY;

        y = switch (activeTab) {
            case SUPPORT -> renderSupportBody(graphics, x, y, contentWidth);
            case BACKERS -> renderBackersBody(graphics, x, y, contentWidth);
        };

        // contentHeight is measured here, each frame, from the body actually drawn; scrolling,
        // dragging and the scrollbar all read it, so they lag the current tab's real height by one
        // frame after a tab switch or resize.
        contentHeight = y - startY;

        // Disable scissor
        graphics.disableScissor();

        // Render scrollbar if content overflows
        if (showScrollbar) {
            renderScrollbar(graphics, mouseX, mouseY);
        }
    }
    
    @Override
    public void extractRenderState(GuiGraphicsExtractor graphics, int mouseX, int mouseY, float partialTick) {
        super.extractRenderState(graphics, mouseX, mouseY, partialTick);
    }

    private void renderTabStrip(GuiGraphicsExtractor graphics) {
        Component supportLabel = Component.translatable("dorlalix.support.tab.support");
        Component backersLabel = Component.translatable("dorlalix.support.tab.backers");

        int activeColor = 0xFFFFD700;       // Gold
        int inactiveColor = TAB_INACTIVE_COLOR;

        graphics.text(this.font, supportLabel, supportTabLeft + 6, tabStripY,
                activeTab == Tab.SUPPORT ? activeColor : inactiveColor, false);
        graphics.text(this.font, backersLabel, backersTabLeft + 6, tabStripY,
                activeTab == Tab.BACKERS ? activeColor : inactiveColor, false);

        // Underline under active tab — gold
        int underlineY = tabStripY + LINE_HEIGHT + 2;
        if (activeTab == Tab.SUPPORT) {
            graphics.fill(supportTabLeft, underlineY, supportTabRight, underlineY + 2, activeColor);
        } else {
            graphics.fill(backersTabLeft, underlineY, backersTabRight, underlineY + 2, activeColor);
        }
    }

    /** Renders the entire Support tab body and returns the new y. */
    private int renderSupportBody(GuiGraphicsExtractor graphics, int x, int y, int contentWidth) {
        y += 8; // Small gap from tab strip
        
        // Intro paragraph
        y = drawParagraph(graphics, x, y, contentWidth,
                Component.translatable("dorlalix.support.intro")
                    .withStyle(s -> s.withColor(TEXT_COLOR)),
                TEXT_COLOR);
        y += SECTION_SPACING;

        y = renderStatusBox(graphics, x, y, contentWidth);
        y += SECTION_SPACING;

        graphics.text(this.font,
            Component.translatable("dorlalix.support.section.paysfor")
                .withStyle(s -> s.withColor(SECTION_COLOR).withBold(true)),
            x, y, SECTION_COLOR, true);
        y += LINE_HEIGHT + 4;
        y = renderBullet(graphics, x, y, contentWidth, "dorlalix.support.bullet.bandwidth");
        y = renderBullet(graphics, x, y, contentWidth, "dorlalix.support.bullet.hosting");
        y = renderBullet(graphics, x, y, contentWidth, "dorlalix.support.bullet.features");
        y = renderBullet(graphics, x, y, contentWidth, "dorlalix.support.bullet.time");

        y += SECTION_SPACING;
        graphics.text(this.font,
            Component.translatable("dorlalix.support.section.founders")
                .withStyle(s -> s.withColor(SECTION_COLOR).withBold(true)),
            x, y, SECTION_COLOR, true);
        y += LINE_HEIGHT + 4;
        y = drawParagraph(graphics, x, y, contentWidth,
                Component.translatable("dorlalix.support.founders.body")
                    .withStyle(s -> s.withColor(TEXT_COLOR)),
                TEXT_COLOR);

        return y;
    }

    /**
     * Status card for the Support tab. Bordered like a card with a coral
     * accent stripe on the left edge so it reads as a callout, not body copy.
     */
    private int renderStatusBox(GuiGraphicsExtractor graphics, int x, int y, int contentWidth) {
        int boxLeft = x;
        int boxRight = x + contentWidth;
        int boxTop = y;
        int padX = 14;
        int padY = 12;

        Component eyebrow = Component.translatable("dorlalix.support.status.eyebrow");
        Component heading = Component.translatable("dorlalix.support.status.headline");
        Component body = Component.translatable("dorlalix.support.status.body");

        // Layout: eyebrow line, headline line, then the wrapped body.
        List<FormattedCharSequence> bodyLines =
            this.font.split(body, contentWidth - padX * 2 - 3);

        // The box height is computed up front from the wrapped body line count, so the fill and
        // the accent stripe cover all the text. The two lineGaps follow the eyebrow and the
        // headline.
        int totalLines = 2 + bodyLines.size(); // eyebrow, headline, body lines
        int lineGap = 4;
        int boxHeight = padY * 2 + LINE_HEIGHT * totalLines + lineGap * 2;

        // Card fill
        graphics.fill(boxLeft, boxTop, boxRight, boxTop + boxHeight, STATUS_BOX_BG);
        // Coral accent stripe on the left edge
        graphics.fill(boxLeft, boxTop, boxLeft + 3, boxTop + boxHeight, CORAL_COLOR);

        int textX = boxLeft + 3 + padX;
        int textY = boxTop + padY;

        graphics.text(this.font,
            eyebrow.copy().withStyle(s -> s.withColor(MUTED_COLOR)),
            textX, textY, MUTED_COLOR, false);
        textY += LINE_HEIGHT + lineGap;

        graphics.text(this.font,
            heading.copy().withStyle(s -> s.withColor(TEXT_COLOR).withBold(true)),
            textX, textY, TEXT_COLOR, false);

        textY += LINE_HEIGHT + lineGap;

        for (var line : bodyLines) {
            graphics.text(this.font, line, textX, textY, MUTED_LIGHT_COLOR, false);
            textY += LINE_HEIGHT;
        }

        return boxTop + boxHeight;
    }

    /** Renders the entire Backers tab body and returns the new y. */
    private int renderBackersBody(GuiGraphicsExtractor graphics, int x, int y, int contentWidth) {
        y += 8; // Small gap from tab strip
        
        // Centered intro paragraph
        List<FormattedCharSequence> introLines = this.font.split(
            Component.translatable("dorlalix.support.backers.intro")
                .withStyle(s -> s.withColor(TEXT_COLOR)),
            contentWidth);
        for (var line : introLines) {
            int lineWidth = this.font.width(line);
            graphics.text(this.font, line, this.width / 2 - lineWidth / 2, y, TEXT_COLOR, false);
            y += LINE_HEIGHT;
        }
        
        y += SECTION_SPACING;

        // Slot-style blocks: each named backer is a centered line; an
        // empty slot tile follows, up to 320 px wide and centered in the panel.
        int slotW = Math.min(320, contentWidth);
        // The slot tile is centered in the panel, while the intro and stamps are centered on the
        // window; both give the same x because the panel is centered.
        int slotX = panelLeft + (panelWidth - slotW) / 2;

        for (String backer : BACKERS) {
            int lineWidth = this.font.width(backer);
            graphics.text(this.font,
                Component.literal(backer).withStyle(s -> s.withColor(TEXT_COLOR)),
                panelLeft + (panelWidth - lineWidth) / 2, y, TEXT_COLOR, false);
            y += LINE_HEIGHT + 4;
        }
        // The 6 px gap is added only when names were drawn, so the tile sits directly under the
        // intro when there are no backers.
        if (!BACKERS.isEmpty()) {
            y += 6;
        }

        // Empty-slot tile with a CTA-styled message — give the eye a
        // visible "this is where your name goes" tile.
        int slotH = 56;
        graphics.fill(slotX, y, slotX + slotW, y + slotH, STATUS_BOX_BG);
        drawDashedRect(graphics, slotX, y, slotX + slotW, y + slotH, BORDER_LIGHT);

        Component slotLabel = Component.translatable("dorlalix.support.backers.placeholder")
            .withStyle(s -> s.withColor(TITLE_COLOR).withBold(true));
        Component slotSub = Component.translatable("dorlalix.support.backers.placeholder_sub")
            .withStyle(s -> s.withColor(MUTED_COLOR));

        int slotLabelW = this.font.width(slotLabel);
        int slotSubW = this.font.width(slotSub);
        graphics.text(this.font, slotLabel,
            slotX + (slotW - slotLabelW) / 2, y + 14, TITLE_COLOR, false);
        graphics.text(this.font, slotSub,
            slotX + (slotW - slotSubW) / 2, y + 14 + LINE_HEIGHT + 4, MUTED_COLOR, false);
        y += slotH + SECTION_SPACING;

        // When BACKERS is empty, an extra note is drawn under the tile.
        if (BACKERS.isEmpty()) {
            Component emptyNote = Component.translatable("dorlalix.support.backers.empty")
                .withStyle(s -> s.withColor(EMPTY_STATE_COLOR).withItalic(true));
            int emptyNoteW = this.font.width(emptyNote);
            graphics.text(this.font, emptyNote, this.width / 2 - emptyNoteW / 2, y, EMPTY_STATE_COLOR,
                    false);
            y += LINE_HEIGHT * 2 + 2;
        }

        // "Next refresh" stamp at the bottom — quarterly cadence with
        // the calendar quarter the next refresh is expected to land in.
        Component refresh = Component.translatable("dorlalix.support.backers.next_refresh", nextRefreshLabel())
            .withStyle(s -> s.withColor(REFRESH_STAMP_COLOR));
        int refW = this.font.width(refresh);
        graphics.text(this.font, refresh, this.width / 2 - refW / 2, y, REFRESH_STAMP_COLOR, false);
        y += LINE_HEIGHT;

        return y;
    }

    /**
     * Draws a dashed rectangle border.
     */
    private void drawDashedRect(GuiGraphicsExtractor graphics, int x1, int y1, int x2, int y2, int color) {
        int dash = 4;
        int gap = 3;
        // Each dash is 4 px followed by a 3 px gap. The last dash is cut short at the edge so it
        // never draws past x2 or y2; the right and bottom edges are drawn at x2 - 1 and y2 - 1
        // because the bounds are exclusive.
        for (int x = x1; x < x2; x += dash + gap) {
            int xEnd = Math.min(x + dash, x2);
            graphics.horizontalLine(x, xEnd - 1, y1, color);
            graphics.horizontalLine(x, xEnd - 1, y2 - 1, color);
        }
        for (int y = y1; y < y2; y += dash + gap) {
            int yEnd = Math.min(y + dash, y2);
            graphics.verticalLine(x1, y, yEnd - 1, color);
            graphics.verticalLine(x2 - 1, y, yEnd - 1, color);
        }
    }

    /**
     * Returns a label for the end of the current calendar quarter,
     * in the form "end of Q&lt;quarter&gt; &lt;year&gt;".
     */
    private static String nextRefreshLabel() {
        LocalDate today = LocalDate.now(ZoneId.systemDefault());
        int month = today.getMonthValue();
        int year = today.getYear();
        // Maps month 1..12 to quarter 1..4; for example May (5) gives (5 - 1) / 3 + 1 = 2. The
        // label names the current quarter in the system default zone.
        int quarter = (month - 1) / 3 + 1;
        return "end of Q" + quarter + " " + year;
    }

    /**
     * Word-wrap a single component to fit {@code maxWidth} and draw each line.
     * Returns the new y coordinate after drawing.
     */
    private int drawParagraph(GuiGraphicsExtractor graphics, int x, int y, int maxWidth, Component text, int color) {
        for (var line : this.font.split(text, maxWidth)) {
            graphics.text(this.font, line, x, y, color, false);
            y += LINE_HEIGHT;
        }
        return y;
    }

    /**
     * Renders a single bullet point using a translation key. Same wrap
     * logic as {@link #drawParagraph} but with a leading indent.
     */
    private int renderBullet(GuiGraphicsExtractor graphics, int x, int y, int maxWidth, String translationKey) {
        String prefix = "  \u2022 ";
        int prefixWidth = this.font.width(prefix);
        // Wrapped lines are indented by the bullet prefix width, so continuation lines align with
        // the first line's text and not with the bullet.
        int wrapWidth = maxWidth - prefixWidth;
        graphics.text(this.font,
            Component.literal(prefix).withStyle(s -> s.withColor(BULLET_COLOR)),
            x, y, BULLET_COLOR, false);
        Component translated = Component.translatable(translationKey)
            .withStyle(s -> s.withColor(TEXT_COLOR));
        for (var line : this.font.split(translated, wrapWidth)) {
            graphics.text(this.font, line, x + prefixWidth, y, TEXT_COLOR, false);
            y += LINE_HEIGHT;
        }
        return y;
    }

    private void renderScrollbar(GuiGraphicsExtractor graphics, int mouseX, int mouseY) {
        int scrollbarX = panelLeft + panelWidth - SCROLLBAR_WIDTH - 4;
        int scrollbarY = contentAreaTop;
        int scrollbarHeight = contentAreaHeight;

        // Track background - darker
        graphics.fill(scrollbarX, scrollbarY, scrollbarX + SCROLLBAR_WIDTH, scrollbarY + scrollbarHeight, 0x80000000);

        // Calculate thumb size and position
        float viewportRatio = (float) contentAreaHeight / contentHeight;
        int thumbHeight = Math.max(20, (int) (scrollbarHeight * viewportRatio));
        int maxScroll = contentHeight - contentAreaHeight;
        float scrollProgress = maxScroll > 0 ? (float) scrollOffset / maxScroll : 0;
        // The thumb travels over the track length minus its own height, so at full scroll its
        // bottom meets the track bottom.
        int thumbY = scrollbarY + (int) ((scrollbarHeight - thumbHeight) * scrollProgress);

        // Check if mouse is over thumb for hover effect
        boolean isHovered = mouseX >= scrollbarX && mouseX <= scrollbarX + SCROLLBAR_WIDTH &&
                           mouseY >= thumbY && mouseY <= thumbY + thumbHeight;
        int thumbColor = isDraggingScrollbar || isHovered ? MUTED_LIGHT_COLOR : 0xFF666666;

        // Thumb
        graphics.fill(scrollbarX, thumbY, scrollbarX + SCROLLBAR_WIDTH, thumbY + thumbHeight, thumbColor);
    }

    @Override
    public boolean mouseScrolled(double mouseX, double mouseY, double scrollX, double scrollY) {
        // The wheel is consumed only when the body overflows; otherwise the event passes to the
        // parent. A positive scrollY (wheel up) decreases the offset, and the result is clamped to
        // [0, maxScroll].
        if (contentHeight > contentAreaHeight) {
            scrollOffset -= scrollY * SCROLL_SPEED;
            int maxScroll = contentHeight - contentAreaHeight;
            scrollOffset = Math.max(0, Math.min(scrollOffset, maxScroll));
            return true;
        }
        return super.mouseScrolled(mouseX, mouseY, scrollX, scrollY);
    }

    @Override
    public boolean mouseClicked(MouseButtonEvent event, boolean isDoubleClick) {
        double mouseX = event.x();
        double mouseY = event.y();

        // Tab clicks
        if (event.button() == 0) {
            // Tab clicks are checked first and cover the label line plus the 4 px gap down to the
            // underline; they take priority over any scrollbar hit.
            if (mouseY >= tabStripY && mouseY <= tabStripY + LINE_HEIGHT + 4) {
                if (mouseX >= supportTabLeft && mouseX <= supportTabRight) {
                    switchTab(Tab.SUPPORT);
                    return true;
                }
                if (mouseX >= backersTabLeft && mouseX <= backersTabRight) {
                    switchTab(Tab.BACKERS);
                    return true;
                }
            }

            // Scrollbar drag start
            if (contentHeight > contentAreaHeight) {
                // Hit-tests the whole scrollbar track, not just the thumb, so clicking anywhere in
                // the track jumps there and starts a drag. This must match the x computed in
                // renderScrollbar.
                int scrollbarX = panelLeft + panelWidth - SCROLLBAR_WIDTH - 4;
                if (mouseX >= scrollbarX && mouseX <= scrollbarX + SCROLLBAR_WIDTH &&
                    mouseY >= contentAreaTop && mouseY <= contentAreaBottom) {
                    isDraggingScrollbar = true;
                    updateScrollFromMouse(mouseY);
                    return true;
                }
            }
        }
        return super.mouseClicked(event, isDoubleClick);
    }

    @Override
    public boolean mouseReleased(MouseButtonEvent event) {
        if (event.button() == 0) {
            // Any left-button release ends a drag, even outside the track, so a drag cannot stay
            // stuck after the pointer leaves the scrollbar.
            isDraggingScrollbar = false;
        }
        return super.mouseReleased(event);
    }

    @Override
    public boolean mouseDragged(MouseButtonEvent event, double dragX, double dragY) {
        if (isDraggingScrollbar) {
            updateScrollFromMouse(event.y());
            return true;
        }
        return super.mouseDragged(event, dragX, dragY);
    }

    private void updateScrollFromMouse(double mouseY) {
        // Maps the pointer position in the body box linearly to scroll progress, clamped to 0..1;
        // for example a pointer halfway down the box with 600 px of overflow gives scrollOffset
        // 300. The pointer sets the position directly instead of moving the thumb by a relative
        // amount.
        float scrollProgress = (float) (mouseY - contentAreaTop) / contentAreaHeight;
        scrollProgress = Math.max(0, Math.min(1, scrollProgress));
        int maxScroll = contentHeight - contentAreaHeight;
        scrollOffset = scrollProgress * maxScroll;
    }

    @Override
    public void onClose() {
        // Escape returns to the parent, the same as the Close button; the screen change then
        // triggers removed().
        minecraft.gui.setScreen(parent);
    }
}
