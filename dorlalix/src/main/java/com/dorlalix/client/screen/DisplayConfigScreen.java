/*
 * Client screen for editing one display block entity: init lays out a 250-pixel column of buttons,
 * and each click or mouse-wheel step writes straight into the entity and refreshes that button's
 * label. The stream source and appearance selectors send their payloads to the server as soon as
 * they change. Everything else reaches the server only in onClose, which sends four payloads and
 * stores part of the state as client defaults. Bezel, glow and audio values live in screen fields
 * that mirror the entity. extractRenderState swaps three labels for a Shift hint each frame, and
 * tick rebuilds the widgets whenever the list of nearby streams changes.
 */
package com.dorlalix.client.screen;

import com.dorlalix.block.DisplayAppearance;
import com.dorlalix.block.DisplayBlock;
import com.dorlalix.block.DisplayBlockEntity;
import com.dorlalix.client.DisplayBlockStreamingSync;
import com.dorlalix.client.DorlaLixClientState;
import com.dorlalix.client.config.DorlaLixClientConfig;
import com.dorlalix.client.livekit.StreamAudioSpatializer;
import com.dorlalix.client.render.BlockGlow;
import com.dorlalix.loader.DorlaLixClientLoaderAdapter;
import com.dorlalix.network.payloads.DisplayAppearanceC2S;
import com.dorlalix.network.payloads.DisplayAudioC2S;
import com.dorlalix.network.payloads.DisplayBezelC2S;
import com.dorlalix.network.payloads.DisplayGlowC2S;
import com.dorlalix.network.payloads.DisplaySettingsC2S;
import com.dorlalix.network.payloads.DisplayStreamingC2S;

import java.util.List;

import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.GuiGraphicsExtractor;
import net.minecraft.client.gui.components.Button;
import net.minecraft.client.gui.components.CycleButton;
import net.minecraft.network.chat.Component;
import net.minecraft.util.Mth;

import org.lwjgl.glfw.GLFW;

/**
 * Edits the given block entity in place on the client; size, pose, offset and audio changes are
 * not sent anywhere until onClose.
 */
public class DisplayConfigScreen extends DorlaLixScreen {

    /**
     * Briefly replaces the distance/horizontal/vertical labels while the
     * cursor hovers them and Shift isn't held.
     */
    private static final Component NUDGE_HINT =
            Component.literal("Hold Shift to nudge by 1px");
    /** How long the hint stays up after hovering starts before the button
     * reverts to its readout. */
    private static final long NUDGE_HINT_MS = 3500;
    /** Hover start time of each nudge button; 0 while not hovered. */
    private long distanceHoverStart;
    private long horizontalHoverStart;
    private long verticalHoverStart;

    /**
     * Source of every label, and the object most button handlers write into; onClose reads it back
     * to build the outgoing payloads.
     */
    private final DisplayBlockEntity blockEntity;
    /**
     * Bezel and glow copies seeded by the constructor; onClose sends these fields, not the
     * entity's getters.
     */
    private boolean bezelValue;
    private boolean glowEnabledValue;
    private int glowIntensityValue;
    // Per-display audio settings, sent to the server on close together
    // with the rest of the screen's state.
    private DisplayBlockEntity.AudioMode audioModeValue;
    /**
     * Volume in percent; applyVolume keeps it equal to the value stored on the entity.
     */
    private int audioVolumeValue;
    /**
     * A range of 0 means Auto, where the real range is computed from the display size (see
     * rangeLabel).
     */
    private int audioRangeValue;
    private Button volumeButton;
    private Button rangeButton;

    // Buttons to update on scroll
    private Button widthButton;
    private Button heightButton;
    private Button brightnessButton;
    private Button opacityButton;
    private Button tiltButton;
    /**
     * Besides scroll updates, these three are relabeled every frame by extractRenderState for the
     * Shift hint.
     */
    private Button distanceButton;
    private Button horizontalButton;
    private Button verticalButton;

    /**
     * Snapshot of the stream list taken in init; tick compares each fresh list against it to
     * decide whether to rebuild.
     */
    private List<DorlaLixClientState.StreamEntry> lastNearbyStreams = List.of();

    // Positions on the combined range scale (see rangePos()).
    private static final int RANGE_POS_MUTED = 0;
    private static final int RANGE_POS_AUTO = 1;
    private static final int RANGE_POS_FIRST_BLOCKS = 2;
    /**
     * applyRangePos treats any position at or above this as Global, and wrapRangePos sends
     * anything past it back to Muted.
     */
    private static final int RANGE_POS_GLOBAL = 79;

