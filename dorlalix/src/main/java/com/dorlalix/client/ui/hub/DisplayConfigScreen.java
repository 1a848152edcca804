/*
 * Side-docked settings screen for one display block entity. Widgets edit the block entity directly
 * on the client, and each edit goes through edit(), which takes a fresh Draft snapshot. Every
 * tick, kitTick puts the block entity back on that snapshot if anything else changed it, and asks
 * for a relayout when the nearby stream list or the own-camera hint changes. The source binding
 * and the appearance are sent to the server at once. All other settings are reapplied from the
 * draft and sent in several payloads only when onClose runs, which also saves them as client
 * defaults.
 */
package com.dorlalix.client.ui.hub;

import com.dorlalix.block.DisplayAppearance;
import com.dorlalix.block.DisplayBlock;
import com.dorlalix.block.DisplayBlockEntity;
import com.dorlalix.client.DisplayBlockStreamingSync;
import com.dorlalix.client.DorlaLixClientState;
import com.dorlalix.client.DorlaLixClientState.StreamEntry;
import com.dorlalix.client.config.DorlaLixClientConfig;
import com.dorlalix.client.livekit.StreamAudioSpatializer;
import com.dorlalix.client.livekit.TrackIds;
import com.dorlalix.client.ui.kit.container.Column;
import com.dorlalix.client.ui.kit.container.Pane;
import com.dorlalix.client.ui.kit.core.KitScreen;
import com.dorlalix.client.ui.kit.paint.Paint;
import com.dorlalix.client.ui.kit.theme.Metrics;
import com.dorlalix.client.ui.kit.theme.Theme;
import com.dorlalix.client.ui.kit.widget.KitButton;
import com.dorlalix.client.ui.kit.widget.KitDropdown;
import com.dorlalix.client.ui.kit.widget.KitStepper;
import com.dorlalix.client.ui.kit.widget.KitToggle;
import com.dorlalix.loader.DorlaLixClientLoaderAdapter;
import com.dorlalix.network.payloads.DisplayAppearanceC2S;
import com.dorlalix.network.payloads.DisplayAudioC2S;
import com.dorlalix.network.payloads.DisplayBezelC2S;
import com.dorlalix.network.payloads.DisplayGlowC2S;
import com.dorlalix.network.payloads.DisplaySettingsC2S;
import com.dorlalix.network.payloads.DisplayStreamingC2S;

import java.util.ArrayList;
import java.util.List;
import java.util.function.Supplier;

import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.components.Tooltip;
import net.minecraft.core.BlockPos;
import net.minecraft.network.chat.Component;
import net.minecraft.util.Mth;

/**
 * The screen does not pause the game and draws no backdrop, so the display stays visible and live
 * behind the docked panel while it is tuned.
 */
public final class DisplayConfigScreen extends KitScreen {

    /**
     * Width handed to every KitStepper for its value area, so all stepper rows line up.
     */
    private static final int VALUE_W = 60;

    /**
     * The entity is mutated directly by the widgets. Its isRemoved flag closes the screen from
     * kitTick.
     */
    private final DisplayBlockEntity blockEntity;
    /**
     * Replaced after every edit made through this screen. kitTick restores it onto the block
     * entity, and onClose sends it to the server.
     */
    private Draft draft;
    /**
     * Nearby stream list captured by the last buildSource. kitTick compares it with equals and
     * asks for a relayout when it differs.
     */
    private List<StreamEntry> lastNearbyStreams = List.of();
    /**
     * Bound track id at the time the source list was built. Picking CURRENT rebinds exactly this
     * id, even if the block's binding has changed since.
     */
    private String boundWhenListed;
    /**
     * Hint state at the last build, compared each tick with ownCameraHint() so the hint text
     * appears or disappears via relayout.
     */
    private boolean lastOwnCameraHint;

    /**
     * The draft is taken here, so a tick before any edit already holds the block entity at its
     * opening values.
     */
    public DisplayConfigScreen(DisplayBlockEntity blockEntity) {
        super(Component.translatable("dorlalix.ui.display.title"), null);
        HubPrefs.apply();
        this.blockEntity = blockEntity;
        this.draft = Draft.of(blockEntity);
    }

    @Override
    public boolean isPauseScreen() {
        return false;
    }

    @Override
    protected KitScreen.Backdrop backdrop() {
        return KitScreen.Backdrop.NONE;
    }

