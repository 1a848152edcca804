/*
 * Builds the hub's settings page as one filtered list. Each setting is a Setting record that pairs
 * translation keys and an optional tag with a supplier that creates its control. build() asks
 * three list methods for their records and hands each list to section(), which keeps the records
 * matching the search query and draws a section header plus one card per match. The header's
 * search box writes query and calls hub.relayout(), which rebuilds the column with the new filter.
 * Each control reads its starting value from the config, hub preferences or gesture controller
 * when it is created, and writes back to the same place on change.
 */
package com.dorlalix.client.ui.hub.page;

import com.dorlalix.client.capture.PlatformUtil;
import com.dorlalix.client.capture.SCScreenCapture;
import com.dorlalix.client.config.DorlaLixClientConfig;
import com.dorlalix.client.gesture.GestureController;
import com.dorlalix.client.ui.hub.HubHeader;
import com.dorlalix.client.ui.hub.HubPage;
import com.dorlalix.client.ui.hub.HubPrefs;
import com.dorlalix.client.ui.hub.HubScreen;
import com.dorlalix.client.ui.hub.LiveActions;
import com.dorlalix.client.ui.kit.container.Column;
import com.dorlalix.client.ui.kit.model.SearchFilter;
import com.dorlalix.client.ui.kit.theme.Theme;
import com.dorlalix.client.ui.kit.widget.KitDropdown;
import com.dorlalix.client.ui.kit.widget.KitField;
import com.dorlalix.client.ui.kit.widget.KitSlider;
import com.dorlalix.client.ui.kit.widget.KitToggle;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;
import java.util.function.Supplier;

import net.minecraft.client.gui.components.AbstractWidget;
import net.minecraft.client.gui.components.EditBox;
import net.minecraft.client.gui.components.Tooltip;
import net.minecraft.network.chat.Component;

/**
 * Settings: client preferences (stream volume, billboard &amp; self-view
 * placement), per-feature toggles (gestures, menu bar, indicators, …),
 * and the hub's own theme &amp; motion choices — all one searchable list.
 *
 * <p>Every knob here reads and writes through the config / pref /
 * controller singletons.</p>
 */
public final class SettingsPage extends HubPage {

    /**
     * Search text shared by header() and build(). It outlives each relayout, so the rebuilt search
     * field and the new filter keep the same value.
     */
    private String query = "";

    public SettingsPage(HubScreen hub) { super(hub); }

    @Override public HubScreen.PageId id() { return HubScreen.PageId.SETTINGS; }
    @Override public Component title() { return Component.translatable("dorlalix.ui.page.settings"); }

    @Override
    public void header(HubHeader header) {
        header.title(title());
        // Field width is the smaller of 150 and the header space left; with 120 left, the field is
        // 120 wide. Input is capped at 40 characters and starts from the saved query.
        EditBox search = KitField.create(Component.translatable("dorlalix.ui.settings.search"),
                Math.min(150, header.space()), Component.translatable("dorlalix.ui.settings.search_hint"),
                40, query, v -> {
                    // The page relayouts only when the text really differs, so a callback that
                    // repeats the same value doesn't rebuild the page.
                    boolean changed = !v.equals(query);
                    query = v;
                    if (changed) hub.relayout();
                });
        header.left(search, Math.min(150, header.space()), 14);
    }

    // ---- One declarative list: every setting renders through build() ----

    private record Setting(String titleKey, String descKey, String tooltipKey,
                           Component tag, Column.TagKind tagKind,
                           Supplier<AbstractWidget> control) {}

    @Override
    public void build(Column col) {
        // A fresh filter is made from the query on each build, so the relayout after each
        // keystroke filters by the latest text.
        SearchFilter filter = new SearchFilter(query);
        section(col, filter, Component.translatable("dorlalix.ui.settings.section.stream"), streamSettings());
        // The gesture section is left out entirely while the gesture controller reports itself
        // unavailable, whatever the query is.
        if (!GestureController.isUnavailable()) {
            section(col, filter, Component.translatable("dorlalix.ui.settings.section.gesture"), gestureSettings());
        }
        section(col, filter, Component.translatable("dorlalix.ui.settings.section.appearance"), appearanceSettings());
        // section() returns before drawing anything when none of its settings match. A column
        // still at y 0 after all sections is therefore taken to mean nothing matched, and the
        // message appears only while a query is present.
        if (!filter.isEmpty() && col.y() == 0) {
            col.text(Component.translatable("dorlalix.ui.settings.no_results", query),
                    Column.Tone.DIM, true);
        }
    }

