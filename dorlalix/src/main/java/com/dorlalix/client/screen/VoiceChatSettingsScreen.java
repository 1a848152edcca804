package com.dorlalix.client.screen;

import com.dorlalix.client.DorlaLixClientState;
import com.dorlalix.client.capture.MicDevice;
import com.dorlalix.client.capture.SpeakerDevice;
import com.dorlalix.client.config.DorlaLixClientConfig;
import com.dorlalix.client.consent.ConsentGate;
import com.dorlalix.client.voice.VoiceClientManager;
import com.dorlalix.voice.common.VoiceProtocol;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.function.IntConsumer;
import java.util.function.IntFunction;

import net.minecraft.client.gui.GuiGraphicsExtractor;
import net.minecraft.client.gui.components.AbstractSliderButton;
import net.minecraft.client.gui.components.AbstractWidget;
import net.minecraft.client.gui.components.Button;
import net.minecraft.client.gui.components.CycleButton;
import net.minecraft.client.gui.components.Tooltip;
import net.minecraft.client.gui.screens.Screen;
import net.minecraft.network.chat.Component;

/**
 * Voice chat settings with vanilla widgets: mic mode and activation, input and output devices,
 * processing (auto gain, mic gain, noise suppression, echo cancellation), output volume, routing
 * and whether the mic goes into the stream. Every change is saved at once through
 * {@link DorlaLixClientConfig} or {@link VoiceClientManager}, as the hub's voice page does.
 */
public class VoiceChatSettingsScreen extends DorlaLixScreen {

    private static final int FORM_WIDTH = 300;
    private static final int GAP = 4;
    private static final int HALF = (FORM_WIDTH - GAP) / 2;
    private static final int ROW = 24;

    private final Screen parent;
    /** Device id to display name, enumerated once when the screen opens, not on every rebuild. */
    private Map<String, String> mics;
    private Map<String, String> speakers;

    public VoiceChatSettingsScreen(Screen parent) {
        super(Component.translatable("dorlalix.ui.page.voice"));
        this.parent = parent;
    }

    @Override
    protected void init() {
        if (mics == null) {
            mics = new LinkedHashMap<>();
            for (MicDevice d : VoiceClientManager.enumerateMics()) mics.put(d.id(), d.name());
            speakers = new LinkedHashMap<>();
            for (SpeakerDevice d : VoiceClientManager.enumerateSpeakers()) speakers.put(d.mixerId(), d.name());
        }
        int left = this.width / 2 - FORM_WIDTH / 2;
        int right = left + HALF + GAP;
        // Six rows, a 4 px gap and Done; kept below the title at y 14.
        int y = Math.max(34, this.height / 2 - (ROW * 6 + 4 + 20) / 2);

        // Input: mic mode and activation.
        boolean under13 = ConsentGate.isUnder13();
        CycleButton<VoiceClientManager.MicState> mic = CycleButton.builder(
                        (VoiceClientManager.MicState s) -> Component.translatable(
                                "dorlalix.ui.voice.mic." + s.name().toLowerCase(Locale.ROOT)),
                        VoiceClientManager.getMicState())
                .withValues(VoiceClientManager.MicState.values())
                .create(left, y, HALF, 20, Component.translatable("dorlalix.ui.voice.microphone"),
                        (b, v) -> VoiceClientManager.setMicState(v));
        // Under-13 users cannot change the mic mode; the tooltip says why.
        mic.active = !under13;
        addRenderableWidget(tip(mic, under13 ? "dorlalix.consent.under13_tooltip"
                : "dorlalix.ui.voice.microphone.tooltip"));
        addRenderableWidget(tip(CycleButton.builder(
                        (String m) -> Component.translatable("PUSH_TO_TALK".equals(m)
                                ? "dorlalix.ui.voice.activation.ptt" : "dorlalix.ui.voice.activation.open"),
                        DorlaLixClientConfig.getVoiceActivationMode())
                .withValues(List.of("OPEN_MIC", "PUSH_TO_TALK"))
                .create(right, y, HALF, 20, Component.translatable("dorlalix.ui.voice.activation"),
                        (b, v) -> DorlaLixClientConfig.setVoiceActivationMode(v)),
                "dorlalix.ui.voice.activation.tooltip"));
        y += ROW;

        // Devices. With only the "Default" entry there is nothing to choose; on a platform
        // mismatch the mic cannot be opened at all.
        CycleButton<String> input = deviceButton(left, y, Component.translatable("dorlalix.ui.voice.device"),
                mics, DorlaLixClientConfig.getVoiceInputDevice());
        input.active = !DorlaLixClientState.isPlatformMismatched() && mics.size() > 1;
        addRenderableWidget(input);
        CycleButton<String> output = deviceButton(right, y, Component.translatable("dorlalix.ui.voice.speaker"),
                speakers, DorlaLixClientConfig.getVoiceOutputDevice());
        output.active = speakers.size() > 1;
        addRenderableWidget(output);
        y += ROW;

        // Processing: auto gain switches the manual gain off, so a change rebuilds the form.
        boolean autoGain = DorlaLixClientConfig.isVoiceAutoGain();
        addRenderableWidget(CycleButton.onOffBuilder(autoGain)
                .create(left, y, HALF, 20, Component.translatable("dorlalix.ui.voice.auto_gain"),
                        (b, v) -> {
                            DorlaLixClientConfig.setVoiceAutoGain(v);
                            VoiceClientManager.applyDspChange();
                            rebuildWidgets();
                        }));
        IntSlider gain = new IntSlider(right, y, HALF, -30, 30, DorlaLixClientConfig.getVoiceMicGainDb(),
                v -> Component.translatable("dorlalix.ui.voice.mic_gain").append(Component.literal(": "))
                        .append(Component.translatable("dorlalix.ui.format.db", v)),
                DorlaLixClientConfig::setVoiceMicGainDb);
        gain.active = !autoGain;
        addRenderableWidget(tip(gain, "dorlalix.ui.voice.mic_gain.tooltip"));
        y += ROW;
        addRenderableWidget(CycleButton.onOffBuilder(DorlaLixClientConfig.isVoiceNoiseSuppression())
                .create(left, y, HALF, 20, Component.translatable("dorlalix.ui.voice.noise"),
                        (b, v) -> {
                            DorlaLixClientConfig.setVoiceNoiseSuppression(v);
                            VoiceClientManager.applyDspChange();
                        }));
        addRenderableWidget(CycleButton.onOffBuilder(DorlaLixClientConfig.isVoiceAecEnabled())
                .create(right, y, HALF, 20, Component.translatable("dorlalix.ui.voice.echo"),
                        (b, v) -> {
                            DorlaLixClientConfig.setVoiceAecEnabled(v);
                            VoiceClientManager.applyDspChange();
                        }));
        y += ROW;

        // Output volume (0..200 %) and routing (1 = stream-bound, 0 = proximity).
        addRenderableWidget(new IntSlider(left, y, HALF, 0, 200,
                Math.round(DorlaLixClientConfig.getVoiceOutputVolume() * 100f),
                v -> Component.translatable("dorlalix.ui.voice.volume").append(Component.literal(": "))
                        .append(Component.translatable("dorlalix.ui.format.percent", v)),
                v -> DorlaLixClientConfig.setVoiceOutputVolume(v / 100f)));
        addRenderableWidget(tip(CycleButton.builder(
                        (Boolean b) -> Component.translatable(b ? "dorlalix.ui.voice.mode.stream"
                                : "dorlalix.ui.voice.mode.proximity"),
                        VoiceClientManager.getRoutingMode() == VoiceProtocol.MODE_STREAM_BOUND)
                .withValues(List.of(false, true))
                .create(right, y, HALF, 20, Component.translatable("dorlalix.ui.voice.mode"),
                        (b, v) -> VoiceClientManager.setRoutingMode(
                                v ? VoiceProtocol.MODE_STREAM_BOUND : VoiceProtocol.MODE_PROXIMITY)),
                "dorlalix.ui.voice.mode.tooltip"));
        y += ROW;

        addRenderableWidget(tip(CycleButton.onOffBuilder(DorlaLixClientConfig.isMicOnStream())
                .create(left, y, FORM_WIDTH, 20, Component.translatable("dorlalix.ui.voice.mic_on_stream"),
                        (b, v) -> DorlaLixClientConfig.setMicOnStream(v)),
                "dorlalix.ui.voice.mic_on_stream.tooltip"));
        y += ROW + 4;

        addRenderableWidget(Button.builder(Component.translatable("gui.done"), b -> minecraft.gui.setScreen(parent))
                .bounds(left, y, FORM_WIDTH, 20).build());
    }