    @Override
    protected void buildBase() {
        // The panel is capped so at least 16 px of the world stays visible on narrow windows. It
        // is anchored to the right edge.
        int pw = Math.min(Metrics.DOCKED_PANEL, width - 16);
        int px = width - pw;
        int bodyY = 22;
        // Paints the panel fill and a 1 px left border. High-contrast themes use the outline
        // colour for that border instead of the card border.
        addDeco((c, x, y, w, h, mx, my) -> {
            Theme t = Theme.current();
            c.rect(x, y, w, h, t.panel);
            c.rect(x, y, 1, h, t.highContrast ? t.outline : t.cardBorder);
        }, px, 0, pw, height);

        // Header strip: display name + DONE.
        var title = getTitle();
        addDeco((c, x, y, w, h, mx, my) ->
                Paint.label(c, title, x, y, h, Theme.current().textHi), px + 8, 0, pw - 16, 22);
        KitButton done = KitButton.primary(Component.translatable("dorlalix.ui.common.done"), this::onClose)
                .compact();
        // The button is at least 40 px wide, otherwise its label width plus 12 px of padding. It
        // is right-aligned 8 px in from the panel edge.
        int doneW = Math.max(40, Paint.font().width(done.getMessage()) + 12);
        addFree(done).setBounds(px + pw - 8 - doneW, 4, doneW, Metrics.COMPACT_BUTTON);

        // The body starts under the 22 px header and one pixel right of the panel edge, so the
        // painted left border is not covered.
        Pane body = addPane(new Pane(this, "display", px + 1, bodyY,
                pw - 1, height - bodyY)
                .padding(8, 4, 10, 6)
                .background(Theme.current().ground));
        Column col = new Column(body);
        // All rows are added before finish() is called on the column.
        build(col);
        col.finish();
    }