    /**
     * Copies the entity's current bezel, glow and audio values so onClose has values to send even
     * if those buttons are never pressed.
     */
    public DisplayConfigScreen(DisplayBlockEntity blockEntity) {
        super(Component.translatable("dorlalix.display.source"));
        this.blockEntity = blockEntity;
        this.bezelValue = blockEntity.isShowBezel();
        this.glowEnabledValue = blockEntity.isGlowEnabled();
        this.glowIntensityValue = blockEntity.getGlowIntensity();
        this.audioModeValue = blockEntity.getAudioMode();
        this.audioVolumeValue = blockEntity.getAudioVolume();
        this.audioRangeValue = blockEntity.getAudioRange();
    }

    @Override
    protected void init() {
        // The layout is a column 250 wide, centred horizontally, with rows every 22 pixels (20
        // high plus a 2-pixel gap). It starts 109 above centre, so on a 240-high screen y = 11 and
        // the last row sits at y + 198 = 209.
        int bw = 250;
        int cx = width / 2 - bw / 2;
        int y = (height / 2) - 109;

        // ── Source selector ──────────────────────────────────────────────────
        List<DorlaLixClientState.StreamEntry> nearby =
                DorlaLixClientState.getNearbyVideoSources();
        // Recorded here because rebuildWidgets reruns init; after a rebuild the snapshot matches
        // the list that was actually drawn.
        lastNearbyStreams = nearby;
        if (!nearby.isEmpty()) {
            String currentBound = blockEntity.getBoundTrackId();
            // The selector starts on the stream whose "screen-<uuid>" id matches the bound track,
            // or otherwise on the first entry. CycleButton only calls back when the value changes,
            // so that fallback entry is not bound until the user cycles.
            DorlaLixClientState.StreamEntry initial = nearby.stream()
                    .filter(s -> ("screen-" + s.streamerUuid()).equals(currentBound))
                    .findFirst()
                    .orElse(nearby.getFirst());
            addRenderableWidget(CycleButton.builder(
                            (DorlaLixClientState.StreamEntry s) ->
                                    Component.literal(s.playerName() + " — " + s.trackType()),
                            initial)
                    .withValues(nearby)
                    .create(cx, y, bw, 20,
                            Component.translatable("dorlalix.display.source"),
                            (btn, entry) -> {
                                // The same "screen-" prefix as the lookup above, so reopening the
                                // screen finds this entry again.
                                String trackId = "screen-" + entry.streamerUuid();
                                blockEntity.bindStream(trackId);
                                // The source is sent immediately, unlike most settings, and marked
                                // as streaming locally at the same time.
                                DorlaLixClientLoaderAdapter.INSTANCE.sendToServer(
                                        new DisplayStreamingC2S(blockEntity.getBlockPos(), true, trackId));
                                DisplayBlockStreamingSync
                                        .markStreaming(blockEntity.getBlockPos());
                            }));
        } else {
            Button noStreams = addRenderableWidget(
                    Button.builder(Component.literal("No streams nearby"), btn -> {})
                            .bounds(cx, y, bw, 20).build());
            // A disabled placeholder keeps the first row occupied, so the rows below stay in
            // place.
            noStreams.active = false;
        }

        // ── Appearance ───────────────────────────────────────────────────────
        DisplayAppearance currentAppearance = blockEntity.getBlockState().getValue(DisplayBlock.APPEARANCE);
        addRenderableWidget(CycleButton.builder(
                        (DisplayAppearance a) -> Component.literal(a.getDisplayName()),
                        currentAppearance)
                .withValues(DisplayAppearance.values())
                .create(cx, y + 22, bw, 20,
                        Component.translatable("dorlalix.display.appearance"),
                        (btn, a) -> DorlaLixClientLoaderAdapter.INSTANCE.sendToServer(
                                new DisplayAppearanceC2S(blockEntity.getBlockPos(), a.ordinal()))));

        // ── Size ─────────────────────────────────────────────────────────────
        int halfW = (bw - 6) / 2;

        widthButton = addRenderableWidget(Button.builder(
            widthLabel(),
            btn -> {
                // Cycles from 1 to 50: width 7 becomes 8, and width 50 becomes 50 % 50 + 1 = 1.
                int next = (blockEntity.getDisplayWidth() % 50) + 1;
                blockEntity.setDisplaySize(next, blockEntity.getDisplayHeight());
                btn.setMessage(widthLabel());
            })
            .bounds(cx, y + 44, halfW, 20)
            .build());

        heightButton = addRenderableWidget(Button.builder(
            heightLabel(),
            btn -> {
                int next = (blockEntity.getDisplayHeight() % 50) + 1;
                blockEntity.setDisplaySize(blockEntity.getDisplayWidth(), next);
                btn.setMessage(heightLabel());
            })
            .bounds(cx + halfW + 6, y + 44, halfW, 20)
            .build());

        // ── Rotation ─────────────────────────────────────────────────────────
        addRenderableWidget(CycleButton.builder(
                        (Integer deg) -> Component.literal(
                                switch (deg) {
                                    case 0   -> "North (0°)";
                                    case 90  -> "East (90°)";
                                    case 180 -> "South (180°)";
                                    case 270 -> "West (270°)";
                                    default  -> deg + "°";
                                }),
                        (Integer) blockEntity.getRotation())
                .withValues(0, 90, 180, 270)
                .create(cx + halfW + 6, y + 66, halfW, 20,
                        Component.literal("Facing"),
                        (btn, deg) -> blockEntity.setRotation(deg)));

        // ── Brightness ───────────────────────────────────────────────────────
        brightnessButton = addRenderableWidget(Button.builder(
            brightnessLabel(),
            btn -> {
                float cur = blockEntity.getBrightness();
                // The 1.05 threshold absorbs float drift. From 0.5, five steps reach about 1.0,
                // which is kept; the next step gives about 1.1, which wraps back to 0.5.
                float next = cur + 0.1f;
                if (next > 1.05f) next = 0.5f;
                blockEntity.setBrightness(next);
                btn.setMessage(brightnessLabel());
            })
            .bounds(cx, y + 88, halfW, 20)
            .build());

        // ── Opacity ──────────────────────────────────────────────────────────
        opacityButton = addRenderableWidget(Button.builder(
            opacityLabel(),
            btn -> {
                float cur = blockEntity.getOpacity();
                float next = cur + 0.1f;
                // Opacity wraps to 0.1 rather than 0, unlike brightness, which wraps to 0.5.
                if (next > 1.05f) next = 0.1f;
                blockEntity.setOpacity(next);
                btn.setMessage(opacityLabel());
            })
            .bounds(cx + halfW + 6, y + 88, halfW, 20)
            .build());

        // ── Tilt ─────────────────────────────────────────────────────────────
        tiltButton = addRenderableWidget(Button.builder(
                tiltLabel(),
                btn -> {
                    // Steps 15 degrees from -90 to 90; 90 + 15 = 105 wraps to -90 (floor). The
                    // tilt button shares the row at y + 66 with Facing, on the left.
                    int next = blockEntity.getPitch() + 15;
                    if (next > 90) next = -90;
                    blockEntity.setPitch(next);
                    btn.setMessage(tiltLabel());
                })
                .bounds(cx, y + 66, halfW, 20)
                .build());

        // ── Projection distance ───────────────────────────────────────────────
        // Normal click nudges by whole blocks; hold Shift to nudge by single
        // pixels instead.
        distanceButton = addRenderableWidget(Button.builder(
                distanceLabel(),
                btn -> {
                    // Fine pixels cycle from -15 to 15, so 15 wraps to -15. Whole-block distance
                    // cycles from -16 to 16 and skips 0: 16 wraps to -16, and -1 steps to 0, which
                    // is replaced by 1.
                    if (isShiftDown()) {
                        int cur = blockEntity.getProjectionFine();
                        blockEntity.setProjectionFine(cur >= 15 ? -15 : cur + 1);
                    } else {
                        int cur = blockEntity.getProjectionDistance();
                        int next = cur >= 16 ? -16 : cur + 1;
                        if (next == 0) next = 1; // skip zero
                        blockEntity.setProjectionDistance(next);
                    }
                    btn.setMessage(distanceLabel());
                })
                .bounds(cx, y + 110, bw, 20)
                .build());

        // ── Horizontal offset ─────────────────────────────────────────────────
        horizontalButton = addRenderableWidget(Button.builder(
                horizontalLabel(),
                btn -> {
                    if (isShiftDown()) {
                        int cur = blockEntity.getHorizontalFine();
                        blockEntity.setHorizontalFine(cur >= 15 ? -15 : cur + 1);
                    } else {
                        // Unlike distance, the horizontal and vertical offsets include 0 in their
                        // cycle.
                        int cur = blockEntity.getHorizontalOffset();
                        int next = cur >= 16 ? -16 : cur + 1;
                        blockEntity.setHorizontalOffset(next);
                    }
                    btn.setMessage(horizontalLabel());
                })
                .bounds(cx, y + 132, halfW, 20)
                .build());

        // ── Vertical offset ───────────────────────────────────────────────────
        verticalButton = addRenderableWidget(Button.builder(
                verticalLabel(),
                btn -> {
                    if (isShiftDown()) {
                        int cur = blockEntity.getVerticalFine();
                        blockEntity.setVerticalFine(cur >= 15 ? -15 : cur + 1);
                    } else {
                        int cur = blockEntity.getVerticalOffset();
                        int next = cur >= 16 ? -16 : cur + 1;
                        blockEntity.setVerticalOffset(next);
                    }
                    btn.setMessage(verticalLabel());
                })
                .bounds(cx + halfW + 6, y + 132, halfW, 20)
                .build());

        // ── Auto-crop ─────────────────────────────────────────────────────────
        addRenderableWidget(Button.builder(
                autoCropLabel(),
                btn -> {
                    blockEntity.setAutoCrop(!blockEntity.isAutoCrop());
                    btn.setMessage(autoCropLabel());
                })
                .bounds(cx, y + 154, halfW, 20)
                .build());

        // ── Bezel ────────────────────────────────────────────────────────────
        addRenderableWidget(Button.builder(
            bezelLabel(),
            btn -> {
                bezelValue = !bezelValue;
                blockEntity.setShowBezel(bezelValue);
                btn.setMessage(bezelLabel());
            })
            .bounds(cx + halfW + 6, y + 154, halfW, 20)
            .build());

        // ── Volume / range ───────────────────────────────────────────────────
        // The range button covers Muted, Auto, block distances and Global on
        // one scale (see rangePos()). Shift steps volume down instead of up.
        volumeButton = addRenderableWidget(Button.builder(
                volumeLabel(),
                btn -> {
                    // Steps of 10 that wrap: 100 + 10 becomes 0, and with Shift 0 - 10 becomes
                    // 100. Scrolling can leave 95, and a click then gives 105, which wraps to 0.
                    int next = isShiftDown() ? audioVolumeValue - 10 : audioVolumeValue + 10;
                    if (next > 100) next = 0;
                    if (next < 0) next = 100;
                    applyVolume(next);
                    btn.setMessage(volumeLabel());
                })
                .bounds(cx, y + 176, halfW, 20)
                .build());
        rangeButton = addRenderableWidget(Button.builder(
                rangeLabel(),
                btn -> {
                    // Position on the combined Muted/Auto/blocks/Global scale, worked out from the
                    // screen fields rather than from the entity.
                    int cur = rangePos();
                    // Normal click jumps to the next 8-block mark; Shift steps
                    // one position at a time.
                    applyRangePos(isShiftDown() ? wrapRangePos(cur + 1) : nextCoarseRangePos(cur));
                    btn.setMessage(rangeLabel());
                })
                .bounds(cx + halfW + 6, y + 176, halfW, 20)
                .build());

        // ── Glow (Beta) ───────────────────────────────────────────────────────
        Button glowButton = Button.builder(
            glowLabel(),
            btn -> {
                // Cycles OFF → intensity 0 → 1 → 2 → OFF. Switching off leaves the intensity at 2,
                // and it is reset to 0 the next time glow is enabled.
                if (!glowEnabledValue) {
                    glowEnabledValue = true;
                    glowIntensityValue = 0;
                } else if (glowIntensityValue < 2) {
                    glowIntensityValue++;
                } else {
                    glowEnabledValue = false;
                }
                // Both values are written every time, so the entity always matches the fields that
                // onClose sends.
                blockEntity.setGlowEnabled(glowEnabledValue);
                blockEntity.setGlowIntensity(glowIntensityValue);
                btn.setMessage(glowLabel());
            })
            .bounds(cx, y + 198, halfW, 20)
            .build();
        addRenderableWidget(glowButton);

        // Done button
        addRenderableWidget(Button.builder(
                Component.literal("Done"),
                btn -> onClose())
                .bounds(cx + halfW + 6, y + 198, halfW, 20)
                .build());
    }

