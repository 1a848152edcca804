/*
 * Shows a scrollable, bordered panel in two stages: a consent gate with an age-band choice and an
 * agreement checkbox, and an information page with link buttons. The constructor picks the stage
 * from whether an acceptance callback is given. init lays out the panel and builds that stage's
 * widgets, and rebuildWidgets runs it again when Accept moves the screen from the gate to the info
 * page. Each background pass draws the panel, renders the stage's text clipped to the content
 * area, and stores the measured height that scrolling, scrollbar dragging and the next init clamp
 * against. Accepting records the age band and sends it to the server, then either closes with a
 * blocked notice or shows the info page, whose Continue button returns to the parent and runs the
 * callback.
 */
package com.dorlalix.client.screen;

import com.dorlalix.client.config.DorlaLixClientConfig;
import com.dorlalix.client.consent.ConsentGate;

import java.net.URI;
import java.util.List;

import net.minecraft.client.gui.GuiGraphicsExtractor;
import net.minecraft.client.gui.components.Button;
import net.minecraft.client.gui.components.Checkbox;
import net.minecraft.client.gui.components.CycleButton;
import net.minecraft.client.gui.screens.Screen;
import net.minecraft.client.input.MouseButtonEvent;
import net.minecraft.network.chat.Component;
import net.minecraft.util.FormattedCharSequence;
import net.minecraft.util.Util;

/**
 * Every way out of this screen, whether Continue, Close, Cancel, an under-13 accept or onClose,
 * goes back to the parent screen given to the constructor.
 */
public class HowItWorksScreen extends DorlaLixScreen {

    private static final String WEBSITE_URL = "https://vendor-site.example";
    private static final String ACADEMY_URL = "https://learning-site.example";
    private static final String DISCORD_URL = "https://discord.gg/EXAMPLE";
    private static final String TERMS_URL = "https://vendor-site.example/terms";
    private static final String PRIVACY_URL = "https://vendor-site.example/privacy";
    private static final String AUP_URL = "https://vendor-site.example/acceptable-use";

    /**
     * Inset in pixels of text and gate widgets from the panel edges, and also the gap between the
     * panel top and the content area.
     */
    private static final int PANEL_PADDING = 20;
    private static final int LINE_HEIGHT = 12;
    private static final int SECTION_SPACING = 14;
    /**
     * Height kept free below the scrolled content for widgets: 35 covers the info page's single
     * button row, and 100 covers the gate's link row, age selector, checkbox and Accept/Cancel
     * row.
     */
    private static final int BOTTOM_RESERVED = 35;
    private static final int GATE_BOTTOM_RESERVED = 100;

    /**
     * Colors are packed ARGB ints; the FF top byte makes text and borders opaque, while the
     * gradient colors below leave the panel partly see-through.
     */
    private static final int TITLE_COLOR = 0xFFFFD700;
    private static final int SECTION_COLOR = 0xFF55FFFF;
    private static final int TEXT_COLOR = 0xFFFFFFFF;
    private static final int BULLET_COLOR = 0xFFAAAAAA;
    private static final int MUTED_COLOR = 0xFF888888;

    private static final int GRADIENT_TOP = 0xD0080808;
    private static final int GRADIENT_BOTTOM = 0xC0181818;
    private static final int BORDER_LIGHT = 0xFF606060;
    private static final int BORDER_DARK = 0xFF202020;
    private static final int BORDER_INNER = 0xFF505050;

    /**
     * The scrollbar track sits 4 px in from the panel's right edge, so the text width shrinks by
     * SCROLLBAR_WIDTH + 4 whenever scrolling is needed.
     */
    private static final int SCROLLBAR_WIDTH = 6;
    private static final int SCROLL_SPEED = 10;
    /**
     * Pixels of content scrolled past the top of the content area, kept between 0 and
     * contentHeight minus contentAreaHeight.
     */
    private double scrollOffset = 0;
    /**
     * Height of the last rendered content, measured in extractBackground; it stays 0 until the
     * first frame, so scrolling is off until then and every check uses the previous frame's size.
     */
    private int contentHeight = 0;
    /**
     * True from a left click on the scrollbar track until the left button is released; while it is
     * set, mouse drags move the content.
     */
    private boolean isDraggingScrollbar = false;