    private void build(Column col) {
        buildSource(col);

        col.section(Component.translatable("dorlalix.ui.display.appearance"));
        // Appearance lives in the block state rather than the block entity. The dropdown sends it
        // to the server at once, so it is not part of Draft or the close-time payloads.
        DisplayAppearance appearance = blockEntity.getBlockState().getValue(DisplayBlock.APPEARANCE);
        col.full(new KitDropdown<>(Component.translatable("dorlalix.ui.display.appearance"),
                col.width(), List.of(DisplayAppearance.values()), appearance,
                a -> Component.translatable("block.minecraft." + a.getSerializedName()),
                a -> DorlaLixClientLoaderAdapter.INSTANCE.sendToServer(
                        new DisplayAppearanceC2S(blockEntity.getBlockPos(), a.ordinal()))));

        col.section(Component.translatable("dorlalix.ui.display.size"));
        // Each dimension is clamped to 1..50 blocks, and the other dimension is passed through
        // unchanged. The fine flag is ignored.
        stepper(col, "dorlalix.ui.display.width", () -> blocks(blockEntity.getDisplayWidth()),
                (d, f) -> blockEntity.setDisplaySize(
                        Mth.clamp(blockEntity.getDisplayWidth() + d, 1, 50), blockEntity.getDisplayHeight()));
        stepper(col, "dorlalix.ui.display.height", () -> blocks(blockEntity.getDisplayHeight()),
                (d, f) -> blockEntity.setDisplaySize(blockEntity.getDisplayWidth(),
                        Mth.clamp(blockEntity.getDisplayHeight() + d, 1, 50)));

        col.section(Component.translatable("dorlalix.ui.display.position"));
        // A rotation that is not one of the four listed facings shows as 0, and nothing changes
        // until the user picks an entry.
        KitDropdown<Integer> facing = new KitDropdown<>(
                Component.translatable("dorlalix.ui.display.facing"), 90,
                List.of(0, 90, 180, 270), nearestFacing(blockEntity.getRotation()),
                DisplayConfigScreen::facingLabel, deg -> edit(() -> blockEntity.setRotation(deg)));
        col.row(Component.translatable("dorlalix.ui.display.facing"), facing);
        // Tilt moves in 15-degree steps clamped to -90..90. For example, 90 stepped up gives 105,
        // which clamps back to 90. The fine flag has no effect here.
        stepper(col, "dorlalix.ui.display.tilt", this::tiltLabel,
                (d, f) -> blockEntity.setPitch(Mth.clamp(blockEntity.getPitch() + d * 15, -90, 90)));
        // Distance shows whole blocks plus a signed fine nudge when one is set. Coarse and fine
        // parts are stored separately.
        KitStepper distance = stepper(col, "dorlalix.ui.display.distance",
                () -> withFine(blocks(blockEntity.getProjectionDistance()),
                        blockEntity.getProjectionFine()),
                (d, f) -> {
                    // Fine steps nudge the offset; coarse steps move it by whole blocks.
                    if (f) {
                        // The fine offset is not clamped here, unlike the coarse distance.
                        blockEntity.setProjectionFine(blockEntity.getProjectionFine() + d);
                    } else {
                        int next = blockEntity.getProjectionDistance() + d;
                        // Stepping onto zero skips past it to the other side.
                        if (next == 0) next = d;
                        blockEntity.setProjectionDistance(Mth.clamp(next, -16, 16));
                    }
                });
        KitStepper horizontal = stepper(col, "dorlalix.ui.display.horizontal",
                () -> withFine(offset(blockEntity.getHorizontalOffset(), "left", "right"),
                        blockEntity.getHorizontalFine()),
                (d, f) -> {
                    if (f) {
                        blockEntity.setHorizontalFine(blockEntity.getHorizontalFine() + d);
                    } else {
                        // Unlike distance, horizontal and vertical offsets may rest at zero. The
                        // coarse value is clamped to -16..16.
                        blockEntity.setHorizontalOffset(
                                Mth.clamp(blockEntity.getHorizontalOffset() + d, -16, 16));
                    }
                });
        KitStepper vertical = stepper(col, "dorlalix.ui.display.vertical",
                () -> withFine(offset(blockEntity.getVerticalOffset(), "down", "up"),
                        blockEntity.getVerticalFine()),
                (d, f) -> {
                    if (f) {
                        blockEntity.setVerticalFine(blockEntity.getVerticalFine() + d);
                    } else {
                        blockEntity.setVerticalOffset(
                                Mth.clamp(blockEntity.getVerticalOffset() + d, -16, 16));
                    }
                });
        // A single tooltip instance is shared by all three offset steppers, since each supports
        // the same fine/coarse nudging.
        var nudge = Tooltip.create(Component.translatable("dorlalix.ui.display.nudge"));
        distance.setTooltip(nudge);
        horizontal.setTooltip(nudge);
        vertical.setTooltip(nudge);

        col.section(Component.translatable("dorlalix.ui.display.picture"));
        // Brightness and opacity are stored as fractions but shown as rounded percents. Coarse
        // steps are 10 points and fine steps are 1 point, with stepPercent keeping the result
        // within 10..100 percent.
        stepper(col, "dorlalix.ui.display.brightness",
                () -> percent(Math.round(blockEntity.getBrightness() * 100f)),
                (d, f) -> blockEntity.setBrightness(
                        stepPercent(blockEntity.getBrightness(), d, f, 10)));
        stepper(col, "dorlalix.ui.display.opacity",
                () -> percent(Math.round(blockEntity.getOpacity() * 100f)),
                (d, f) -> blockEntity.setOpacity(
                        stepPercent(blockEntity.getOpacity(), d, f, 10)));

        // Toggles also go through edit() so the draft picks up the new value and the next tick
        // does not revert it.
        KitToggle autoCrop = new KitToggle(Component.translatable("dorlalix.ui.display.auto_crop"),
                blockEntity.isAutoCrop(), v -> edit(() -> blockEntity.setAutoCrop(v)));
        autoCrop.setTooltip(Tooltip.create(Component.translatable("dorlalix.ui.display.auto_crop.tooltip")));
        col.row(Component.translatable("dorlalix.ui.display.auto_crop"), autoCrop);

        KitToggle bezel = new KitToggle(Component.translatable("dorlalix.ui.display.bezel"),
                blockEntity.isShowBezel(), v -> edit(() -> blockEntity.setShowBezel(v)));
        bezel.setTooltip(Tooltip.create(Component.translatable("dorlalix.ui.display.bezel.tooltip")));
        col.row(Component.translatable("dorlalix.ui.display.bezel"), bezel);

        // -1 turns the glow off; 0..2 are the intensity levels.
        KitDropdown<Integer> glow = new KitDropdown<>(
                Component.translatable("dorlalix.ui.display.glow"), 90,
                List.of(-1, 0, 1, 2),
                blockEntity.isGlowEnabled()
                        ? Mth.clamp(blockEntity.getGlowIntensity(), 0, 2) : -1,
                DisplayConfigScreen::glowLabel,
                v -> edit(() -> {
                    // Choosing off only clears the enabled flag and leaves the previous intensity
                    // in place.
                    blockEntity.setGlowEnabled(v >= 0);
                    if (v >= 0) blockEntity.setGlowIntensity(v);
                }));
        glow.setTooltip(Tooltip.create(Component.translatable("dorlalix.ui.display.glow.tooltip")));
        col.row(Component.translatable("dorlalix.ui.display.glow"),
                Component.translatable("dorlalix.ui.tag.beta"),
                Column.TagKind.NEUTRAL, glow);

        col.section(Component.translatable("dorlalix.ui.display.sound"));
        // Volume is an integer percent, stepped by 5 or by 1 when fine. No clamp is applied in
        // this screen.
        stepper(col, "dorlalix.ui.display.volume",
                () -> percent(blockEntity.getAudioVolume()),
                (d, f) -> blockEntity.setAudioVolume(
                        blockEntity.getAudioVolume() + d * (f ? 1 : 5)));
        // Fine steps move one position along the coverage axis, clamped between muted and global.
        // Coarse steps jump via coarseRangePos to the next multiple of 8 blocks.
        KitStepper range = stepper(col, "dorlalix.ui.display.range", this::rangeLabel,
                (d, f) -> applyRangePos(f
                        ? Mth.clamp(rangePos() + d, RANGE_POS_MUTED, RANGE_POS_GLOBAL)
                        : coarseRangePos(rangePos(), d)));
        range.setTooltip(Tooltip.create(Component.translatable("dorlalix.ui.display.range.tooltip")));

        col.gap(2);
        col.text(Component.translatable("dorlalix.ui.display.hint"), Column.Tone.DIM);
    }