    @Override
    public void extractRenderState(GuiGraphicsExtractor graphics, int mouseX, int mouseY, float partialTick) {
        // The time is read once so all three hover clocks use the same timestamp this frame.
        long now = System.currentTimeMillis();
        boolean shift = isShiftDown();
        distanceHoverStart = hoverStart(isHovering(distanceButton, mouseX, mouseY), distanceHoverStart, now);
        horizontalHoverStart = hoverStart(isHovering(horizontalButton, mouseX, mouseY), horizontalHoverStart, now);
        verticalHoverStart = hoverStart(isHovering(verticalButton, mouseX, mouseY), verticalHoverStart, now);
        // This runs every frame and overwrites whatever label a click set; when the hint is
        // inactive it rebuilds the readout from the entity, so it stays current.
        distanceButton.setMessage(hintActive(distanceHoverStart, now, shift) ? NUDGE_HINT : distanceLabel());
        horizontalButton.setMessage(hintActive(horizontalHoverStart, now, shift) ? NUDGE_HINT : horizontalLabel());
        verticalButton.setMessage(hintActive(verticalHoverStart, now, shift) ? NUDGE_HINT : verticalLabel());

        // The auto range depends on the display size, so its label is
        // refreshed every frame.
        if (audioModeValue == DisplayBlockEntity.AudioMode.POSITIONAL && audioRangeValue == 0) {
            rangeButton.setMessage(rangeLabel());
        }

        // Called last so the messages set above are the ones drawn this frame.
        super.extractRenderState(graphics, mouseX, mouseY, partialTick);
    }