    /**
     * Panel and content-area geometry, recomputed by each init so it follows window resizes and
     * stage changes.
     */
    private int panelLeft, panelTop, panelWidth, panelHeight;
    private int contentAreaTop, contentAreaBottom, contentAreaHeight;

    private final Screen parent;
    /**
     * Run when the player leaves the info page through Continue; null means the screen was opened
     * only to show information.
     */
    private final Runnable onAccept;

    private enum Stage { TERMS, INFO }

    /**
     * Starts as TERMS when onAccept is given, otherwise INFO; it moves from TERMS to INFO only
     * when Accept succeeds with a band other than UNDER_13.
     */
    private Stage stage;

    // Gate-stage widgets
    private CycleButton<DorlaLixClientConfig.AgeBand> ageButton;
    /**
     * Kept in fields so the Accept handler and tick can read the current band and checkbox state;
     * they are assigned only while building the gate stage.
     */
    private Checkbox agreeCheckbox;
    private Button acceptButton;

    /**
     * The screen title key is chosen once here, so after Accept switches to the info stage the
     * title stays the terms one while the drawn heading changes.
     */
    public HowItWorksScreen(Screen parent, Runnable onAccept) {
        super(Component.translatable(onAccept != null
                ? "dorlalix.terms.title" : "dorlalix.howitworks.title"));
        this.parent = parent;
        this.onAccept = onAccept;
        this.stage = (onAccept != null) ? Stage.TERMS : Stage.INFO;
    }

    @Override
    protected void init() {
        // The panel is at most 420 by 340 and keeps a 20 px margin on each side in small windows;
        // an 854 by 480 window gives a 420 by 340 panel at left 217, top 70, so the content area
        // runs from y 90 to 310 in the gate stage or to 375 in the info stage.
        this.panelWidth = Math.min(420, this.width - 40);
        this.panelHeight = Math.min(340, this.height - 40);
        this.panelLeft = (this.width - this.panelWidth) / 2;
        this.panelTop = (this.height - this.panelHeight) / 2;
        this.contentAreaTop = this.panelTop + PANEL_PADDING;
        int bottomReserved = (stage == Stage.TERMS) ? GATE_BOTTOM_RESERVED : BOTTOM_RESERVED;
        this.contentAreaBottom = this.panelTop + this.panelHeight - bottomReserved;
        this.contentAreaHeight = this.contentAreaBottom - this.contentAreaTop;

        // Pulls a kept offset back into the new range after a resize or stage switch;
        // contentHeight is still the last frame's value, so on a first init it is 0 and the offset
        // becomes 0.
        scrollOffset = Math.max(0, Math.min(scrollOffset, Math.max(0, contentHeight - contentAreaHeight)));

        // The bottom button row sits 28 px above the panel bottom, at y 382 in the example above.
        int buttonRowY = this.panelTop + this.panelHeight - 28;
        int buttonSpacing = 4;

        if (stage == Stage.TERMS) {
            initTermsControls(buttonRowY, buttonSpacing);
        } else if (onAccept != null) {
            int continueW = 120;
            int x = (this.width - continueW) / 2;
            addRenderableWidget(Button.builder(
                    Component.translatable("dorlalix.howitworks.continue"),
                    btn -> {
                        // The parent screen is restored before the callback runs, so the callback
                        // runs with the parent already shown.
                        minecraft.gui.setScreen(parent);
                        onAccept.run();
                    }).bounds(x, buttonRowY, continueW, 20).build());
        } else {
            // Info-only mode: there is no callback, so the link buttons and Close are shown.
            initInfoLinks(buttonRowY, buttonSpacing);
        }
    }