    private void buildSource(Column col) {
        col.section(Component.translatable("dorlalix.ui.display.source"));
        // The list is stored before any early return, so kitTick compares against the same
        // snapshot the dropdown was built from.
        List<DorlaLixClientState.StreamEntry> nearby = DorlaLixClientState.getNearbyVideoSources();
        lastNearbyStreams = nearby;

        // The bound track is listed even when it isn't among the nearby
        // streams, so the dropdown shows what the block is bound to.
        String bound = blockEntity.getBoundTrackId();
        boundWhenListed = bound;
        StreamEntry initial = NO_SOURCE;
        // If several nearby entries produce the bound id, the last one wins.
        for (StreamEntry e : nearby) {
            if (trackId(e).equals(bound)) initial = e;
        }
        // An unlisted binding is a non-null bound id with no matching nearby stream. It gets the
        // CURRENT placeholder entry.
        boolean unlisted = bound != null && initial == NO_SOURCE;

        // When there are no nearby streams and no unlisted binding, only a dimmed message is
        // shown. The method returns before the camera hint is evaluated.
        if (nearby.isEmpty() && !unlisted) {
            col.text(Component.translatable("dorlalix.ui.display.no_streams"), Column.Tone.DIM);
            return;
        }
        // Capacity covers the nearby streams plus the CURRENT and NO_SOURCE entries. CURRENT, when
        // present, is first, ahead of NO_SOURCE.
        List<StreamEntry> options = new java.util.ArrayList<>(nearby.size() + 2);
        if (unlisted) {
            options.add(CURRENT);
            initial = CURRENT;
        }
        options.add(NO_SOURCE);
        options.addAll(nearby);
        // The CURRENT entry is labelled as another player's camera when the bound id is a foreign
        // camera track, otherwise as an offline source.
        Component current = Component.translatable(isOtherPlayersCamera(bound)
                ? "dorlalix.ui.display.source_other_camera"
                : "dorlalix.ui.display.source_offline");
        Component none = Component.translatable("dorlalix.ui.display.source_none");
        // Labels pick the sentinels by reference comparison. Every real entry is shown as its
        // player name with a translated track type.
        col.full(new KitDropdown<>(Component.translatable("dorlalix.ui.display.source"),
                col.width(), options, initial,
                e -> e == CURRENT ? current
                        : e == NO_SOURCE ? none
                        : Component.translatable("dorlalix.ui.display.source_entry",
                                e.playerName(),
                                Component.translatable("dorlalix.ui.display.type." + e.trackType())),
                this::bindSource));
        // Recorded so kitTick can detect when the hint should appear or disappear.
        lastOwnCameraHint = ownCameraHint();
        if (lastOwnCameraHint) {
            col.text(Component.translatable("dorlalix.ui.display.camera_billboard_hint"),
                    Column.Tone.DIM);
        }
    }

