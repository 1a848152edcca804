/*
 * Builds a two-column settings form, centered vertically, in which each control writes its change
 * straight back to the client config, or for gesture diagnostics to the gesture controller,
 * through a lambda. init lays widgets out top-down and stores the y of both section headers in
 * fields that extractRenderState later reads to draw header text, so init must run before
 * rendering. One optional row appears when the client is not a local mirror or runs on macOS. The
 * vanity button leads to an upgrade prompt or to the vanity screen, depending on entitlement at
 * click time, and both Done and closing return to the parent screen.
 */
package com.dorlalix.client.screen;

import com.dorlalix.client.DorlaLixClientState;
import com.dorlalix.client.DorlaLixEntitlementState;
import com.dorlalix.client.capture.SCScreenCapture;
import com.dorlalix.client.config.DorlaLixClientConfig;
import com.dorlalix.client.gesture.GestureController;
import com.dorlalix.license.Feature;
import com.dorlalix.loader.DorlaLixClientLoaderAdapter;
import com.dorlalix.network.payloads.VanityInterestC2S;

import java.util.Locale;
import java.util.function.DoubleConsumer;
import java.util.function.DoubleFunction;

import net.minecraft.client.gui.GuiGraphicsExtractor;
import net.minecraft.client.gui.components.AbstractSliderButton;
import net.minecraft.client.gui.components.AbstractWidget;
import net.minecraft.client.gui.components.Button;
import net.minecraft.client.gui.components.CycleButton;
import net.minecraft.client.gui.components.Tooltip;
import net.minecraft.client.gui.screens.Screen;
import net.minecraft.network.chat.Component;

/**
 * The DorlaLix settings menu.
 *
 * <p>Layout: a {@link #FORM_WIDTH}-wide form of two half-width columns, grouped
 * into sections with small headers. Controls are vanilla
 * {@link AbstractSliderButton} sliders, {@link CycleButton} toggles and cycles,
 * and buttons, each given a tooltip through {@link #tip}.
 */
public class SettingsScreen extends DorlaLixScreen {

    private static final int FORM_WIDTH = 300;
    private static final int GAP = 4;
    /**
     * (300 - 4) / 2 = 148, so two columns and the gap fill exactly 300 px: the left column starts
     * at left and the right one at left + 152.
     */
    private static final int HALF = (FORM_WIDTH - GAP) / 2;
    /**
     * A row is a 20-px control plus 4 px of spacing.
     */
    private static final int ROW = 24;
    private static final int HEADER = 12;
    private static final int HEADER_COLOR = 0xFFAAAAAA;

    private final Screen parent;
    /**
     * Written by init and read by extractRenderState; it stays 0 until init has run.
     */
    private int streamHeaderY;
    private int gestureHeaderY;

    public SettingsScreen(Screen parent) {
        super(Component.translatable("dorlalix.menu.settings"));
        this.parent = parent;
    }