    /**
     * Stacks the gate widgets upward from the button row in 22 px steps, with links at -66, the
     * age selector at -44 and the checkbox at -22; with a 420 px panel the inner width is 380 and
     * each link button is (380 - 8) / 3 = 124 px wide.
     */
    private void initTermsControls(int buttonRowY, int buttonSpacing) {
        int innerWidth = this.panelWidth - PANEL_PADDING * 2;

        int linkW = (innerWidth - buttonSpacing * 2) / 3;
        int linkX = this.panelLeft + PANEL_PADDING;
        int linkRowY = buttonRowY - 66;
        addRenderableWidget(Button.builder(
                Component.translatable("dorlalix.consent.link.terms"),
                btn -> Util.getPlatform().openUri(URI.create(TERMS_URL)))
                .bounds(linkX, linkRowY, linkW, 20).build());
        addRenderableWidget(Button.builder(
                Component.translatable("dorlalix.consent.link.privacy"),
                btn -> Util.getPlatform().openUri(URI.create(PRIVACY_URL)))
                .bounds(linkX + linkW + buttonSpacing, linkRowY, linkW, 20).build());
        addRenderableWidget(Button.builder(
                Component.translatable("dorlalix.consent.link.aup"),
                btn -> Util.getPlatform().openUri(URI.create(AUP_URL)))
                .bounds(linkX + (linkW + buttonSpacing) * 2, linkRowY, linkW, 20).build());

        // The selector offers every AgeBand value and starts on UNSET; cycling back to UNSET turns
        // Accept off again on the next tick.
        ageButton = CycleButton.builder(HowItWorksScreen::ageBandLabel, DorlaLixClientConfig.AgeBand.UNSET)
                .withValues(DorlaLixClientConfig.AgeBand.values())
                .create(this.panelLeft + PANEL_PADDING, buttonRowY - 44, innerWidth, 20,
                        Component.translatable("dorlalix.consent.age.label"),
                        (btn, band) -> { /* value read on Accept */ });
        addRenderableWidget(ageButton);

        agreeCheckbox = Checkbox.builder(
                Component.translatable("dorlalix.consent.agree_short"), this.font)
                .pos(this.panelLeft + PANEL_PADDING, buttonRowY - 22)
                .build();
        addRenderableWidget(agreeCheckbox);

        // Accept and Cancel are centred on the screen width as one group, 4 px apart: 90 + 70 + 4
        // = 164 px in total.
        int acceptW = 90;
        int cancelW = 70;
        int totalW = acceptW + cancelW + buttonSpacing;
        int startX = (this.width - totalW) / 2;

        acceptButton = Button.builder(
                Component.translatable("dorlalix.consent.accept"),
                btn -> {
                    DorlaLixClientConfig.AgeBand band = ageButton.getValue();
                    // Checked again even though tick manages the button state, because that state
                    // is refreshed only once per tick and a click can land before the next
                    // refresh.
                    if (band == DorlaLixClientConfig.AgeBand.UNSET || !agreeCheckbox.selected()) {
                        return;
                    }
                    // Acceptance is recorded and sent to the server for every valid band,
                    // including UNDER_13, before the band decides where the screen goes.
                    DorlaLixClientConfig.recordTermsAcceptance(band);
                    ConsentGate.sendAcceptanceToServer();
                    if (band == DorlaLixClientConfig.AgeBand.UNDER_13) {
                        // Close the gate and report the blocked age band.
                        minecraft.gui.setScreen(parent);
                        // The acceptance callback is not run on this path; only the blocked notice
                        // follows.
                        ConsentGate.notifyBlocked();
                    } else {
                        // Switch to the INFO stage so the player can read the
                        // HowItWorks content.
                        stage = Stage.INFO;
                        scrollOffset = 0;
                        // Clears and rebuilds all widgets through init, which now lays out the
                        // info-stage button and the taller info content area.
                        rebuildWidgets();
                    }
                })
                .bounds(startX, buttonRowY, acceptW, 20)
                .build();
        // Starts disabled; tick turns it on once the checkbox is ticked and a band other than
        // UNSET is chosen.
        acceptButton.active = false;
        addRenderableWidget(acceptButton);

        // Cancel leaves without recording anything and without running the callback.
        addRenderableWidget(Button.builder(
                Component.translatable("dorlalix.privacy.cancel"),
                btn -> minecraft.gui.setScreen(parent))
                .bounds(startX + acceptW + buttonSpacing, buttonRowY, cancelW, 20)
                .build());
    }