    /**
     * True while our own camera is on in billboard mode and this display is
     * bound to it.
     */
    private boolean ownCameraHint() {
        // All four conditions must hold. A null local camera track id never matches, even if the
        // block has no binding.
        String own = DorlaLixClientState.getLocalCameraTrackId();
        return DorlaLixClientState.isCameraOn() && DorlaLixClientConfig.isCameraBillboard()
                && own != null && own.equals(blockEntity.getBoundTrackId());
    }

    /**
     * Sentinel entries recognised by identity in the dropdown and in bindSource, never by their
     * field values.
     */
    private static final StreamEntry NO_SOURCE = new StreamEntry("", "", null);
    private static final StreamEntry CURRENT = new StreamEntry("", "current", null);

    /**
     * True when {@code trackId} is a camera track that is not this client's own
     * camera (or there is no local player).
     */
    private static boolean isOtherPlayersCamera(String trackId) {
        // The id must start with "camera-". With no local player, any camera track counts as
        // another player's. Otherwise the local player's own camera id is excluded.
        return trackId != null && trackId.startsWith("camera-")
                && (Minecraft.getInstance().player == null
                        || !trackId.equals(TrackIds.of("camera",
                                Minecraft.getInstance().player.getUUID())));
    }

    /**
     * Builds the id from track type and streamer UUID with TrackIds.of, the same helper used for
     * the local camera id, so ids from both sources can be compared with equals.
     */
    private static String trackId(StreamEntry e) {
        return TrackIds.of(e.trackType(), e.streamerUuid());
    }

    /**
     * Each branch binds locally, sends DisplayStreamingC2S immediately and updates
     * DisplayBlockStreamingSync. The binding bypasses edit() and Draft.
     */
    private void bindSource(StreamEntry e) {
        BlockPos pos = blockEntity.getBlockPos();
        if (e == CURRENT) {
            // Nothing was bound when the list was built.
            if (boundWhenListed == null) return;
            // Reuses the id captured at build time, so the block returns to the binding it had
            // when the list was shown.
            blockEntity.bindStream(boundWhenListed);
            DorlaLixClientLoaderAdapter.INSTANCE.sendToServer(
                    new DisplayStreamingC2S(pos, true, boundWhenListed));
            DisplayBlockStreamingSync.markStreaming(pos);
        } else if (e == NO_SOURCE) {
            blockEntity.bindStream(null);
            DorlaLixClientLoaderAdapter.INSTANCE.sendToServer(
                    new DisplayStreamingC2S(pos, false, null));
            DisplayBlockStreamingSync.markNotStreaming(pos);
        } else {
            String trackId = trackId(e);
            blockEntity.bindStream(trackId);
            DorlaLixClientLoaderAdapter.INSTANCE.sendToServer(
                    new DisplayStreamingC2S(pos, true, trackId));
            DisplayBlockStreamingSync.markStreaming(pos);
        }
    }

    /**
     * Every step callback is wrapped in edit(), so each step refreshes the draft. Without that,
     * the next tick would undo the step.
     */
    private KitStepper stepper(Column col, String key, Supplier<Component> value,
                               KitStepper.Step step) {
        return col.row(Component.translatable(key), new KitStepper(
                Component.translatable(key), VALUE_W, value,
                (d, f) -> edit(() -> step.apply(d, f))));
    }

    /**
     * The snapshot must follow the change. Taken before it, kitTick would see a mismatch and
     * restore the old values.
     */
    private void edit(Runnable change) {
        change.run();
        draft = Draft.of(blockEntity);
    }

    /**
     * Singular key for 1 and -1, plural otherwise. For example, -1 gives "block" and 2 gives
     * "blocks".
     */
    private static Component blocks(int n) {
        return Component.translatable(Math.abs(n) == 1
                ? "dorlalix.ui.display.block" : "dorlalix.ui.display.blocks", n);
    }

    private static Component percent(int p) {
        return Component.translatable("dorlalix.ui.format.percent", p);
    }