    @Override
    protected void init() {
        // Centers the form; for example, a width of 400 gives left = 50 and right = 202.
        int left = this.width / 2 - FORM_WIDTH / 2;
        int right = left + HALF + GAP;
        // The vanity control is offered only when the client is not a local mirror.
        boolean vanityHere = !DorlaLixClientState.isLocalMirror();
        // The menu-bar toggle is only offered on macOS; elsewhere its row
        // drops out of the layout.
        boolean menuBarHere = System.getProperty("os.name", "")
                .toLowerCase(Locale.ROOT).contains("mac");
        // Must agree with the later branch that adds the optional row, or the centering height
        // would not match what is actually placed.
        boolean extraRow = vanityHere || menuBarHere;

        // Vertically centered block, kept below the title.
        int extraHeight = extraRow ? ROW : 0;
        // Two headers, four fixed rows (two stream, two gesture), the optional row, a 4-px gap,
        // then the 20-px Done button; with the extra row that is 24 + 96 + 24 + 4 + 20 = 168.
        int blockHeight = 2 * HEADER + ROW * 4 + extraHeight + 4 + 20;
        // On a height of 240 this gives 120 - 84 = 36; the floor of 34 keeps the block below the
        // title drawn at y = 14.
        int y = Math.max(34, this.height / 2 - blockHeight / 2);

        // Stream section.
        this.streamHeaderY = y;
        // The header text gets 12 px, and the controls start beneath it.
        y += HEADER;
        // The slider spans 0.0 to 2.0, and the label shows the value as a percentage, so 1.0 reads
        // 100 and 2.0 reads 200.
        addRenderableWidget(tip(new ValueSlider(left, y, HALF, 0.0f, 2.0f,
                        DorlaLixClientConfig.getStreamAudioVolume(),
                        v -> Component.translatable("dorlalix.settings.stream_volume", Math.round(v * 100)),
                        v -> DorlaLixClientConfig.setStreamAudioVolume((float) v)),
                "dorlalix.settings.stream_volume.tooltip"));
        // Starts on the stored value, cycles through every enum constant, and writes each new
        // choice to the config immediately.
        addRenderableWidget(tip(CycleButton.builder(SettingsScreen::enumLabel, DorlaLixClientConfig.getWebcamPosition())
                        .withValues(DorlaLixClientConfig.WebcamPosition.values())
                        .create(right, y, HALF, 20, Component.translatable("dorlalix.settings.billboard_position"),
                                (b, v) -> DorlaLixClientConfig.setWebcamPosition(v)),
                "dorlalix.settings.billboard_position.tooltip"));
        y += ROW;
        addRenderableWidget(tip(CycleButton.builder(SettingsScreen::enumLabel, DorlaLixClientConfig.getWebcamSide())
                        .withValues(DorlaLixClientConfig.WebcamSide.values())
                        .create(left, y, HALF, 20, Component.translatable("dorlalix.settings.self_view_side"),
                                (b, v) -> DorlaLixClientConfig.setWebcamSide(v)),
                "dorlalix.settings.self_view_side.tooltip"));
        addRenderableWidget(tip(CycleButton.builder(SettingsScreen::enumLabel, DorlaLixClientConfig.getSelfViewSize())
                        .withValues(DorlaLixClientConfig.SelfViewSize.values())
                        .create(right, y, HALF, 20, Component.translatable("dorlalix.settings.self_view_size"),
                                (b, v) -> DorlaLixClientConfig.setSelfViewSize(v)),
                "dorlalix.settings.self_view_size.tooltip"));
        y += ROW;

        // Optional row: vanity URL and/or the menu-bar toggle; a lone control
        // spans the full width.
        if (vanityHere || menuBarHere) {
            if (vanityHere) {
                // Read here only to choose the tooltip; onVanityClicked checks entitlement again
                // when clicked.
                boolean hasVanity = DorlaLixEntitlementState.hasEntitlement(Feature.VANITY_URL.name());
                // Spans the full width when the menu-bar toggle is absent, or half when it shares
                // the row.
                addRenderableWidget(tip(Button.builder(Component.translatable("dorlalix.settings.vanity_url"),
                                        b -> onVanityClicked())
                                .bounds(left, y, menuBarHere ? HALF : FORM_WIDTH, 20).build(),
                        hasVanity ? "dorlalix.settings.vanity_url.tooltip"
                                : "dorlalix.settings.vanity_url.tooltip.locked"));
            }
            if (menuBarHere) {
                // Changing this setting notifies the screen capture so it can
                // pick up the new value.
                addRenderableWidget(tip(CycleButton.onOffBuilder(DorlaLixClientConfig.isScreenShareMenuBar())
                                .create(vanityHere ? right : left, y, HALF, 20,
                                        Component.translatable("dorlalix.settings.menu_bar"),
                                        (b, v) -> {
                                            DorlaLixClientConfig.setScreenShareMenuBar(v);
                                            SCScreenCapture.onCaptureSettingsChanged();
                                        }),
                        "dorlalix.settings.menu_bar.tooltip"));
            }
            // Advances only when the row exists, matching extraHeight in the centering sum.
            y += ROW;
        }

        // Gestures section.
        this.gestureHeaderY = y;
        y += HEADER;
        addRenderableWidget(tip(CycleButton.onOffBuilder(DorlaLixClientConfig.isGestureCrouch())
                        .create(left, y, HALF, 20, Component.translatable("dorlalix.settings.gesture_crouch"),
                                (b, v) -> DorlaLixClientConfig.setGestureCrouch(v)),
                "dorlalix.settings.gesture_crouch.tooltip"));
        addRenderableWidget(tip(CycleButton.onOffBuilder(DorlaLixClientConfig.isGestureForward())
                        .create(right, y, HALF, 20, Component.translatable("dorlalix.settings.gesture_forward"),
                                (b, v) -> DorlaLixClientConfig.setGestureForward(v)),
                "dorlalix.settings.gesture_forward.tooltip"));
        y += ROW;
        // Diagnostics state lives in GestureController rather than in the config, and this toggle
        // fills the whole row.
        addRenderableWidget(tip(CycleButton.onOffBuilder(GestureController.isDiagnosticsEnabled())
                        .create(left, y, FORM_WIDTH, 20, Component.translatable("dorlalix.settings.gesture_diagnostics"),
                                (b, v) -> GestureController.setDiagnostics(v)),
                "dorlalix.settings.gesture_diagnostics.tooltip"));
        // The extra 4 px matches the +4 in blockHeight.
        y += ROW + 4;

        addRenderableWidget(Button.builder(Component.translatable("gui.done"), b -> minecraft.gui.setScreen(parent))
                .bounds(left, y, FORM_WIDTH, 20).build());
    }