    /**
     * Four buttons are centred as one row: 75 + 70 + 75 + 60 plus three 4 px gaps is 292 px, so on
     * an 854 px window the row starts at x 281; startX then advances by each width plus the gap.
     */
    private void initInfoLinks(int buttonRowY, int buttonSpacing) {
        int websiteW = 75;
        int discordW = 70;
        int academyW = 75;
        int closeW = 60;
        int totalW = websiteW + discordW + academyW + closeW + buttonSpacing * 3;
        int startX = (this.width - totalW) / 2;

        addRenderableWidget(Button.builder(
                Component.translatable("dorlalix.howitworks.link.website"),
                btn -> Util.getPlatform().openUri(URI.create(WEBSITE_URL)))
                .bounds(startX, buttonRowY, websiteW, 20)
                .build());

        startX += websiteW + buttonSpacing;
        addRenderableWidget(Button.builder(
                Component.translatable("dorlalix.howitworks.link.discord"),
                btn -> Util.getPlatform().openUri(URI.create(DISCORD_URL)))
                .bounds(startX, buttonRowY, discordW, 20)
                .build());

        startX += discordW + buttonSpacing;
        addRenderableWidget(Button.builder(
                Component.translatable("dorlalix.howitworks.link.academy"),
                btn -> Util.getPlatform().openUri(URI.create(ACADEMY_URL)))
                .bounds(startX, buttonRowY, academyW, 20)
                .build());

        startX += academyW + buttonSpacing;
        addRenderableWidget(Button.builder(
                Component.translatable("dorlalix.howitworks.close"),
                btn -> minecraft.gui.setScreen(parent))
                .bounds(startX, buttonRowY, closeW, 20)
                .build());
    }

    /**
     * A switch expression with no default, so a new AgeBand constant needs a case here before this
     * compiles.
     */
    private static Component ageBandLabel(DorlaLixClientConfig.AgeBand band) {
        return switch (band) {
            case UNSET -> Component.translatable("dorlalix.consent.age.unset");
            case AGE_16_PLUS -> Component.translatable("dorlalix.consent.age.16plus");
            case AGE_13_15_PARENTAL -> Component.translatable("dorlalix.consent.age.13to15");
            case UNDER_13 -> Component.translatable("dorlalix.consent.age.under13");
        };
    }

    @Override
    public void tick() {
        super.tick();
        // The null check matters because these fields are set only when the gate is built; in
        // info-only mode they stay null.
        if (acceptButton != null && ageButton != null && agreeCheckbox != null) {
            acceptButton.active = agreeCheckbox.selected()
                    && ageButton.getValue() != DorlaLixClientConfig.AgeBand.UNSET;
        }
    }

    @Override
    public void extractBackground(GuiGraphicsExtractor graphics, int mouseX, int mouseY, float partialTick) {
        super.extractBackground(graphics, mouseX, mouseY, partialTick);

        // The gradient is drawn before the border so that the border lines sit on top of it.
        graphics.fillGradient(
                this.panelLeft, this.panelTop,
                this.panelLeft + this.panelWidth, this.panelTop + this.panelHeight,
                GRADIENT_TOP, GRADIENT_BOTTOM);

        // Light top and left edges, dark bottom and right edges, and an inner line one pixel in on
        // the top and left give the panel a raised look.
        graphics.horizontalLine(panelLeft, panelLeft + panelWidth - 1, panelTop, BORDER_LIGHT);
        graphics.verticalLine(panelLeft, panelTop, panelTop + panelHeight - 1, BORDER_LIGHT);
        graphics.horizontalLine(panelLeft, panelLeft + panelWidth - 1, panelTop + panelHeight - 1, BORDER_DARK);
        graphics.verticalLine(panelLeft + panelWidth - 1, panelTop, panelTop + panelHeight - 1, BORDER_DARK);
        graphics.horizontalLine(panelLeft + 1, panelLeft + panelWidth - 2, panelTop + 1, BORDER_INNER);
        graphics.verticalLine(panelLeft + 1, panelTop + 1, panelTop + panelHeight - 2, BORDER_INNER);

        // Text is clipped to the content area and one pixel inside the side borders, so scrolled
        // lines vanish above contentAreaTop and below the widget area.
        graphics.enableScissor(panelLeft + 1, contentAreaTop, panelLeft + panelWidth - 1, contentAreaBottom);

        int textX = this.panelLeft + PANEL_PADDING;

        // Uses the height measured on the previous frame, so the width kept for the scrollbar
        // follows content changes one frame late.
        boolean needsScroll = contentHeight > contentAreaHeight;
        int scrollbarSpace = needsScroll ? SCROLLBAR_WIDTH + 4 : 0;
        int contentWidth = this.panelWidth - PANEL_PADDING * 2 - scrollbarSpace;

        // Shifting the start up by the offset scrolls the content; the returned end y minus this
        // start is the full content height, visible or not.
        int startY = contentAreaTop - (int) scrollOffset;
        int endY = renderContent(graphics, textX, startY, contentWidth);
        contentHeight = endY - startY;

        graphics.disableScissor();

        if (needsScroll) {
            renderScrollbar(graphics, mouseX, mouseY);
        }
    }

