/*
 * Builds the voice settings page of the hub: microphone, processing, output, routing and
 * per-player volume controls, plus a live link-status indicator in the header. Device lists are
 * read once in onShow and held in two maps that build turns into dropdowns, so devices plugged in
 * during a visit appear only on the next visit. Most widgets write straight to the client config
 * or the voice manager through callbacks. Changes that alter other widgets' state (auto gain, the
 * player filter, an outside mic-mode change noticed by tick) call hub.relayout, which runs build
 * again from current state. The player list is read from the client connection on every build.
 */
package com.dorlalix.client.ui.hub.page;

import com.dorlalix.client.ui.hub.HubHeader;
import com.dorlalix.client.ui.hub.HubPage;
import com.dorlalix.client.ui.hub.HubScreen;
import com.dorlalix.client.ui.kit.container.Column;
import com.dorlalix.client.ui.kit.paint.Glyph;
import com.dorlalix.client.ui.kit.paint.Paint;
import com.dorlalix.client.ui.kit.widget.KitDropdown;

import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;

import net.minecraft.client.multiplayer.PlayerInfo;
import net.minecraft.network.chat.Component;

public final class VoicePage extends HubPage {

    /**
     * Device id to display name, in enumeration order; a LinkedHashMap keeps that order for the
     * dropdown, and a repeated id keeps its first position but takes the later name.
     */
    private Map<String, String> mics = new LinkedHashMap<>();
    private Map<String, String> speakers = new LinkedHashMap<>();
    /**
     * Current player filter text; it survives rebuilds so the search box and the filtered rows are
     * recreated with the same query.
     */
    private String playerQuery = "";
    /** The mic mode this body was built for — tick() rebuilds when it changes. */
    private com.dorlalix.client.voice.VoiceClientManager.MicState builtMicState;

    /**
     * Starts with empty device maps; they are only filled when onShow runs.
     */
    public VoicePage(HubScreen hub) {
        super(hub);
    }

    @Override public HubScreen.PageId id() { return HubScreen.PageId.VOICE; }
    @Override public Component title() { return Component.translatable("dorlalix.ui.page.voice"); }

    @Override
    public boolean visible() {
        // Hidden in pure singleplayer.
        return !com.dorlalix.client.DorlaLixClientState.isPureSingleplayer();
    }

    @Override
    public void onShow() {
        // Enumerate devices once per visit, not per frame.
        mics = new LinkedHashMap<>();
        for (com.dorlalix.client.capture.MicDevice d
                : com.dorlalix.client.voice.VoiceClientManager.enumerateMics()) {
            // Mics are keyed by their id, while speakers below are keyed by mixer id; these keys
            // are what the setters receive when a device is picked.
            mics.put(d.id(), d.name());
        }
        speakers = new LinkedHashMap<>();
        for (com.dorlalix.client.capture.SpeakerDevice d
                : com.dorlalix.client.voice.VoiceClientManager.enumerateSpeakers()) {
            speakers.put(d.mixerId(), d.name());
        }
    }

    @Override
    public void header(HubHeader header) {
        header.title(title());
        // Right-aligned live link status, drawn from the voice manager's
        // current state. The width is capped at 170px.
        header.right(Math.min(170, header.space()), (c, x, y, w, h, mx, my) -> {
            // Runs each time the header is drawn, so the colour and text follow the manager's
            // state without any rebuild.
            com.dorlalix.client.ui.kit.theme.Theme t = com.dorlalix.client.ui.kit.theme.Theme.current();
            net.minecraft.client.gui.Font f = com.dorlalix.client.ui.kit.paint.Paint.font();
            com.dorlalix.voice.common.VoiceLinkState state =
                    com.dorlalix.client.voice.VoiceClientManager.getLinkState();
            // Green-style ok colour only when connected, the disabled text colour while
            // connecting, and the error colour for every other state.
            int dot = state == com.dorlalix.voice.common.VoiceLinkState.CONNECTED ? t.ok
                    : state == com.dorlalix.voice.common.VoiceLinkState.CONNECTING ? t.textDisabled : t.err;
            Component label = Component.literal(
                    com.dorlalix.client.voice.VoiceClientManager.describeLink());
            int labelOffset = Glyph.DOT.width + 4;
            int total = labelOffset + f.width(label);
            // Right-aligns the dot and label: with w = 170, a 6px dot and a 100px label, total is
            // 110 and drawing starts at x + 60. When the label is wider than the area, the offset
            // clamps to 0 and the label is clipped instead.
            int sx = x + Math.max(0, w - total);
            Glyph.DOT.draw(c, sx, y + (h - Glyph.DOT.height) / 2, dot);
            Paint.labelClipped(c, label, sx + labelOffset, y, h, w - labelOffset, t.text);
        });
    }