    /**
     * The direction is chosen from the sign and the magnitude is passed to the key. For example,
     * -3 with "left"/"right" uses offset.left with 3.
     */
    private static Component offset(int n, String negative, String positive) {
        if (n == 0) return Component.translatable("dorlalix.ui.display.offset.zero");
        return Component.translatable(
                "dorlalix.ui.display.offset." + (n < 0 ? negative : positive), Math.abs(n));
    }

    /**
     * A positive fine value gets an explicit plus sign, and a negative one keeps its own minus
     * sign. For example, 2 shows as "+2" and -2 as "-2". Zero leaves the value as it is.
     */
    private static Component withFine(Component value, int fine) {
        return fine == 0 ? value : Component.translatable(
                "dorlalix.ui.display.with_fine", value, (fine > 0 ? "+" : "") + fine);
    }

    /**
     * The two extreme tilts get named labels. Every other pitch is shown in degrees.
     */
    private Component tiltLabel() {
        int p = blockEntity.getPitch();
        if (p == -90) return Component.translatable("dorlalix.ui.display.tilt.floor");
        if (p == 90) return Component.translatable("dorlalix.ui.display.tilt.ceiling");
        return Component.translatable("dorlalix.ui.display.degrees", p);
    }

    private static final int[] FACINGS = {0, 90, 180, 270};

    /** Returns the rotation if it is one of the dropdown's facings, otherwise north. */
    private static int nearestFacing(int rotation) {
        // An exact match is required, so a rotation such as 45 returns 0.
        for (int f : FACINGS) if (f == rotation) return f;
        return 0;
    }

    private static Component facingLabel(int deg) {
        return Component.translatable(switch (deg) {
            case 90 -> "dorlalix.ui.display.facing.east";
            case 180 -> "dorlalix.ui.display.facing.south";
            case 270 -> "dorlalix.ui.display.facing.west";
            default -> "dorlalix.ui.display.facing.north";
        });
    }

    /**
     * Any value outside 0..2, including the -1 off entry, gets the off label.
     */
    private static Component glowLabel(int v) {
        return Component.translatable(switch (v) {
            case 0 -> "dorlalix.ui.display.glow.low";
            case 1 -> "dorlalix.ui.display.glow.medium";
            case 2 -> "dorlalix.ui.display.glow.high";
            default -> "dorlalix.ui.display.glow.off";
        });
    }

    /**
     * Rounds to a whole percent before stepping. For example, 0.55 with a coarse +1 gives 65, or
     * 0.65. A value of 0.10 stepped down fine gives 9, which clamps back to 10, or 0.10.
     */
    private static float stepPercent(float value, int dir, boolean fine, int coarse) {
        int p = Math.round(value * 100f) + dir * (fine ? 1 : coarse);
        return Mth.clamp(p, 10, 100) / 100f;
    }

    // ---- Spatial coverage --------------------------------------------------
    //
    // Audio mode and range on one ordered axis: 0 muted, 1 automatic range,
    // 2..78 a positional range of 4..80 blocks, 79 global.

    private static final int RANGE_POS_MUTED = 0;

    /** POSITIONAL with {@code audioRange == 0} (automatic range). */
    private static final int RANGE_POS_AUTO = 1;

    /** POSITIONAL at {@code audioRange == 4}. */
    private static final int RANGE_POS_FIRST_BLOCKS = 2;

    /** GLOBAL audio mode. */
    private static final int RANGE_POS_GLOBAL = 79;

    /**
     * In automatic range, the label shows the range StreamAudioSpatializer derives from the
     * display's width and height.
     */
    private Component rangeLabel() {
        int range = blockEntity.getAudioRange();
        return switch (blockEntity.getAudioMode()) {
            case MUTED -> Component.translatable("dorlalix.ui.display.range.muted");
            case GLOBAL -> Component.translatable("dorlalix.ui.display.range.global");
            case POSITIONAL -> range > 0
                    ? blocks(range)
                    : Component.translatable("dorlalix.ui.display.range.auto",
                            StreamAudioSpatializer.autoRange(blockEntity.getDisplayWidth(),
                                    blockEntity.getDisplayHeight()));
        };
    }