    @Override
    public void extractRenderState(GuiGraphicsExtractor graphics, int mouseX, int mouseY, float partialTick) {
        super.extractRenderState(graphics, mouseX, mouseY, partialTick);
    }

    /**
     * Render the active stage's content into the scissored area. The Terms
     * stage shows the consent notice; the INFO stage renders the HowItWorks copy.
     */
    private int renderContent(GuiGraphicsExtractor graphics, int textX, int y, int contentWidth) {
        // Both renderers return the y just below their last line, which extractBackground turns
        // into contentHeight.
        return (stage == Stage.TERMS)
                ? renderTermsContent(graphics, textX, y, contentWidth)
                : renderInfoContent(graphics, textX, y, contentWidth);
    }

    /** Render the consent notice with age-band variants. */
    private int renderTermsContent(GuiGraphicsExtractor graphics, int textX, int y, int contentWidth) {
        // The title is centred on the screen width, which is also the panel's centre because init
        // centres the panel.
        graphics.centeredText(this.font,
                Component.translatable("dorlalix.terms.title")
                        .withStyle(s -> s.withColor(TITLE_COLOR).withBold(true)),
                this.width / 2, y, TITLE_COLOR);
        // Each step adds to y and hands it on, so the blocks stack in call order; reordering the
        // calls reorders the page.
        y += LINE_HEIGHT + SECTION_SPACING;

        y = renderParagraph(graphics, textX, y, contentWidth, "dorlalix.terms.intro", TEXT_COLOR);
        y += SECTION_SPACING;

        y = renderBullet(graphics, textX, y, contentWidth, "dorlalix.consent.media");
        y = renderBullet(graphics, textX, y, contentWidth, "dorlalix.consent.withdraw");
        y = renderBullet(graphics, textX, y, contentWidth, "dorlalix.consent.age_note");
        y = renderBullet(graphics, textX, y, contentWidth, "dorlalix.consent.age.16plus.full");
        y = renderBullet(graphics, textX, y, contentWidth, "dorlalix.consent.age.13to15.full");
        y = renderBullet(graphics, textX, y, contentWidth, "dorlalix.consent.age.under13.full");

        y += SECTION_SPACING;
        // The closing line uses the title color so it stands out from the bullets above.
        y = renderParagraph(graphics, textX, y, contentWidth, "dorlalix.consent.agree_checkbox", TITLE_COLOR);
        return y;
    }