    /**
     * A button's hover clock: stamped the first frame the cursor is on it,
     * reset to 0 when it leaves.
     */
    private static long hoverStart(boolean hovering, long start, long now) {
        // For example, the cursor enters at t = 1000 and the clock becomes 1000; it stays 1000 on
        // later frames while hovering and drops to 0 on the first frame off the button.
        return hovering ? (start == 0 ? now : start) : 0;
    }

    /**
     * The hint shows only while Shift isn't held, for NUDGE_HINT_MS after
     * hovering starts.
     */
    private static boolean hintActive(long start, long now, boolean shift) {
        return !shift && start != 0 && now - start < NUDGE_HINT_MS;
    }

    private Component autoCropLabel() {
        return Component.literal("Auto-crop: " + (blockEntity.isAutoCrop() ? "ON" : "OFF"));
    }

    private Component volumeLabel() {
        return Component.literal("Volume: " + audioVolumeValue + "%");
    }

    private Component rangeLabel() {
        String value = switch (audioModeValue) {
            case MUTED -> "Muted";
            case GLOBAL -> "Global";
            // A positive range is shown as-is; 0 shows Auto together with the range
            // StreamAudioSpatializer would pick for the current width and height.
            case POSITIONAL -> audioRangeValue > 0
                    ? audioRangeValue + " blocks"
                    : "Auto (" + StreamAudioSpatializer
                            .autoRange(blockEntity.getDisplayWidth(), blockEntity.getDisplayHeight()) + ")";
        };
        return Component.literal("Range: " + value);
    }