    /** Maps the block's audio mode and range onto the coverage axis. */
    private int rangePos() {
        // A fixed range maps linearly onto the axis. With the 4..80 blocks of the axis comment, 4
        // blocks is position 2 and 80 blocks is position 78. A range of 0 maps to auto.
        int range = blockEntity.getAudioRange();
        return switch (blockEntity.getAudioMode()) {
            case MUTED -> RANGE_POS_MUTED;
            case GLOBAL -> RANGE_POS_GLOBAL;
            case POSITIONAL -> range > 0
                    ? RANGE_POS_FIRST_BLOCKS + (range - DisplayBlockEntity.AUDIO_RANGE_MIN)
                    : RANGE_POS_AUTO;
        };
    }

    /** Coarse steps land on multiples of 8 blocks; stepping down from global lands on 80 blocks. */
    private static int coarseRangePos(int pos, int dir) {
        // Block count of the current position (0 for muted and auto).
        int blocks = pos <= RANGE_POS_AUTO ? 0 : DisplayBlockEntity.AUDIO_RANGE_MIN
                + (pos - RANGE_POS_FIRST_BLOCKS);
        // Upward from muted goes to auto. From auto (0 blocks), next is 8 blocks, position 6. From
        // 9 blocks, position 7, next is 16, position 14. From 80 blocks, 88 exceeds the maximum,
        // so the result is global.
        if (dir > 0) {
            if (pos < RANGE_POS_AUTO) return RANGE_POS_AUTO;
            if (pos >= RANGE_POS_GLOBAL) return RANGE_POS_GLOBAL;
            int next = ((blocks / 8) + 1) * 8;
            return next > DisplayBlockEntity.AUDIO_RANGE_MAX ? RANGE_POS_GLOBAL
                    : RANGE_POS_FIRST_BLOCKS + (next - DisplayBlockEntity.AUDIO_RANGE_MIN);
        } else {
            // Downward from global lands on the maximum range, 80 blocks or position 78. Downward
            // from auto goes to muted.
            if (pos >= RANGE_POS_GLOBAL) {
                return RANGE_POS_FIRST_BLOCKS
                        + (DisplayBlockEntity.AUDIO_RANGE_MAX - DisplayBlockEntity.AUDIO_RANGE_MIN);
            }
            if (pos <= RANGE_POS_AUTO) return RANGE_POS_MUTED;
            // Subtracting 1 first means an exact multiple steps to the previous one. For example,
            // 16 blocks goes to 8, position 6. From 8 blocks or from 4 blocks, prev is 0, below
            // the minimum, so the result is auto.
            int prev = ((blocks - 1) / 8) * 8;
            return prev < DisplayBlockEntity.AUDIO_RANGE_MIN ? RANGE_POS_AUTO
                    : RANGE_POS_FIRST_BLOCKS + (prev - DisplayBlockEntity.AUDIO_RANGE_MIN);
        }
    }

    /**
     * Muted and global set only the mode and leave the stored audio range untouched. Positions
     * between them set positional mode, with range 0 for auto.
     */
    private void applyRangePos(int pos) {
        if (pos <= RANGE_POS_MUTED) {
            blockEntity.setAudioMode(DisplayBlockEntity.AudioMode.MUTED);
        } else if (pos >= RANGE_POS_GLOBAL) {
            blockEntity.setAudioMode(DisplayBlockEntity.AudioMode.GLOBAL);
        } else {
            blockEntity.setAudioMode(DisplayBlockEntity.AudioMode.POSITIONAL);
            blockEntity.setAudioRange(pos == RANGE_POS_AUTO ? 0
                    : DisplayBlockEntity.AUDIO_RANGE_MIN + (pos - RANGE_POS_FIRST_BLOCKS));
        }
    }

    /**
     * On removal the screen closes through super.onClose, bypassing this class's onClose, so
     * nothing is sent or saved.
     */
    @Override
    protected void kitTick() {
        super.kitTick();
        if (blockEntity.isRemoved()) {
            super.onClose();
            return;
        }
        // Keep the block entity on the screen's values if something else changed it.
        if (!Draft.of(blockEntity).equals(draft)) {
            draft.applyTo(blockEntity);
        }
        // Rebuild when the nearby streams or the camera hint change.
        if (!DorlaLixClientState.getNearbyVideoSources().equals(lastNearbyStreams)
                || ownCameraHint() != lastOwnCameraHint) relayout();
    }