    private void section(Column col, SearchFilter filter, Component title, List<Setting> settings) {
        List<Setting> shown = new ArrayList<>();
        for (Setting s : settings) {
            // Each setting is tested on its translated title and description, plus the section
            // title. The search therefore runs in the player's language rather than on keys, and a
            // query naming the section can bring in its settings.
            if (filter.matches(Component.translatable(s.titleKey()).getString(),
                    Component.translatable(s.descKey()).getString(), title.getString())) {
                shown.add(s);
            }
        }
        if (shown.isEmpty()) return; // a header over nothing isn't drawn

        col.section(title);
        for (Setting s : shown) {
            // The supplier runs here, only for settings that passed the filter. A new widget is
            // made on each build and starts from the value stored at that moment.
            AbstractWidget control = s.control().get();
            // A null tooltipKey leaves the control without a tooltip, as with both appearance
            // entries.
            if (s.tooltipKey() != null) {
                control.setTooltip(Tooltip.create(Component.translatable(s.tooltipKey())));
            }
            // The tag is null for most stream settings. The card gets the title, tag, tag kind,
            // description and control.
            col.card(Component.translatable(s.titleKey()), s.tag(), s.tagKind(),
                    Component.translatable(s.descKey()), control);
        }
    }

    // ---- The settings themselves, one place each ----

    private List<Setting> streamSettings() {
        List<Setting> out = new ArrayList<>();
        // The slider works in percent from 0 to 200 in steps of 5. A stored volume of 0.75 shows
        // as 75, and moving the slider to 150 stores 1.5f. The start value goes through
        // Math.round, so a stored 0.333 starts at 33.
        out.add(new Setting("dorlalix.ui.settings.stream_volume", "dorlalix.ui.settings.stream_volume.desc",
                "dorlalix.settings.stream_volume.tooltip", null, Column.TagKind.NEUTRAL,
                () -> new KitSlider(Component.translatable("dorlalix.ui.settings.stream_volume"), 54,
                        0, 200, 5,
                        Math.round(DorlaLixClientConfig.getStreamAudioVolume() * 100),
                        v -> Component.translatable("dorlalix.ui.format.percent", v),
                        v -> DorlaLixClientConfig.setStreamAudioVolume(v / 100f))));
        // Each dropdown lists every constant of its enum and labels it through enumLabel under a
        // group name. Here the group is "position", so the labels come from
        // dorlalix.ui.settings.position.*.
        out.add(new Setting("dorlalix.ui.settings.billboard", "dorlalix.ui.settings.billboard.desc",
                "dorlalix.settings.billboard_position.tooltip", null, Column.TagKind.NEUTRAL,
                () -> new KitDropdown<>(Component.translatable("dorlalix.ui.settings.billboard"), 88,
                        List.of(DorlaLixClientConfig.WebcamPosition.values()),
                        DorlaLixClientConfig.getWebcamPosition(),
                        v -> enumLabel("position", v),
                        DorlaLixClientConfig::setWebcamPosition)));
        // This toggle writes through LiveActions.setCameraBillboard instead of a config setter,
        // unlike the indicator toggles below.
        out.add(new Setting("dorlalix.ui.settings.camera_billboard", "dorlalix.ui.settings.camera_billboard.desc",
                "dorlalix.settings.camera_billboard.tooltip", null, Column.TagKind.NEUTRAL,
                () -> new KitToggle(Component.translatable("dorlalix.ui.settings.camera_billboard"),
                        DorlaLixClientConfig.isCameraBillboard(), LiveActions::setCameraBillboard)));
        out.add(new Setting("dorlalix.ui.settings.selfview_side", "dorlalix.ui.settings.selfview_side.desc",
                "dorlalix.settings.self_view_side.tooltip", null, Column.TagKind.NEUTRAL,
                () -> new KitDropdown<>(Component.translatable("dorlalix.ui.settings.selfview_side"), 88,
                        List.of(DorlaLixClientConfig.WebcamSide.values()),
                        DorlaLixClientConfig.getWebcamSide(),
                        v -> enumLabel("side", v),
                        DorlaLixClientConfig::setWebcamSide)));
        out.add(new Setting("dorlalix.ui.settings.selfview_size", "dorlalix.ui.settings.selfview_size.desc",
                "dorlalix.settings.self_view_size.tooltip", null, Column.TagKind.NEUTRAL,
                () -> new KitDropdown<>(Component.translatable("dorlalix.ui.settings.selfview_size"), 88,
                        List.of(DorlaLixClientConfig.SelfViewSize.values()),
                        DorlaLixClientConfig.getSelfViewSize(),
                        v -> enumLabel("size", v),
                        DorlaLixClientConfig::setSelfViewSize)));
        out.add(new Setting("dorlalix.ui.settings.live_indicator", "dorlalix.ui.settings.live_indicator.desc",
                "dorlalix.settings.live_indicator.tooltip", null, Column.TagKind.NEUTRAL,
                () -> new KitToggle(Component.translatable("dorlalix.ui.settings.live_indicator"),
                        DorlaLixClientConfig.isShowLiveIndicator(), DorlaLixClientConfig::setShowLiveIndicator)));
        out.add(new Setting("dorlalix.ui.settings.mic_indicator", "dorlalix.ui.settings.mic_indicator.desc",
                "dorlalix.settings.mic_indicator.tooltip", null, Column.TagKind.NEUTRAL,
                () -> new KitToggle(Component.translatable("dorlalix.ui.settings.mic_indicator"),
                        DorlaLixClientConfig.isShowMicIndicator(), DorlaLixClientConfig::setShowMicIndicator)));
        // The menu-bar option is added only on macOS, and its card carries a macOS tag.
        if (PlatformUtil.isMacOS()) {
            out.add(new Setting("dorlalix.ui.settings.menu_bar", "dorlalix.ui.settings.menu_bar.desc",
                    "dorlalix.settings.menu_bar.tooltip", Component.translatable("dorlalix.ui.tag.macos"),
                    Column.TagKind.NEUTRAL,
                    () -> new KitToggle(Component.translatable("dorlalix.ui.settings.menu_bar"),
                            DorlaLixClientConfig.isScreenShareMenuBar(), v -> {
                                // The config value is stored first and the capture code is
                                // notified second, so the notification comes after the new value
                                // is in place.
                                DorlaLixClientConfig.setScreenShareMenuBar(v);
                                SCScreenCapture.onCaptureSettingsChanged();
                            })));
        }
        return out;
    }