    @Override
    public void build(Column col) {
        // Recorded before any widget is made so tick can compare against the mode this body shows.
        builtMicState = com.dorlalix.client.voice.VoiceClientManager.getMicState();
        boolean under13 = com.dorlalix.client.consent.ConsentGate.isUnder13();
        // --- Input -----------------------------------------------------------
        col.section(Component.translatable("dorlalix.ui.voice.input"));
        KitDropdown<com.dorlalix.client.voice.VoiceClientManager.MicState> mic =
                new KitDropdown<>(Component.translatable("dorlalix.ui.voice.microphone"), 110,
                        List.of(com.dorlalix.client.voice.VoiceClientManager.MicState.values()),
                        com.dorlalix.client.voice.VoiceClientManager.getMicState(),
                        s -> Component.translatable("dorlalix.ui.voice.mic."
                                + s.name().toLowerCase(java.util.Locale.ROOT)),
                        com.dorlalix.client.voice.VoiceClientManager::setMicState);
        mic.setTooltip(net.minecraft.client.gui.components.Tooltip.create(
                Component.translatable(under13 ? "dorlalix.consent.under13_tooltip"
                        : "dorlalix.ui.voice.microphone.tooltip")));
        // Under-13 users cannot change the mic mode; the tooltip above is swapped to explain why.
        mic.active = !under13;
        col.row(Component.translatable("dorlalix.ui.voice.microphone"), mic);
        // With one device or fewer the dropdown is disabled and the
        // enumerator's reason is shown instead.
        boolean mismatched = com.dorlalix.client.DorlaLixClientState.isPlatformMismatched();
        // The saved device id is used as the starting choice only if it is still in the enumerated
        // list; otherwise the first device is shown.
        KitDropdown<String> input = deviceDropdown(
                Component.translatable("dorlalix.ui.voice.device"), mics,
                com.dorlalix.client.config.DorlaLixClientConfig.getVoiceInputDevice(),
                com.dorlalix.client.voice.VoiceClientManager::setMicDevice);
        // Disabled on a platform mismatch or when there is nothing to choose.
        input.active = !mismatched && mics.size() > 1;
        col.row(Component.translatable("dorlalix.ui.voice.device"), input);
        if (mismatched) {
            // Explain why the device dropdown above is disabled.
            col.notice(Column.Tone.WARN,
                    Component.translatable("dorlalix.ui.live.wrong_platform"), null);
        } else if (mics.size() <= 1) {
            // The reason text is only shown when there is no platform mismatch, so the user sees
            // one explanation, not two.
            String why = com.dorlalix.client.voice.VoiceClientManager.micUnavailableReason();
            if (why != null && !why.isEmpty()) {
                col.text(Component.literal(why), Column.Tone.DIM);
            }
        }
        // Options are raw mode strings; any value other than PUSH_TO_TALK is labelled as open mic.
        KitDropdown<String> activation = new KitDropdown<>(Component.translatable("dorlalix.ui.voice.activation"),
                110, List.of("OPEN_MIC", "PUSH_TO_TALK"),
                com.dorlalix.client.config.DorlaLixClientConfig.getVoiceActivationMode(),
                m -> Component.translatable("PUSH_TO_TALK".equals(m) ? "dorlalix.ui.voice.activation.ptt"
                        : "dorlalix.ui.voice.activation.open"),
                com.dorlalix.client.config.DorlaLixClientConfig::setVoiceActivationMode);
        activation.setTooltip(net.minecraft.client.gui.components.Tooltip.create(
                Component.translatable("dorlalix.ui.voice.activation.tooltip")));
        col.row(Component.translatable("dorlalix.ui.voice.activation"), activation);
        com.dorlalix.client.ui.kit.widget.KitToggle onStream = new com.dorlalix.client.ui.kit.widget.KitToggle(
                Component.translatable("dorlalix.ui.voice.mic_on_stream"),
                com.dorlalix.client.config.DorlaLixClientConfig.isMicOnStream(),
                com.dorlalix.client.config.DorlaLixClientConfig::setMicOnStream);
        onStream.setTooltip(net.minecraft.client.gui.components.Tooltip.create(
                Component.translatable("dorlalix.ui.voice.mic_on_stream.tooltip")));
        col.row(Component.translatable("dorlalix.ui.voice.mic_on_stream"), onStream);

        // --- Processing ------------------------------------------------------
        col.section(Component.translatable("dorlalix.ui.voice.processing"));
        // Read once per build; the gain slider's enabled state below depends on this value, which
        // is why the toggle triggers a relayout.
        boolean autoGain = com.dorlalix.client.config.DorlaLixClientConfig.isVoiceAutoGain();
        col.row(Component.translatable("dorlalix.ui.voice.auto_gain"), new com.dorlalix.client.ui.kit.widget.KitToggle(
                Component.translatable("dorlalix.ui.voice.auto_gain"), autoGain, v -> {
                    com.dorlalix.client.config.DorlaLixClientConfig.setVoiceAutoGain(v);
                    // Each processing toggle saves the setting first and then asks the voice
                    // manager to apply it, so the DSP picks up the new config value.
                    com.dorlalix.client.voice.VoiceClientManager.applyDspChange();
                    // Auto gain enables/disables the gain slider below — reflect it.
                    hub.relayout();
                }));
        // Disabled while auto gain is on.
        com.dorlalix.client.ui.kit.widget.KitSlider gain = new com.dorlalix.client.ui.kit.widget.KitSlider(
                Component.translatable("dorlalix.ui.voice.mic_gain"), 64, -30, 30, 1,
                com.dorlalix.client.config.DorlaLixClientConfig.getVoiceMicGainDb(),
                v -> Component.translatable("dorlalix.ui.format.db", v),
                com.dorlalix.client.config.DorlaLixClientConfig::setVoiceMicGainDb);
        // Gain is in decibels from -30 to +30 in steps of 1 and only editable when auto gain is
        // off.
        gain.active = !autoGain;
        gain.setTooltip(net.minecraft.client.gui.components.Tooltip.create(
                Component.translatable("dorlalix.ui.voice.mic_gain.tooltip")));
        col.row(Component.translatable("dorlalix.ui.voice.mic_gain"), gain);
        col.row(Component.translatable("dorlalix.ui.voice.noise"), new com.dorlalix.client.ui.kit.widget.KitToggle(
                Component.translatable("dorlalix.ui.voice.noise"),
                com.dorlalix.client.config.DorlaLixClientConfig.isVoiceNoiseSuppression(),
                v -> {
                    com.dorlalix.client.config.DorlaLixClientConfig.setVoiceNoiseSuppression(v);
                    com.dorlalix.client.voice.VoiceClientManager.applyDspChange();
                }));
        col.row(Component.translatable("dorlalix.ui.voice.echo"), new com.dorlalix.client.ui.kit.widget.KitToggle(
                Component.translatable("dorlalix.ui.voice.echo"),
                com.dorlalix.client.config.DorlaLixClientConfig.isVoiceAecEnabled(),
                v -> {
                    com.dorlalix.client.config.DorlaLixClientConfig.setVoiceAecEnabled(v);
                    com.dorlalix.client.voice.VoiceClientManager.applyDspChange();
                }));

        // --- Output ----------------------------------------------------------
        col.section(Component.translatable("dorlalix.ui.voice.output"));
        // Volume is stored as a fraction but edited as a percentage: a stored 0.73 shows as 73,
        // and picking 150 stores 1.5. Range is 0 to 200 percent in steps of 5.
        col.row(Component.translatable("dorlalix.ui.voice.volume"), new com.dorlalix.client.ui.kit.widget.KitSlider(
                Component.translatable("dorlalix.ui.voice.volume"), 64, 0, 200, 5,
                Math.round(com.dorlalix.client.config.DorlaLixClientConfig.getVoiceOutputVolume() * 100f),
                v -> Component.translatable("dorlalix.ui.format.percent", v),
                v -> com.dorlalix.client.config.DorlaLixClientConfig.setVoiceOutputVolume(v / 100f)));
        KitDropdown<String> speaker = deviceDropdown(Component.translatable("dorlalix.ui.voice.speaker"), speakers,
                com.dorlalix.client.config.DorlaLixClientConfig.getVoiceOutputDevice(),
                com.dorlalix.client.voice.VoiceClientManager::setSpeakerDevice);
        // Unlike the input device, the speaker dropdown is not tied to the platform check; it is
        // disabled only when there is one speaker or none.
        speaker.active = speakers.size() > 1;
        col.row(Component.translatable("dorlalix.ui.voice.speaker"), speaker);

        // --- Routing ---------------------------------------------------------
        // Routing mode: 1 = stream-bound, 0 = proximity.
        boolean streamBound = com.dorlalix.client.voice.VoiceClientManager.getRoutingMode() == 1;
        // false maps to proximity and true to stream-bound, matching the byte 0 and 1 sent to the
        // voice manager.
        com.dorlalix.client.ui.kit.widget.KitDropdown<Boolean> mode = new com.dorlalix.client.ui.kit.widget.KitDropdown<>(
                Component.translatable("dorlalix.ui.voice.mode"), 110, java.util.List.of(false, true), streamBound,
                b -> Component.translatable(b ? "dorlalix.ui.voice.mode.stream"
                        : "dorlalix.ui.voice.mode.proximity"),
                b -> com.dorlalix.client.voice.VoiceClientManager.setRoutingMode(
                        b ? (byte) 1 : (byte) 0));
        mode.setTooltip(net.minecraft.client.gui.components.Tooltip.create(
                Component.translatable("dorlalix.ui.voice.mode.tooltip")));
        col.row(Component.translatable("dorlalix.ui.voice.mode"), mode);

        col.section(Component.translatable("dorlalix.ui.voice.players"));
        // Player search, limited to 32 characters.
        net.minecraft.client.gui.components.EditBox search = com.dorlalix.client.ui.kit.widget.KitField.create(
                Component.translatable("dorlalix.ui.voice.search"), col.width(),
                Component.translatable("dorlalix.ui.voice.search_hint"), 32, playerQuery, v -> {
                    // Relayout only when the effective filter changed — not on
                    // every rebuild pass that re-emits an equal value.
                    boolean changed = !v.equals(playerQuery);
                    // playerQuery is updated even when unchanged, so the stored text always
                    // matches the box.
                    playerQuery = v;
                    // A relayout rebuilds the body, which reads playerQuery again to filter the
                    // player rows.
                    if (changed) hub.relayout();
                });
        col.full(search);
        // Built from the query stored before this build, so rows shown always match the text
        // placed in the box.
        com.dorlalix.client.ui.kit.model.SearchFilter filter =
                new com.dorlalix.client.ui.kit.model.SearchFilter(playerQuery);
        java.util.List<Player> players = players();
        int shown = 0;
        // Players arrive sorted with self first; each matching one gets its own volume slider.
        for (Player p : players) {
            if (!filter.matches(p.name())) continue;
            shown++;
            Component label = p.self()
                    ? Component.translatable("dorlalix.ui.voice.you", p.name())
                    : Component.literal(p.name());
            // The callback captures this row's player, so each slider writes the volume for its
            // own UUID, using the same percent-to-fraction scaling as the main volume.
            col.row(label, new com.dorlalix.client.ui.kit.widget.KitSlider(label, 64, 0, 200, 5,
                    Math.round(com.dorlalix.client.config.DorlaLixClientConfig.getVoicePlayerVolume(p.id()) * 100f),
                    v -> Component.translatable("dorlalix.ui.format.percent", v),
                    v -> com.dorlalix.client.config.DorlaLixClientConfig.setVoicePlayerVolume(p.id(), v / 100f)));
        }
        // "Nobody here" and "nobody matches" are opposite situations; a 0-row
        // scroll area tells the user neither.
        if (players.isEmpty()) {
            // No players at all, either because no connection exists or because no profile gave a
            // UUID.
            col.text(Component.translatable("dorlalix.ui.voice.no_players"), Column.Tone.DIM, true);
        } else if (shown == 0) {
            // Players exist but the filter hides all of them; the message includes the query.
            col.text(Component.translatable("dorlalix.ui.settings.no_results", playerQuery),
                    Column.Tone.DIM, true);
        }
    }