    /** Render the post-acceptance HowItWorks info content. */
    private int renderInfoContent(GuiGraphicsExtractor graphics, int textX, int y, int contentWidth) {
        graphics.centeredText(this.font,
                Component.translatable("dorlalix.howitworks.title")
                        .withStyle(s -> s.withColor(TITLE_COLOR).withBold(true)),
                this.width / 2, y, TITLE_COLOR);
        y += LINE_HEIGHT + SECTION_SPACING;

        graphics.text(this.font,
                Component.translatable("dorlalix.howitworks.section.features")
                        .withStyle(s -> s.withColor(SECTION_COLOR).withBold(true)),
                textX, y, SECTION_COLOR, true);
        // Section headers get 4 px of space below them instead of the full section gap.
        y += LINE_HEIGHT + 4;
        y = renderBullet(graphics, textX, y, contentWidth, "dorlalix.howitworks.bullet.webcam");
        y = renderBullet(graphics, textX, y, contentWidth, "dorlalix.howitworks.bullet.screen");
        y = renderBullet(graphics, textX, y, contentWidth, "dorlalix.howitworks.bullet.craft");
        y = renderBullet(graphics, textX, y, contentWidth, "dorlalix.howitworks.bullet.proximity");
        y = renderBullet(graphics, textX, y, contentWidth, "dorlalix.howitworks.bullet.stop");
        y += SECTION_SPACING;

        graphics.text(this.font,
                Component.translatable("dorlalix.howitworks.section.privacy")
                        .withStyle(s -> s.withColor(SECTION_COLOR).withBold(true)),
                textX, y, SECTION_COLOR, true);
        y += LINE_HEIGHT + 4;
        y = renderBullet(graphics, textX, y, contentWidth, "dorlalix.howitworks.bullet.nodata");
        y = renderBullet(graphics, textX, y, contentWidth, "dorlalix.howitworks.bullet.livekit");
        y = renderBullet(graphics, textX, y, contentWidth, "dorlalix.howitworks.bullet.norecord");
        y = renderBullet(graphics, textX, y, contentWidth, "dorlalix.howitworks.bullet.range");
        y = renderBullet(graphics, textX, y, contentWidth, "dorlalix.howitworks.bullet.lednotice");

        y += SECTION_SPACING;
        Component footer = Component.translatable("dorlalix.howitworks.footer")
                .withStyle(s -> s.withColor(MUTED_COLOR));
        // Footer lines are wrapped first and then each is centred on its own; a 100 px line on an
        // 854 px window is drawn at x 427 - 50 = 377.
        List<FormattedCharSequence> footerLines = this.font.split(footer, contentWidth);
        for (FormattedCharSequence line : footerLines) {
            int lineWidth = this.font.width(line);
            graphics.text(this.font, line, this.width / 2 - lineWidth / 2, y, MUTED_COLOR, true);
            y += LINE_HEIGHT;
        }
        y += SECTION_SPACING;

        Component invite = Component.translatable("dorlalix.howitworks.invite")
                .withStyle(s -> s.withColor(TEXT_COLOR));
        // The invite text is left-aligned at textX, unlike the centred footer.
        List<FormattedCharSequence> inviteLines = this.font.split(invite, contentWidth);
        for (FormattedCharSequence line : inviteLines) {
            graphics.text(this.font, line, textX, y, TEXT_COLOR, true);
            y += LINE_HEIGHT;
        }
        return y;
    }

    /**
     * Wraps the translated text to maxWidth and draws one line every LINE_HEIGHT px, returning the
     * y below the last line; text that wraps to three lines moves y down by 36.
     */
    private int renderParagraph(GuiGraphicsExtractor graphics, int x, int y, int maxWidth,
                                String translationKey, int color) {
        Component text = Component.translatable(translationKey).withStyle(s -> s.withColor(color));
        List<FormattedCharSequence> lines = this.font.split(text, maxWidth);
        for (FormattedCharSequence line : lines) {
            graphics.text(this.font, line, x, y, color, true);
            y += LINE_HEIGHT;
        }
        return y;
    }

    /**
     * Draws the bullet prefix once at x, then wraps the text to the width left after it and
     * indents every line by the prefix width, so wrapped lines line up under the first word rather
     * than under the bullet.
     */
    private int renderBullet(GuiGraphicsExtractor graphics, int x, int y, int maxWidth, String translationKey) {
        String bullet = "  \u2022 ";
        int bulletWidth = this.font.width(bullet);
        int availableWidth = maxWidth - bulletWidth;

        graphics.text(this.font, Component.literal(bullet).withStyle(s -> s.withColor(BULLET_COLOR)),
                x, y, BULLET_COLOR, true);
        Component text = Component.translatable(translationKey).withStyle(s -> s.withColor(TEXT_COLOR));
        List<FormattedCharSequence> lines = this.font.split(text, availableWidth);

        for (FormattedCharSequence line : lines) {
            graphics.text(this.font, line, x + bulletWidth, y, TEXT_COLOR, true);
            y += LINE_HEIGHT;
        }
        return y;
    }