    private List<Setting> gestureSettings() {
        // Built only when build() finds the gesture controller available.
        List<Setting> out = new ArrayList<>();
        out.add(new Setting("dorlalix.ui.settings.duck", "dorlalix.ui.settings.duck.desc",
                "dorlalix.settings.gesture_crouch.tooltip", null, Column.TagKind.NEUTRAL,
                () -> new KitToggle(Component.translatable("dorlalix.ui.settings.duck"),
                        DorlaLixClientConfig.isGestureCrouch(), DorlaLixClientConfig::setGestureCrouch)));
        out.add(new Setting("dorlalix.ui.settings.arm_depth", "dorlalix.ui.settings.arm_depth.desc",
                "dorlalix.settings.gesture_forward.tooltip", null, Column.TagKind.NEUTRAL,
                () -> new KitToggle(Component.translatable("dorlalix.ui.settings.arm_depth"),
                        DorlaLixClientConfig.isGestureForward(), DorlaLixClientConfig::setGestureForward)));
        // Diagnostics read and write GestureController state rather than the client config.
        out.add(new Setting("dorlalix.ui.settings.diagnostics", "dorlalix.ui.settings.diagnostics.desc",
                "dorlalix.settings.gesture_diagnostics.tooltip", null, Column.TagKind.NEUTRAL,
                () -> new KitToggle(Component.translatable("dorlalix.ui.settings.diagnostics"),
                        GestureController.isDiagnosticsEnabled(), GestureController::setDiagnostics)));
        return out;
    }

    private List<Setting> appearanceSettings() {
        List<Setting> out = new ArrayList<>();
        // One tag component is shared by both appearance entries, and both use the NEW tag kind.
        Component isNew = Component.translatable("dorlalix.ui.tag.new");
        // Choosing a theme saves the preference and then relayouts the hub, so the page is rebuilt
        // under the new theme at once. The reduce-motion toggle below saves without a relayout.
        out.add(new Setting("dorlalix.ui.settings.theme", "dorlalix.ui.settings.theme.desc",
                null, isNew, Column.TagKind.NEW,
                () -> new KitDropdown<>(Component.translatable("dorlalix.ui.settings.theme"), 88,
                        List.of(Theme.Mode.values()), HubPrefs.theme(),
                        v -> enumLabel("theme", v),
                        v -> { HubPrefs.setTheme(v); hub.relayout(); })));
        out.add(new Setting("dorlalix.ui.settings.reduce_motion", "dorlalix.ui.settings.reduce_motion.desc",
                null, isNew, Column.TagKind.NEW,
                () -> new KitToggle(Component.translatable("dorlalix.ui.settings.reduce_motion"),
                        HubPrefs.reduceMotion(), HubPrefs::setReduceMotion)));
        return out;
    }

    /** {@code dorlalix.ui.settings.<group>.<entry>} in its lang file. */
    private static Component enumLabel(String group, Enum<?> value) {
        // The constant name is lowercased with Locale.ROOT so the key doesn't change under locales
        // with unusual case rules. For example, group "side" and LEFT give
        // "dorlalix.ui.settings.side.left".
        return Component.translatable("dorlalix.ui.settings." + group + "."
                + value.name().toLowerCase(Locale.ROOT));
    }
}