    @Override
    public void onClose() {
        // Reapply the screen's values before sending them to the server.
        draft.applyTo(blockEntity);

        // Auto-connect is read from the block entity but is not part of Draft, because no widget
        // here edits it.
        DorlaLixClientLoaderAdapter.INSTANCE.sendToServer(new DisplaySettingsC2S(
                blockEntity.getBlockPos(), blockEntity.getDisplayWidth(), blockEntity.getDisplayHeight(),
                blockEntity.getBrightness(), blockEntity.getOpacity(), blockEntity.getRotation(),
                blockEntity.getPitch(), blockEntity.getProjectionDistance(),
                blockEntity.getHorizontalOffset(), blockEntity.getVerticalOffset(),
                blockEntity.getProjectionFine(), blockEntity.getHorizontalFine(),
                blockEntity.getVerticalFine(), blockEntity.getAudioMode().name(),
                blockEntity.isAutoConnect(), blockEntity.isAutoCrop()));
        DorlaLixClientLoaderAdapter.INSTANCE.sendToServer(new DisplayBezelC2S(blockEntity.getBlockPos(), blockEntity.isShowBezel()));
        // Glow intensity is sent even when glow is disabled, preserving the level for later.
        DorlaLixClientLoaderAdapter.INSTANCE.sendToServer(new DisplayGlowC2S(blockEntity.getBlockPos(), blockEntity.isGlowEnabled(),
                blockEntity.getGlowIntensity()));
        DorlaLixClientLoaderAdapter.INSTANCE.sendToServer(new DisplayAudioC2S(blockEntity.getBlockPos(),
                blockEntity.getAudioVolume(), blockEntity.getAudioRange()));
        // Only a subset of the settings becomes client defaults: size, picture, rotation, pitch,
        // coarse distance and horizontal offset, audio mode, appearance and auto-connect.
        DorlaLixClientConfig.saveDisplayDefaults(blockEntity.getDisplayWidth(),
                blockEntity.getDisplayHeight(), blockEntity.getBrightness(), blockEntity.getOpacity(),
                blockEntity.getRotation(), blockEntity.getPitch(), blockEntity.getProjectionDistance(),
                blockEntity.getHorizontalOffset(), blockEntity.getAudioMode().name(),
                blockEntity.getBlockState().getValue(DisplayBlock.APPEARANCE).ordinal(),
                blockEntity.isAutoConnect());
        // Called last, after all payloads are queued and defaults saved.
        super.onClose();
    }

    // -- Edit reconciliation --------------------------------------------------
    //
    // Snapshot of the block entity's settings. Edits refresh it; each tick the
    // block entity is put back on it, and it is sent to the server on close.
    private record Draft(int width, int height, float brightness, float opacity, int rotation,
                         int pitch, int distance, int horizontal, int vertical,
                         int distanceFine, int horizontalFine, int verticalFine, boolean autoCrop,
                         boolean bezel, boolean glow, int glowIntensity,
                         DisplayBlockEntity.AudioMode audioMode, int audioVolume, int audioRange) {

        /**
         * Captures every setting the widgets can change, except the source binding and the
         * appearance, which are sent immediately.
         */
        static Draft of(DisplayBlockEntity be) {
            return new Draft(be.getDisplayWidth(), be.getDisplayHeight(), be.getBrightness(),
                    be.getOpacity(), be.getRotation(), be.getPitch(), be.getProjectionDistance(),
                    be.getHorizontalOffset(), be.getVerticalOffset(), be.getProjectionFine(),
                    be.getHorizontalFine(), be.getVerticalFine(), be.isAutoCrop(),
                    be.isShowBezel(), be.isGlowEnabled(), be.getGlowIntensity(),
                    be.getAudioMode(), be.getAudioVolume(), be.getAudioRange());
        }

        /**
         * Writes every component back through the setters, with size first and then in record
         * order.
         */
        void applyTo(DisplayBlockEntity be) {
            be.setDisplaySize(width, height);
            be.setBrightness(brightness);
            be.setOpacity(opacity);
            be.setRotation(rotation);
            be.setPitch(pitch);
            be.setProjectionDistance(distance);
            be.setHorizontalOffset(horizontal);
            be.setVerticalOffset(vertical);
            be.setProjectionFine(distanceFine);
            be.setHorizontalFine(horizontalFine);
            be.setVerticalFine(verticalFine);
            be.setAutoCrop(autoCrop);
            be.setShowBezel(bezel);
            be.setGlowEnabled(glow);
            be.setGlowIntensity(glowIntensity);
            be.setAudioMode(audioMode);
            be.setAudioVolume(audioVolume);
            be.setAudioRange(audioRange);
        }
    }
}
