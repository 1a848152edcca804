/*
 * Provides a right-docked settings panel for one display block entity, covering its stream source,
 * size, placement, picture, glow and audio. Every widget change goes through edit, which writes
 * straight into the block entity and then snapshots the full set of editable values as a Draft.
 * Each tick the live values are compared with that Draft and overwritten from it when they differ.
 * The panel is also rebuilt when the nearby stream list changes. Closing applies the Draft once
 * more, sends the values to the server in four packets and stores placement defaults; the
 * appearance and source choices are sent to the server as soon as they are picked.
 */
package com.dorlalix.client.ui.hub;

import com.dorlalix.block.DisplayAppearance;
import com.dorlalix.block.DisplayBlock;
import com.dorlalix.block.DisplayBlockEntity;
import com.dorlalix.client.DisplayBlockStreamingSync;
import com.dorlalix.client.DorlaLixClientState;
import com.dorlalix.client.config.DorlaLixClientConfig;
import com.dorlalix.client.livekit.StreamAudioSpatializer;
import com.dorlalix.client.ui.kit.container.Column;
import com.dorlalix.client.ui.kit.container.Pane;
import com.dorlalix.client.ui.kit.core.KitScreen;
import com.dorlalix.client.ui.kit.paint.Paint;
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

import net.minecraft.client.gui.components.Tooltip;
import net.minecraft.core.BlockPos;
import net.minecraft.network.chat.Component;
import net.minecraft.util.Mth;

/**
 * Display block configuration, one surface for source, size, position, picture and audio. Edits
 * apply to the block entity live on every change, so the display behind the panel tracks the
 * adjustment as it is made; the whole draft is checkpointed after each edit and restored onto the
 * block entity each tick if its values drift. On close the settings are committed to the server,
 * and the layout and audio settings also become the placement defaults.
 *
 * <p>The panel is docked to the right rather than centered so the block behind it stays visible
 * while the settings change.
 */
public final class DisplayConfigScreen extends KitScreen {
    /**
     * Width given to each stepper's value readout.
     */
    private static final int VALUE_W = 60;
    /**
     * The only rotations the facing dropdown offers, in quarter turns, also used by nearestFacing.
     */
    private static final int[] FACINGS = {0, 90, 180, 270};

    private final DisplayBlockEntity blockEntity;
    private Draft draft;
    /**
     * Stream list seen by the last buildSource run; kitTick compares the current nearby list
     * against it to decide when to rebuild the panel.
     */
    private List<DorlaLixClientState.StreamEntry> lastNearbyStreams = List.of();

    public DisplayConfigScreen(DisplayBlockEntity blockEntity) {
        super(Component.translatable("dorlalix.ui.display.title"), null);
        HubPrefs.apply();
        this.blockEntity = blockEntity;
        // The first checkpoint is taken at open, so until an edit is made, kitTick holds the block
        // entity to the values it had when the screen appeared.
        this.draft = Draft.of(blockEntity);
    }

    @Override
    public boolean isPauseScreen() {
        // Not pausing keeps the game running, so the display behind the panel keeps updating while
        // it is open.
        return false;
    }

    @Override
    protected Backdrop backdrop() {
        // No backdrop, so the world around the docked panel is not dimmed or covered.
        return Backdrop.NONE;
    }

    @Override
    protected void buildBase() {
        // The panel is at most 178 wide and leaves at least 16 on the left; at a screen width of
        // 400 it is 178 wide, and at 150 it shrinks to 134.
        int pw = Math.min(178, width - 16);
        // Right-aligned: with width 400 and pw 178 the panel starts at x 222.
        int px = width - pw;
        int bodyY = 22;
        addDeco((c, x, y, w, h, mx, my) -> {
            Theme t = Theme.current();
            c.rect(x, y, w, h, t.panel);
            // A one-pixel stripe down the left edge separates the panel from the world; the body
            // pane below starts one pixel further right so it doesn't cover it.
            c.rect(x, y, 1, h, t.highContrast ? t.outline : t.cardBorder);
        }, px, 0, pw, height);
        Component title = getTitle();
        addDeco((c, x, y, w, h, mx, my) -> Paint.label(c, title, x, y, h, Theme.current().textHi),
                px + 8, 0, pw - 16, 22);
        KitButton done = KitButton.primary(Component.translatable("dorlalix.ui.common.done"),
                this::onClose).compact();
        // Size to the label: localized text can be wider than a fixed button width.
        int doneW = Math.max(40, Paint.font().width(done.getMessage()) + 12);
        // Right-aligned in the 22-high title strip with an 8-pixel margin, inside the same band as
        // the title label.
        addFree(done).setBounds(px + pw - 8 - doneW, 4, doneW, 14);

        // The scrolling body starts below the title strip at bodyY and fills the rest of the panel
        // height.
        Pane body = addPane(new Pane(this, "display", px + 1, bodyY, pw - 1, height - bodyY)
                .padding(8, 4, 10, 6).background(Theme.current().ground));
        Column col = new Column(body);
        build(col);
        col.finish();
    }