    /** Shared by the volume button and mouse-wheel scrolling
     * (mouseScrolled) so both go through the same value path. */
    private void applyVolume(int percent) {
        // The clamp is applied before both stores, so the label, the entity and the value sent on
        // close agree.
        audioVolumeValue = DisplayBlockEntity.clampAudioVolume(percent);
        blockEntity.setAudioVolume(audioVolumeValue);
    }

    /**
     * Maps the audio mode and range onto one scale: 0 = Muted, 1 = Auto,
     * 2-78 = 4-80 blocks, 79 = Global.
     */
    private int rangePos() {
        // Block ranges are offset so that AUDIO_RANGE_MIN lands on position 2; a range of
        // AUDIO_RANGE_MIN + 6 blocks maps to position 8.
        return switch (audioModeValue) {
            case MUTED -> RANGE_POS_MUTED;
            case GLOBAL -> RANGE_POS_GLOBAL;
            case POSITIONAL -> audioRangeValue > 0
                    ? RANGE_POS_FIRST_BLOCKS + (audioRangeValue - DisplayBlockEntity.AUDIO_RANGE_MIN)
                    : RANGE_POS_AUTO;
        };
    }

    /** Steps past Global wrap back to Muted. */
    private static int wrapRangePos(int pos) {
        // Values below Muted are raised to Muted; only the Shift click uses this, with cur + 1.
        return pos > RANGE_POS_GLOBAL ? RANGE_POS_MUTED : Math.max(RANGE_POS_MUTED, pos);
    }