    /**
     * A device picker over an id-to-name map. Starts on the saved id when it is still there,
     * otherwise on the first entry (the synthetic "Default").
     */
    private CycleButton<String> deviceButton(int x, int y, Component name, Map<String, String> devices,
                                             String current) {
        List<String> ids = new ArrayList<>(devices.keySet());
        String initial = ids.contains(current) ? current : ids.get(0);
        boolean isMic = devices == mics;
        return CycleButton.builder((String id) -> Component.literal(devices.getOrDefault(id, id)), initial)
                .withValues(ids)
                .create(x, y, HALF, 20, name, (b, v) -> {
                    if (isMic) {
                        VoiceClientManager.setMicDevice(v);
                    } else {
                        VoiceClientManager.setSpeakerDevice(v);
                    }
                });
    }

    @Override
    public void extractRenderState(GuiGraphicsExtractor graphics, int mouseX, int mouseY, float partialTick) {
        super.extractRenderState(graphics, mouseX, mouseY, partialTick);
        graphics.centeredText(this.font, this.title, this.width / 2, 14, 0xFFFFFFFF);
    }

    private static <T extends AbstractWidget> T tip(T widget, String key) {
        widget.setTooltip(Tooltip.create(Component.translatable(key)));
        return widget;
    }

    @Override
    public void onClose() {
        minecraft.gui.setScreen(parent);
    }

    /** Vanilla slider over whole numbers in [min, max]. */
    static final class IntSlider extends AbstractSliderButton {

        private final int min;
        private final int max;
        private final IntFunction<Component> label;
        private final IntConsumer onApply;

        IntSlider(int x, int y, int w, int min, int max, int current,
                  IntFunction<Component> label, IntConsumer onApply) {
            super(x, y, w, 20, Component.empty(),
                    (Math.clamp(current, min, max) - min) / (double) (max - min));
            this.min = min;
            this.max = max;
            this.label = label;
            this.onApply = onApply;
            // The message needs the label function, which is only set after the super call.
            updateMessage();
        }

        private int actual() {
            return (int) Math.round(min + value * (max - min));
        }

        @Override
        protected void updateMessage() {
            setMessage(label.apply(actual()));
        }

        @Override
        protected void applyValue() {
            onApply.accept(actual());
        }
    }
}