    private void build(Column col) {
        buildSource(col);

        col.section(Component.translatable("dorlalix.ui.display.appearance"));
        // Read from the block state rather than an entity field, so appearance is not part of the
        // Draft and kitTick never restores it.
        DisplayAppearance appearance = blockEntity.getBlockState().getValue(DisplayBlock.APPEARANCE);
        // Sent to the server right away, unlike the other settings, which are committed on close.
        col.full(new KitDropdown<>(Component.translatable("dorlalix.ui.display.appearance"),
                col.width(), java.util.List.of(DisplayAppearance.values()), appearance,
                a -> Component.translatable("block.minecraft." + a.getSerializedName()),
                a -> DorlaLixClientLoaderAdapter.INSTANCE.sendToServer(
                        new DisplayAppearanceC2S(blockEntity.getBlockPos(), a.ordinal()))));

        col.section(Component.translatable("dorlalix.ui.display.size"));
        // Width and height ignore the fine flag and move one block per click, each held to 1..50.
        stepper(col, "dorlalix.ui.display.width",
                () -> blocks(blockEntity.getDisplayWidth()),
                (dir, fine) -> blockEntity.setDisplaySize(
                        Mth.clamp(blockEntity.getDisplayWidth() + dir, 1, 50), blockEntity.getDisplayHeight()));
        stepper(col, "dorlalix.ui.display.height",
                () -> blocks(blockEntity.getDisplayHeight()),
                (dir, fine) -> blockEntity.setDisplaySize(blockEntity.getDisplayWidth(),
                        Mth.clamp(blockEntity.getDisplayHeight() + dir, 1, 50)));

        col.section(Component.translatable("dorlalix.ui.display.position"));
        KitDropdown<Integer> facing = new KitDropdown<>(Component.translatable("dorlalix.ui.display.facing"),
                90, List.of(0, 90, 180, 270), nearestFacing(blockEntity.getRotation()),
                DisplayConfigScreen::facingLabel, deg -> edit(() -> blockEntity.setRotation(deg)));
        col.row(Component.translatable("dorlalix.ui.display.facing"), facing);
        // Tilt moves in 15-degree steps clamped to -90..90; six clicks up from 0 reach 90, which
        // tiltLabel shows as the ceiling label rather than a number.
        stepper(col, "dorlalix.ui.display.tilt", this::tiltLabel,
                (dir, fine) -> blockEntity.setPitch(Mth.clamp(blockEntity.getPitch() + dir * 15, -90, 90)));
        // Fine clicks adjust the sub-block offset of each axis; plain clicks move by whole blocks.
        KitStepper distance = stepper(col, "dorlalix.ui.display.distance",
                () -> withFine(blocks(blockEntity.getProjectionDistance()), blockEntity.getProjectionFine()),
                (dir, fine) -> {
                    if (fine) {
                        blockEntity.setProjectionFine(blockEntity.getProjectionFine() + dir);
                    } else {
                        // Distance never rests on zero: stepping through it lands on the other side.
                        int next = blockEntity.getProjectionDistance() + dir;
                        // Example: from distance 1 a step of -1 gives 0, which is replaced by -1,
                        // so the next distance is -1.
                        if (next == 0) next = dir;
                        // The clamp runs after the zero skip, so whole-block distance stays in
                        // -16..-1 or 1..16; the fine value is stepped without a clamp here.
                        blockEntity.setProjectionDistance(Mth.clamp(next, -16, 16));
                    }
                });
        KitStepper horizontal = stepper(col, "dorlalix.ui.display.horizontal",
                () -> withFine(offset(blockEntity.getHorizontalOffset(), "left", "right"), blockEntity.getHorizontalFine()),
                (dir, fine) -> {
                    // Unlike distance, horizontal and vertical offsets may rest on zero, which
                    // offset() shows as the zero label; both stay within -16..16.
                    if (fine) blockEntity.setHorizontalFine(blockEntity.getHorizontalFine() + dir);
                    else blockEntity.setHorizontalOffset(Mth.clamp(blockEntity.getHorizontalOffset() + dir, -16, 16));
                });
        KitStepper vertical = stepper(col, "dorlalix.ui.display.vertical",
                () -> withFine(offset(blockEntity.getVerticalOffset(), "down", "up"), blockEntity.getVerticalFine()),
                (dir, fine) -> {
                    if (fine) blockEntity.setVerticalFine(blockEntity.getVerticalFine() + dir);
                    else blockEntity.setVerticalOffset(Mth.clamp(blockEntity.getVerticalOffset() + dir, -16, 16));
                });
        // One tooltip instance explains the fine-click behaviour on all three placement steppers.
        Tooltip nudge = Tooltip.create(Component.translatable("dorlalix.ui.display.nudge"));
        distance.setTooltip(nudge);
        horizontal.setTooltip(nudge);
        vertical.setTooltip(nudge);

        col.section(Component.translatable("dorlalix.ui.display.picture"));
        // Brightness and opacity move 10 points per click or 1 when fine, through stepPercent,
        // which keeps them between 10% and 100%.
        stepper(col, "dorlalix.ui.display.brightness",
                () -> percent(Math.round(blockEntity.getBrightness() * 100)),
                (dir, fine) -> blockEntity.setBrightness(stepPercent(blockEntity.getBrightness(), dir, fine, 10)));
        stepper(col, "dorlalix.ui.display.opacity",
                () -> percent(Math.round(blockEntity.getOpacity() * 100)),
                (dir, fine) -> blockEntity.setOpacity(stepPercent(blockEntity.getOpacity(), dir, fine, 10)));
        // Toggles go through edit directly, so a flip is checkpointed into the Draft just like a
        // stepper click.
        KitToggle autoCrop = new KitToggle(Component.translatable("dorlalix.ui.display.auto_crop"),
                blockEntity.isAutoCrop(), v -> edit(() -> blockEntity.setAutoCrop(v)));
        autoCrop.setTooltip(Tooltip.create(Component.translatable("dorlalix.ui.display.auto_crop.tooltip")));
        col.row(Component.translatable("dorlalix.ui.display.auto_crop"), autoCrop);
        KitToggle bezel = new KitToggle(Component.translatable("dorlalix.ui.display.bezel"),
                blockEntity.isShowBezel(), v -> edit(() -> blockEntity.setShowBezel(v)));
        bezel.setTooltip(Tooltip.create(Component.translatable("dorlalix.ui.display.bezel.tooltip")));
        col.row(Component.translatable("dorlalix.ui.display.bezel"), bezel);

        // The value -1 stands for glow off; a disabled glow opens on -1 whatever intensity is
        // stored, and an enabled one shows its intensity clamped to 0..2.
        KitDropdown<Integer> glow = new KitDropdown<>(Component.translatable("dorlalix.ui.display.glow"),
                90, List.of(-1, 0, 1, 2),
                blockEntity.isGlowEnabled() ? Mth.clamp(blockEntity.getGlowIntensity(), 0, 2) : -1,
                DisplayConfigScreen::glowLabel,
                v -> edit(() -> {
                    // Choosing off only disables glow and leaves the stored intensity as it was.
                    blockEntity.setGlowEnabled(v >= 0);
                    if (v >= 0) blockEntity.setGlowIntensity(v);
                }));
        glow.setTooltip(Tooltip.create(Component.translatable("dorlalix.ui.display.glow.tooltip")));
        col.row(Component.translatable("dorlalix.ui.display.glow"),
                Component.translatable("dorlalix.ui.tag.beta"), Column.TagKind.NEUTRAL, glow);

        col.section(Component.translatable("dorlalix.ui.display.sound"));
        // Volume moves 5 per click or 1 when fine, with no bounds applied at this point.
        stepper(col, "dorlalix.ui.display.volume",
                () -> percent(blockEntity.getAudioVolume()),
                (dir, fine) -> blockEntity.setAudioVolume(
                        blockEntity.getAudioVolume() + dir * (fine ? 1 : 5)));
        // Range is one dial of positions 0..79: muted, auto, then 4..80 blocks, then global.
        // Fine clicks move one position; plain clicks jump to the next multiple of 8 blocks.
        KitStepper range = stepper(col, "dorlalix.ui.display.range", this::rangeLabel,
                (dir, fine) -> applyRangePos(fine ? Mth.clamp(rangePos() + dir, 0, RANGE_POS_GLOBAL)
                        : coarseRangePos(rangePos(), dir)));
        range.setTooltip(Tooltip.create(Component.translatable("dorlalix.ui.display.range.tooltip")));

        col.gap(2);
        col.text(Component.translatable("dorlalix.ui.display.hint"), Column.Tone.DIM);
    }