    /**
     * Called only when the content is taller than the area, so contentHeight is above zero and
     * maxScroll is positive. The thumb is the visible share of the track and at least 20 px; a 220
     * px area over 440 px of content gives a 110 px thumb, and an offset of 110 out of 220 puts
     * its top at 90 + 110 * 0.5 = 145.
     */
    private void renderScrollbar(GuiGraphicsExtractor graphics, int mouseX, int mouseY) {
        int scrollbarX = this.panelLeft + this.panelWidth - SCROLLBAR_WIDTH - 4;
        graphics.fill(scrollbarX, contentAreaTop, scrollbarX + SCROLLBAR_WIDTH, contentAreaBottom, 0x80000000);

        float visibleRatio = (float) contentAreaHeight / contentHeight;
        int thumbHeight = Math.max(20, (int) (contentAreaHeight * visibleRatio));
        int maxScroll = contentHeight - contentAreaHeight;

        float scrollRatio = maxScroll > 0 ? (float) scrollOffset / maxScroll : 0;
        int thumbY = contentAreaTop + (int) ((contentAreaHeight - thumbHeight) * scrollRatio);

        // Hover counts only the thumb, not the whole track; while dragging, the thumb stays
        // highlighted even when the pointer leaves it.
        boolean hovered = mouseX >= scrollbarX && mouseX <= scrollbarX + SCROLLBAR_WIDTH &&
                mouseY >= thumbY && mouseY <= thumbY + thumbHeight;
        int thumbColor = (isDraggingScrollbar || hovered) ? 0xFFAAAAAA : 0xFF666666;
        graphics.fill(scrollbarX, thumbY, scrollbarX + SCROLLBAR_WIDTH, thumbY + thumbHeight, thumbColor);
    }

    @Override
    public boolean mouseScrolled(double mouseX, double mouseY, double horizontalAmount, double verticalAmount) {
        // When nothing overflows, the event goes to the superclass unchanged.
        if (contentHeight > contentAreaHeight) {
            // A positive vertical amount lowers the offset, moving toward the top, by 10 px per
            // unit before the result is clamped.
            scrollOffset -= verticalAmount * SCROLL_SPEED;
            int maxScroll = contentHeight - contentAreaHeight;
            scrollOffset = Math.max(0, Math.min(scrollOffset, maxScroll));
            return true;
        }
        return super.mouseScrolled(mouseX, mouseY, horizontalAmount, verticalAmount);
    }

    @Override
    public boolean mouseClicked(MouseButtonEvent event, boolean doubleClick) {
        double mouseX = event.x();
        double mouseY = event.y();
        // A left click anywhere on the track starts a drag and jumps the content there at once;
        // all other clicks, and any click while nothing overflows, go to the widgets through the
        // superclass.
        if (event.button() == 0 && contentHeight > contentAreaHeight) {
            int scrollbarX = panelLeft + panelWidth - SCROLLBAR_WIDTH - 4;
            if (mouseX >= scrollbarX && mouseX <= scrollbarX + SCROLLBAR_WIDTH &&
                    mouseY >= contentAreaTop && mouseY <= contentAreaBottom) {
                isDraggingScrollbar = true;
                updateScrollFromMouse(mouseY);
                return true;
            }
        }
        return super.mouseClicked(event, doubleClick);
    }

    @Override
    public boolean mouseReleased(MouseButtonEvent event) {
        if (event.button() == 0) {
            // Any left release ends a drag, even one that started elsewhere, and the event is
            // still passed on so widgets see it.
            isDraggingScrollbar = false;
        }
        return super.mouseReleased(event);
    }

    @Override
    public boolean mouseDragged(MouseButtonEvent event, double deltaX, double deltaY) {
        if (isDraggingScrollbar) {
            updateScrollFromMouse(event.y());
            return true;
        }
        return super.mouseDragged(event, deltaX, deltaY);
    }

    /**
     * Maps the pointer's position on the whole track straight onto the scroll range, clamped to
     * its ends; with the track starting at y 90 and 220 px tall, y 200 gives a ratio of 0.5 and,
     * for 440 px of content, an offset of 110.
     */
    private void updateScrollFromMouse(double mouseY) {
        float ratio = (float) (mouseY - contentAreaTop) / contentAreaHeight;
        ratio = Math.max(0, Math.min(1, ratio));
        int maxScroll = contentHeight - contentAreaHeight;
        scrollOffset = ratio * maxScroll;
    }

    @Override
    public void onClose() {
        // Both stages return to the parent screen.
        minecraft.gui.setScreen(parent);
    }
}