    @Override
    public void extractRenderState(GuiGraphicsExtractor graphics, int mouseX, int mouseY, float partialTick) {
        super.extractRenderState(graphics, mouseX, mouseY, partialTick);
        // The title sits at a fixed y, independent of the centered block.
        graphics.centeredText(this.font, this.title, this.width / 2, 14, 0xFFFFFFFF);
        graphics.centeredText(this.font, Component.translatable("dorlalix.settings.section.stream"),
                this.width / 2, this.streamHeaderY, HEADER_COLOR);
        graphics.centeredText(this.font, Component.translatable("dorlalix.settings.section.gesture"),
                this.width / 2, this.gestureHeaderY, HEADER_COLOR);
    }

    /**
     * Returns the same widget so construction, tooltip and registration fit in a single
     * expression.
     */
    private static <T extends AbstractWidget> T tip(T widget, String key) {
        widget.setTooltip(Tooltip.create(Component.translatable(key)));
        return widget;
    }

    /** "PICTURE_IN_PICTURE" → "Picture_in_picture": first letter kept, the rest lower-cased. */
    private static Component enumLabel(Enum<?> value) {
        String name = value.name();
        return Component.literal(name.charAt(0) + name.substring(1).toLowerCase(Locale.ROOT));
    }

    /**
     * Without the vanity entitlement, reports interest to the server and shows
     * the upgrade prompt; with it, opens the vanity URL screen.
     */
    private void onVanityClicked() {
        // Entitlement is checked again on each click, so the decision uses the state current at
        // that moment.
        if (!DorlaLixEntitlementState.hasEntitlement(Feature.VANITY_URL.name())) {
            DorlaLixClientLoaderAdapter.INSTANCE.sendToServer(
                    new VanityInterestC2S());
            minecraft.gui.setScreen(new UpgradePromptScreen(this, "Vanity web URL",
                    "Claim dorlalix.live/<name> — a stable link to your stream."));
            return;
        }
        minecraft.gui.setScreen(new VanityUrlScreen(this));
    }

    @Override
    public void onClose() {
        // Escape therefore behaves like Done and returns to the parent, not to the game.
        minecraft.gui.setScreen(parent);
    }

    /** Vanilla slider mapping its 0..1 position onto [min, max], lambda-wired. */
    private static final class ValueSlider extends AbstractSliderButton {

        private final float min;
        private final float max;
        private final DoubleFunction<Component> label;
        private final DoubleConsumer onApply;

        ValueSlider(int x, int y, int w, float min, float max, double current,
                    DoubleFunction<Component> label, DoubleConsumer onApply) {
            // Converts the stored value to the slider's 0..1 position; for example, 1.0 in a range
            // of 0 to 2 starts at 0.5. The message is empty here and is filled by updateMessage
            // right after the fields are set.
            super(x, y, w, 20, Component.empty(), (current - min) / (max - min));
            this.min = min;
            this.max = max;
            this.label = label;
            this.onApply = onApply;
            updateMessage();
        }

        private double actual() {
            // Maps the position back onto the range; a position of 0.25 in 0 to 2 gives 0.5.
            return min + value * (max - min);
        }

        @Override
        protected void updateMessage() {
            setMessage(label.apply(actual()));
        }

        @Override
        protected void applyValue() {
            // Each time the slider moves, the mapped value is passed to the setter, so the config
            // follows the drag without any separate save step.
            onApply.accept(actual());
        }
    }
}