    /** Source picker: the nearby screen shares plus a "none" entry, which is selected unless the
     *  bound track is among them. */
    private void buildSource(Column col) {
        // The source section is rebuilt from the current nearby screen shares each time the panel
        // is laid out.
        col.section(Component.translatable("dorlalix.ui.display.source"));
        List<DorlaLixClientState.StreamEntry> nearby = DorlaLixClientState.getNearbyScreenShares();
        // Recorded before the empty check so that an empty list is also remembered, and kitTick
        // then waits for a stream to appear before rebuilding.
        lastNearbyStreams = nearby;
        if (nearby.isEmpty()) {
            col.text(Component.translatable("dorlalix.ui.display.no_streams"), Column.Tone.DIM);
            return;
        }
        // Binding is compared against trackId of each nearby entry; if several match, the last one
        // in the list becomes the initial choice.
        String bound = blockEntity.getBoundTrackId();
        List<DorlaLixClientState.StreamEntry> options = new ArrayList<>(nearby.size() + 1);
        options.add(NO_SOURCE);
        options.addAll(nearby);
        DorlaLixClientState.StreamEntry initial = NO_SOURCE;
        for (DorlaLixClientState.StreamEntry e : nearby) {
            if (trackId(e).equals(bound)) {
                initial = e;
            }
        }
        // A bound source that isn't nearby shows a distinct "offline" label rather than "none".
        boolean offline = bound != null && initial == NO_SOURCE;
        // The sentinel entry keeps the same position either way; only its label switches between
        // offline and none.
        Component none = Component.translatable(offline
                ? "dorlalix.ui.display.source_offline"
                : "dorlalix.ui.display.source_none");
        col.full(new KitDropdown<>(Component.translatable("dorlalix.ui.display.source"),
                col.width(), options, initial,
                e1 -> e1 == NO_SOURCE ? none : Component.translatable(
                        "dorlalix.ui.display.source_entry", e1.playerName(), e1.trackType()),
                this::bindSource));
    }