    /**
     * Moves to the next multiple of 8 blocks. Muted goes to Auto, a step
     * past 80 blocks goes to Global, and Global goes back to Muted.
     */
    private static int nextCoarseRangePos(int pos) {
        if (pos < RANGE_POS_AUTO) return RANGE_POS_AUTO;       // Muted → Auto
        if (pos >= RANGE_POS_GLOBAL) return RANGE_POS_MUTED;   // Global → Muted
        // Auto counts as 0 blocks, so its next mark is 8. Integer division moves an exact multiple
        // a full stride: 13 blocks → 16, and 16 → 24. Once the next multiple exceeds
        // AUDIO_RANGE_MAX, the result is Global.
        int displayedBlocks = pos == RANGE_POS_AUTO ? 0
                : DisplayBlockEntity.AUDIO_RANGE_MIN + (pos - RANGE_POS_FIRST_BLOCKS);
        int stride = 8;
        int nextBlocks = ((displayedBlocks / stride) + 1) * stride;
        if (nextBlocks > DisplayBlockEntity.AUDIO_RANGE_MAX) return RANGE_POS_GLOBAL;
        return RANGE_POS_FIRST_BLOCKS + (nextBlocks - DisplayBlockEntity.AUDIO_RANGE_MIN);
    }

    private void applyRangePos(int pos) {
        // Muted and Global leave audioRangeValue untouched, so the last block range or Auto
        // survives them. Both mode and range are still written to the entity.
        if (pos <= RANGE_POS_MUTED) {
            audioModeValue = DisplayBlockEntity.AudioMode.MUTED;
        } else if (pos >= RANGE_POS_GLOBAL) {
            audioModeValue = DisplayBlockEntity.AudioMode.GLOBAL;
        } else {
            audioModeValue = DisplayBlockEntity.AudioMode.POSITIONAL;
            audioRangeValue = pos == RANGE_POS_AUTO ? 0
                    : DisplayBlockEntity.AUDIO_RANGE_MIN + (pos - RANGE_POS_FIRST_BLOCKS);
        }
        blockEntity.setAudioMode(audioModeValue);
        blockEntity.setAudioRange(audioRangeValue);
    }

    private Component bezelLabel() {
        return Component.literal("Bezel mark: " + (bezelValue ? "ON" : "OFF"));
    }

    private Component glowLabel() {
        return Component.literal("Glow (Beta): " +
                (glowEnabledValue
                        ? BlockGlow.INTENSITY_LABELS[Math.max(0, Math.min(glowIntensityValue, 2))]
                        : "OFF"));
    }