    /**
     * Device dropdown over an id-to-name map. Starts on the current id when it
     * is present, otherwise on the first device (or nothing when empty).
     */
    private static com.dorlalix.client.ui.kit.widget.KitDropdown<String> deviceDropdown(
            Component name, Map<String, String> devices, String current,
            java.util.function.Consumer<String> onPick) {
        // Copying the keys keeps map order, so the dropdown lists devices as they were enumerated.
        java.util.List<String> ids = new java.util.ArrayList<>(devices.keySet());
        // Falls back to the first device when the saved id is absent, and to null when the map is
        // empty.
        String initial = ids.contains(current) ? current : (ids.isEmpty() ? null : ids.get(0));
        // Label text falls back to the raw id when the map has no entry for it.
        return new com.dorlalix.client.ui.kit.widget.KitDropdown<>(name, 130, ids, initial,
                id -> Component.literal(devices.getOrDefault(id, id)), onPick);
    }

    /**
     * Row data for one online player; self marks the local player so it can be pinned and
     * labelled.
     */
    private record Player(UUID id, String name, boolean self) {
    }

    /**
     * Online players via {@link PlayerInfo}. The profile accessors are looked up
     * reflectively so both record-style {@code id()}/{@code name()} and
     * {@code getId()}/{@code getName()} work.
     */
    private static java.util.List<Player> players() {
        java.util.List<Player> out = new java.util.ArrayList<>();
        net.minecraft.client.Minecraft mc = net.minecraft.client.Minecraft.getInstance();
        // Outside a connection there is nobody to list, so an empty list is returned and build
        // shows the no-players text.
        if (mc.getConnection() == null) return out;
        // Null when there is no local player entity; no id then equals it, so no row is marked as
        // self.
        UUID self = mc.player != null ? mc.player.getUUID() : null;
        for (PlayerInfo info : mc.getConnection().getOnlinePlayers()) {
            Object profile = info.getProfile();
            Object idObj = invokeFirst(profile, "id", "getId");
            // Entries whose profile yields no UUID under either accessor name are skipped, since
            // volumes are stored per UUID.
            if (!(idObj instanceof UUID id)) continue;
            Object nameObj = invokeFirst(profile, "name", "getName");
            // A blank or missing name falls back to the first 8 characters of the UUID string.
            String name = nameObj instanceof String s && !s.isBlank() ? s : id.toString().substring(0, 8);
            out.add(new Player(id, name, id.equals(self)));
        }
        // Self pinned first, then alphabetical.
        out.sort(java.util.Comparator.comparing((Player p) -> !p.self())
                .thenComparing(p -> p.name().toLowerCase(java.util.Locale.ROOT)));
        return out;
    }

    /**
     * Tries each public no-argument method name in turn on the target's runtime class and returns
     * the first successful result.
     */
    private static Object invokeFirst(Object target, String... methodNames) {
        for (String m : methodNames) {
            try {
                // An exception thrown inside the called method also surfaces as a
                // ReflectiveOperationException, so it falls through to the next name.
                return target.getClass().getMethod(m).invoke(target);
            } catch (ReflectiveOperationException ignored) {
                // Try the next spelling.
            }
        }
        // None of the names worked; callers treat null as unusable data.
        return null;
    }

    @Override
    public void tick() {
        // Rebuild when the mic mode was changed elsewhere.
        if (builtMicState != null && builtMicState != com.dorlalix.client.voice.VoiceClientManager.getMicState()) {
            // The rebuild sets builtMicState to the new mode, so this fires once per change;
            // before the first build the field is null and nothing happens.
            hub.relayout();
        }
    }
}