    // Sentinel for the "no source" option, compared by identity.
    private static final DorlaLixClientState.StreamEntry NO_SOURCE =
            new DorlaLixClientState.StreamEntry("", "", null);

    /**
     * Track ids of screen shares are the streamer's UUID behind a fixed "screen-" prefix; bound
     * ids are matched against this form.
     */
    private static String trackId(DorlaLixClientState.StreamEntry e) {
        return "screen-" + e.streamerUuid();
    }

    /** Binds the chosen stream to the block, or clears the binding, and tells the server. */
    private void bindSource(DorlaLixClientState.StreamEntry e) {
        // Source changes bypass edit and the Draft, so kitTick neither records nor reverts a
        // binding; the server is told immediately and the local streaming mark follows it.
        BlockPos pos = blockEntity.getBlockPos();
        if (e == NO_SOURCE) {
            // Choosing none clears the local binding, sends a stop with no track id and marks the
            // position as not streaming.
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
     * Wraps each step in edit, so every stepper click both changes the block entity and refreshes
     * the Draft; callers pass only the raw change.
     */
    private KitStepper stepper(Column col, String key, Supplier<Component> value, KitStepper.Step step) {
        return col.row(Component.translatable(key), new KitStepper(
                Component.translatable(key), VALUE_W, value, (dir, fine) -> edit(() -> step.apply(dir, fine))));
    }

    /** Applies a change and checkpoints the whole draft. */
    private void edit(Runnable change) {
        // The change must run before the snapshot, otherwise the Draft would hold the old values
        // and the next tick would undo the click.
        change.run();
        draft = Draft.of(blockEntity);
    }

    private static Component blocks(int n) {
        // Singular wording applies to both 1 and -1, since the sign is dropped before the check.
        return Component.translatable(Math.abs(n) == 1 ? "dorlalix.ui.display.block" : "dorlalix.ui.display.blocks", n);
    }

    private static Component percent(int p) {
        return Component.translatable("dorlalix.ui.format.percent", p);
    }

    /** Offset wording: zero, or the magnitude under the key for its direction. */
    private static Component offset(int n, String negative, String positive) {
        if (n == 0) {
            return Component.translatable("dorlalix.ui.display.offset.zero");
        }
        return Component.translatable("dorlalix.ui.display.offset." + (n < 0 ? negative : positive), Math.abs(n));
    }

    /** Appends the sub-block fine-alignment to a base readout, shown only while one is dialled in. */
    private static Component withFine(Component value, int fine) {
        // Example: fine -2 is shown as "-2" and fine 3 as "+3"; a zero fine value leaves the base
        // readout untouched.
        if (fine == 0) return value;
        return Component.translatable("dorlalix.ui.display.with_fine", value,
                (fine > 0 ? "+" : "") + fine);
    }

    private Component tiltLabel() {
        int p = blockEntity.getPitch();
        // The two tilt limits get their own labels; every other pitch is shown in degrees.
        if (p == -90) {
            return Component.translatable("dorlalix.ui.display.tilt.floor");
        }
        if (p == 90) {
            return Component.translatable("dorlalix.ui.display.tilt.ceiling");
        }
        return Component.translatable("dorlalix.ui.display.degrees", p);
    }

    /**
     * Returns the rotation only when it exactly equals one of the four facings; any other value
     * falls back to 0 so the dropdown still has a valid selection.
     */
    private static int nearestFacing(int rotation) {
        for (int facing : FACINGS) {
            if (facing == rotation) {
                return facing;
            }
        }
        return 0;
    }

    private static Component facingLabel(int deg) {
        // 0 and any value other than 90, 180 or 270 read as north.
        String key = switch (deg) {
            case 90 -> "dorlalix.ui.display.facing.east";
            case 180 -> "dorlalix.ui.display.facing.south";
            case 270 -> "dorlalix.ui.display.facing.west";
            default -> "dorlalix.ui.display.facing.north";
        };
        return Component.translatable(key);
    }

    private static Component glowLabel(int v) {
        // Only 0, 1 and 2 name a level; -1, the off value, and anything else read as off.
        return Component.translatable(switch (v) {
            case 0 -> "dorlalix.ui.display.glow.low";
            case 1 -> "dorlalix.ui.display.glow.medium";
            case 2 -> "dorlalix.ui.display.glow.high";
            default -> "dorlalix.ui.display.glow.off";
        });
    }

    private static float stepPercent(float value, int dir, boolean fine, int coarse) {
        // Works in whole percent: 0.55 plus one coarse click becomes 65, and 0.15 minus one coarse
        // click becomes 5.
        int p = Math.round(value * 100) + dir * (fine ? 1 : coarse);
        // Example: 5 is raised to 10 and returned as 0.1, so a coarse step down near the bottom
        // stops at 10%.
        return Mth.clamp(p, 10, 100) / 100f;
    }

    // ---- Audio range as a position on one dial (0..RANGE_POS_GLOBAL) --------------

    private static final int RANGE_POS_MUTED = 0;           // muted
    /**
     * Auto is stored as range 0 in positional mode.
     */
    private static final int RANGE_POS_AUTO = 1;            // positional, auto range
    private static final int RANGE_POS_FIRST_BLOCKS = 2;    // 4..80 blocks, one position each
    /**
     * Positions 2..78 map to 4..80 blocks, so the last block position is 78 and global sits one
     * beyond it.
     */
    private static final int RANGE_POS_GLOBAL = 79;        // global

    /** The current range expressed as a position on the dial — the inverse of {@link #applyRangePos}. */
    private int rangePos() {
        // The stored range is read but used only in positional mode; muted and global map to their
        // fixed ends of the dial.
        int r = blockEntity.getAudioRange();
        return switch (blockEntity.getAudioMode()) {
            case MUTED -> RANGE_POS_MUTED;
            // Example: range 16 gives position 2 + 12 = 14, and range 80 gives 78.
            case POSITIONAL -> r <= 0 ? RANGE_POS_AUTO : (RANGE_POS_FIRST_BLOCKS + (r - 4));
            case GLOBAL -> RANGE_POS_GLOBAL;
        };
    }

    /**
     * Coarse range step from {@code pos} toward {@code dir}: lands on the next (up) or previous
     * (down) multiple of 8 blocks, stepping through auto and muted below the block range and
     * global above it.
     */
    private static int coarseRangePos(int pos, int dir) {
        // Converts the position back to blocks, treating muted and auto as 0: position 14 gives 16
        // blocks, position 1 gives 0.
        int blocks = pos <= 1 ? 0 : 4 + (pos - 2);
        if (dir > 0) {
            // Upward, muted always goes to auto first, and global stays at global.
            if (pos < RANGE_POS_AUTO) return RANGE_POS_AUTO;
            if (pos >= RANGE_POS_GLOBAL) return RANGE_POS_GLOBAL;
            // Example: position 10 is 12 blocks, so next is (1 + 1) * 8 = 16, returned as position
            // 14; from auto, 0 blocks gives 8, position 6.
            int next = (blocks / 8 + 1) * 8;
            // From 80 blocks, position 78, next would be 88, so the step goes to global instead.
            if (next > 80) return RANGE_POS_GLOBAL;
            return RANGE_POS_FIRST_BLOCKS + (next - 4);
        }
        // Downward, global returns to the largest block setting, 80 blocks at position 78.
        if (pos >= RANGE_POS_GLOBAL) return RANGE_POS_FIRST_BLOCKS + (80 - 4);
        if (pos <= RANGE_POS_AUTO) return RANGE_POS_MUTED;
        // Subtracting one first makes an exact multiple step down a full 8: 16 blocks gives 8,
        // while 12 blocks also gives 8.
        int prev = ((blocks - 1) / 8) * 8;
        // Results below 4 blocks, such as 8 or 4 blocks stepping down to 0, land on auto instead.
        if (prev < 4) return RANGE_POS_AUTO;
        return RANGE_POS_FIRST_BLOCKS + (prev - 4);
    }

    /** Writes a dial position back to audio mode and range. */
    private void applyRangePos(int pos) {
        // Muted and global return before touching the range, so the stored range survives and
        // comes back when the dial returns to positional.
        if (pos <= RANGE_POS_MUTED) {
            blockEntity.setAudioMode(DisplayBlockEntity.AudioMode.MUTED);
            return;
        }
        if (pos >= RANGE_POS_GLOBAL) {
            blockEntity.setAudioMode(DisplayBlockEntity.AudioMode.GLOBAL);
            return;
        }
        // Example: position 14 sets positional mode with range 4 + 12 = 16 blocks.
        blockEntity.setAudioMode(DisplayBlockEntity.AudioMode.POSITIONAL);
        // Range 0 means auto; position FIRST_BLOCKS is 4 blocks, each position after is one more.
        blockEntity.setAudioRange(pos == RANGE_POS_AUTO ? 0 : 4 + (pos - RANGE_POS_FIRST_BLOCKS));
    }

    private Component rangeLabel() {
        // Positional ranges above zero are shown as block counts; zero is auto, whose label shows
        // the range StreamAudioSpatializer computes from the current display width and height.
        int r = blockEntity.getAudioRange();
        return switch (blockEntity.getAudioMode()) {
            case MUTED -> Component.translatable("dorlalix.ui.display.range.muted");
            case GLOBAL -> Component.translatable("dorlalix.ui.display.range.global");
            case POSITIONAL -> r > 0 ? blocks(r) : Component.translatable(
                    "dorlalix.ui.display.range.auto",
                    StreamAudioSpatializer.autoRange(blockEntity.getDisplayWidth(),
                            blockEntity.getDisplayHeight()));
        };
    }

    @Override
    protected void kitTick() {
        super.kitTick();
        // If the block is gone, the parent close runs directly, skipping this class's onClose so
        // nothing is applied to or sent for a removed block.
        if (blockEntity.isRemoved()) {
            super.onClose();
            return;
        }
        // Any difference between the live values and the last checkpoint is overwritten from the
        // Draft, so values this panel did not write don't persist while it is open.
        if (!Draft.of(blockEntity).equals(draft)) {
            draft.applyTo(blockEntity);
        }
        // Rebuild the source dropdown when the set of nearby streams changes.
        if (!DorlaLixClientState.getNearbyScreenShares().equals(lastNearbyStreams)) {
            // The rebuilt source section refreshes lastNearbyStreams, so this fires once per
            // change of the nearby list rather than every tick.
            relayout();
        }
    }

    /**
     * Commits the draft to the server and saves the layout and audio settings as the placement
     * defaults.
     */
    @Override
    public void onClose() {
        // Applied first so the packets below carry the Draft values even if the block entity
        // changed since the last tick.
        draft.applyTo(blockEntity);
        // Layout, picture and audio mode go in one settings packet; the auto-connect flag is read
        // back as stored, since this panel has no control for it.
        DorlaLixClientLoaderAdapter.INSTANCE.sendToServer(new DisplaySettingsC2S(
                blockEntity.getBlockPos(),
                blockEntity.getDisplayWidth(), blockEntity.getDisplayHeight(),
                blockEntity.getBrightness(), blockEntity.getOpacity(),
                blockEntity.getRotation(), blockEntity.getPitch(),
                blockEntity.getProjectionDistance(),
                blockEntity.getHorizontalOffset(), blockEntity.getVerticalOffset(),
                blockEntity.getProjectionFine(), blockEntity.getHorizontalFine(),
                blockEntity.getVerticalFine(),
                blockEntity.getAudioMode().name(),
                blockEntity.isAutoConnect(), blockEntity.isAutoCrop()));
        // Bezel, glow, and audio volume with range are sent in their own packets after the main
        // settings.
        DorlaLixClientLoaderAdapter.INSTANCE.sendToServer(new DisplayBezelC2S(
                blockEntity.getBlockPos(), blockEntity.isShowBezel()));
        DorlaLixClientLoaderAdapter.INSTANCE.sendToServer(new DisplayGlowC2S(
                blockEntity.getBlockPos(), blockEntity.isGlowEnabled(), blockEntity.getGlowIntensity()));
        DorlaLixClientLoaderAdapter.INSTANCE.sendToServer(new DisplayAudioC2S(
                blockEntity.getBlockPos(), blockEntity.getAudioVolume(), blockEntity.getAudioRange()));
        // Remembered so the next placed display starts with these settings and this appearance.
        DorlaLixClientConfig.saveDisplayDefaults(
                blockEntity.getDisplayWidth(), blockEntity.getDisplayHeight(),
                blockEntity.getBrightness(), blockEntity.getOpacity(), blockEntity.getRotation(),
                blockEntity.getPitch(), blockEntity.getProjectionDistance(), blockEntity.getHorizontalOffset(),
                blockEntity.getAudioMode().name(),
                blockEntity.getBlockState().getValue(DisplayBlock.APPEARANCE).ordinal(),
                blockEntity.isAutoConnect());
        // Parent close runs last, after every packet is sent and the defaults are saved.
        super.onClose();
    }

    /**
     * Everything this panel can change, captured wholesale. Compared against the block entity each
     * tick and reapplied when they differ.
     */
    private record Draft(int width, int height, float brightness, float opacity,
                         int rotation, int pitch, int distance, int horizontal, int vertical,
                         int distanceFine, int horizontalFine, int verticalFine,
                         boolean autoCrop, boolean bezel, boolean glow, int glowIntensity,
                         DisplayBlockEntity.AudioMode audioMode, int audioVolume, int audioRange) {
        /**
         * Captures every value the panel edits except appearance and the stream binding; record
         * equality then compares all of them field by field.
         */
        static Draft of(DisplayBlockEntity be) {
            return new Draft(be.getDisplayWidth(), be.getDisplayHeight(),
                    be.getBrightness(), be.getOpacity(),
                    be.getRotation(), be.getPitch(),
                    be.getProjectionDistance(), be.getHorizontalOffset(), be.getVerticalOffset(),
                    be.getProjectionFine(), be.getHorizontalFine(), be.getVerticalFine(),
                    be.isAutoCrop(), be.isShowBezel(), be.isGlowEnabled(), be.getGlowIntensity(),
                    be.getAudioMode(), be.getAudioVolume(), be.getAudioRange());
        }

        /**
         * Writes back the same fields Draft.of reads, so applying a Draft and then snapshotting
         * again gives an equal Draft unless the setters change a value as they store it.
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