    @Override
    public boolean mouseScrolled(double mouseX, double mouseY, double horizontalAmount, double verticalAmount) {
        // Only the sign of the vertical amount is used, so a large scroll still moves one step,
        // and a zero amount counts as a step down.
        int delta = verticalAmount > 0 ? 1 : -1;

        // Scrolling clamps at the ends instead of wrapping like a click: at width 50, scrolling up
        // stays at 50.
        if (isHovering(widthButton, mouseX, mouseY)) {
            int val = Mth.clamp(blockEntity.getDisplayWidth() + delta, 1, 50);
            blockEntity.setDisplaySize(val, blockEntity.getDisplayHeight());
            widthButton.setMessage(widthLabel());
            return true;
        }

        if (isHovering(heightButton, mouseX, mouseY)) {
            int val = Mth.clamp(blockEntity.getDisplayHeight() + delta, 1, 50);
            blockEntity.setDisplaySize(blockEntity.getDisplayWidth(), val);
            heightButton.setMessage(heightLabel());
            return true;
        }

        if (isHovering(brightnessButton, mouseX, mouseY)) {
            float val = blockEntity.getBrightness() + (delta * 0.1f);
            blockEntity.setBrightness(val);
            brightnessButton.setMessage(brightnessLabel());
            return true;
        }

        if (isHovering(opacityButton, mouseX, mouseY)) {
            float val = blockEntity.getOpacity() + (delta * 0.1f);
            val = Mth.clamp(val, 0.1f, 1.0f);
            blockEntity.setOpacity(val);
            opacityButton.setMessage(opacityLabel());
            return true;
        }

        if (isHovering(tiltButton, mouseX, mouseY)) {
            // Scrolling moves 15 degrees per step, the same as a click, but stops at -90 and 90.
            int val = Mth.clamp(blockEntity.getPitch() + (delta * 15), -90, 90);
            blockEntity.setPitch(val);
            tiltButton.setMessage(tiltLabel());
            return true;
        }

        if (isHovering(distanceButton, mouseX, mouseY)) {
            if (isShiftDown()) {
                // With Shift held, the scroll changes the fine pixel offset and leaves the
                // whole-block distance alone.
                blockEntity.setProjectionFine(blockEntity.getProjectionFine() + delta);
            } else {
                int val = blockEntity.getProjectionDistance() + delta;
                // Skip zero.
                if (val == 0) val = (delta > 0) ? 1 : -1;
                val = Mth.clamp(val, -16, 16);
                blockEntity.setProjectionDistance(val);
            }
            distanceButton.setMessage(distanceLabel());
            return true;
        }

        if (isHovering(horizontalButton, mouseX, mouseY)) {
            if (isShiftDown()) {
                blockEntity.setHorizontalFine(blockEntity.getHorizontalFine() + delta);
            } else {
                int val = Mth.clamp(blockEntity.getHorizontalOffset() + delta, -16, 16);
                blockEntity.setHorizontalOffset(val);
            }
            horizontalButton.setMessage(horizontalLabel());
            return true;
        }

        if (isHovering(volumeButton, mouseX, mouseY)) {
            // The wheel moves volume in steps of 5 and stops at 0 and 100; clicks move it in steps
            // of 10 and wrap.
            applyVolume(Mth.clamp(audioVolumeValue + delta * 5, 0, 100));
            volumeButton.setMessage(volumeLabel());
            return true;
        }

        if (isHovering(rangeButton, mouseX, mouseY)) {
            // The wheel moves one position on the range scale and stops at Muted and Global, where
            // the Shift click wraps.
            applyRangePos(Mth.clamp(rangePos() + delta, RANGE_POS_MUTED, RANGE_POS_GLOBAL));
            rangeButton.setMessage(rangeLabel());
            return true;
        }

        if (isHovering(verticalButton, mouseX, mouseY)) {
            if (isShiftDown()) {
                blockEntity.setVerticalFine(blockEntity.getVerticalFine() + delta);
            } else {
                int val = Mth.clamp(blockEntity.getVerticalOffset() + delta, -16, 16);
                blockEntity.setVerticalOffset(val);
            }
            verticalButton.setMessage(verticalLabel());
            return true;
        }

        // A scroll over any other widget, or over empty space, is handled by the parent screen.
        return super.mouseScrolled(mouseX, mouseY, horizontalAmount, verticalAmount);
    }

    private static boolean isHovering(Button btn, double mouseX, double mouseY) {
        // Right and bottom edges are excluded, so a point on the shared edge of two touching
        // buttons counts for only one of them.
        return mouseX >= btn.getX() && mouseX < btn.getX() + btn.getWidth() &&
               mouseY >= btn.getY() && mouseY < btn.getY() + btn.getHeight();
    }

    private static boolean isShiftDown() {
        // Reads the live key state from the GLFW window, so it gives the state of Shift at the
        // moment of the call, whether from a click, a scroll or a frame.
        long h = Minecraft.getInstance().getWindow().handle();
        return GLFW.glfwGetKey(h, GLFW.GLFW_KEY_LEFT_SHIFT) == GLFW.GLFW_PRESS
            || GLFW.glfwGetKey(h, GLFW.GLFW_KEY_RIGHT_SHIFT) == GLFW.GLFW_PRESS;
    }

    private Component widthLabel() {
        return Component.literal("Width: " + blockEntity.getDisplayWidth());
    }

    private Component heightLabel() {
        return Component.literal("Height: " + blockEntity.getDisplayHeight());
    }

    private Component brightnessLabel() {
        return Component.literal("Brightness: " + Math.round(blockEntity.getBrightness() * 100) + "%");
    }

    private Component opacityLabel() {
        return Component.literal("Opacity: " + Math.round(blockEntity.getOpacity() * 100) + "%");
    }

    private Component tiltLabel() {
        int p = blockEntity.getPitch();
        // Only the end values get names: -90 is Floor and 90 is Ceiling.
        String suffix = p == -90 ? " (Floor)" : p == 90 ? " (Ceiling)" : "";
        return Component.literal("Tilt: " + p + "°" + suffix);
    }

    private Component distanceLabel() {
        int d = blockEntity.getProjectionDistance();
        int abs = Math.abs(d);
        // The plural uses the absolute value, so both 1 and -1 read "Block".
        return Component.literal("Distance: " + d + " Block" + (abs == 1 ? "" : "s")
                + finePx(blockEntity.getProjectionFine()));
    }

    /** The pixel offset is only shown when it's nonzero. */
    private static String finePx(int fine) {
        if (fine == 0) return "";
        // A positive offset gets an explicit plus; a negative one already carries its minus. For
        // example, 3 gives " +3px" and -2 gives " -2px".
        return fine > 0 ? " +" + fine + "px" : " " + fine + "px";
    }

    private Component horizontalLabel() {
        int o = blockEntity.getHorizontalOffset();
        String dir = o < 0 ? " (Left)" : o > 0 ? " (Right)" : "";
        return Component.literal("Horizontal: " + o + dir
                + finePx(blockEntity.getHorizontalFine()));
    }

    private Component verticalLabel() {
        int o = blockEntity.getVerticalOffset();
        String dir = o < 0 ? " (Down)" : o > 0 ? " (Up)" : "";
        return Component.literal("Vertical: " + o + dir
                + finePx(blockEntity.getVerticalFine()));
    }

    @Override
    public void onClose() {
        // Most settings go in one payload read from the entity. The audio mode is sent as its enum
        // name, while volume and range follow separately in DisplayAudioC2S.
        DorlaLixClientLoaderAdapter.INSTANCE.sendToServer(
            new DisplaySettingsC2S(blockEntity.getBlockPos(),
                blockEntity.getDisplayWidth(), blockEntity.getDisplayHeight(),
                blockEntity.getBrightness(), blockEntity.getOpacity(),
                blockEntity.getRotation(), blockEntity.getPitch(),
                blockEntity.getProjectionDistance(),
                blockEntity.getHorizontalOffset(),
                blockEntity.getVerticalOffset(),
                blockEntity.getProjectionFine(),
                blockEntity.getHorizontalFine(),
                blockEntity.getVerticalFine(),
                audioModeValue.name(),
                blockEntity.isAutoConnect(),
                blockEntity.isAutoCrop()));
        // Bezel and glow come from the screen fields, which the click handlers kept in step with
        // the entity.
        DorlaLixClientLoaderAdapter.INSTANCE.sendToServer(new DisplayBezelC2S(blockEntity.getBlockPos(), bezelValue));
        DorlaLixClientLoaderAdapter.INSTANCE.sendToServer(new DisplayGlowC2S(blockEntity.getBlockPos(), glowEnabledValue, glowIntensityValue));
        DorlaLixClientLoaderAdapter.INSTANCE.sendToServer(
            new DisplayAudioC2S(blockEntity.getBlockPos(), audioVolumeValue, audioRangeValue));
        // Persist current settings as defaults for future blocks
        DorlaLixClientConfig.saveDisplayDefaults(
            blockEntity.getDisplayWidth(), blockEntity.getDisplayHeight(),
            blockEntity.getBrightness(), blockEntity.getOpacity(),
            blockEntity.getRotation(), blockEntity.getPitch(),
            blockEntity.getProjectionDistance(), blockEntity.getHorizontalOffset(),
            audioModeValue.name(),
            blockEntity.getBlockState().getValue(DisplayBlock.APPEARANCE).ordinal(),
            blockEntity.isAutoConnect());
        // Clearing the screen is what actually closes it; the Done button reaches this same path.
        minecraft.gui.setScreen(null);
    }

    @Override
    public void tick() {
        // The stream list is polled every tick. rebuildWidgets reruns init, which recreates the
        // buttons from the entity and the screen fields, so values already edited are kept.
        super.tick();
        List<DorlaLixClientState.StreamEntry> fresh =
                DorlaLixClientState.getNearbyVideoSources();
        if (!fresh.equals(lastNearbyStreams)) {
            rebuildWidgets();
        }
    }
}
