package com.dorlalix.client.screen;

import com.dorlalix.client.config.DorlaLixClientConfig;

import java.util.ArrayList;
import java.util.Comparator;
import java.util.List;
import java.util.Locale;
import java.util.UUID;

import net.minecraft.client.gui.GuiGraphicsExtractor;
import net.minecraft.client.gui.components.Button;
import net.minecraft.client.multiplayer.PlayerInfo;
import net.minecraft.client.gui.screens.Screen;
import net.minecraft.network.chat.Component;

/**
 * Per-player voice volume with vanilla sliders: one 0..200 % slider per online player, stored
 * through {@link DorlaLixClientConfig#setVoicePlayerVolume}, the same list as the hub's voice
 * page (the local player first, marked as you). The list scrolls with the mouse wheel a row at a
 * time.
 */
public class VoicePlayerVolumeScreen extends DorlaLixScreen {

    private static final int FORM_WIDTH = 300;
    private static final int ROW = 24;
    private static final int TOP = 34;

    private final Screen parent;
    /** Index of the first player row shown. */
    private int firstRow;
    private int rowCount;
    private int visibleRows;

    public VoicePlayerVolumeScreen(Screen parent) {
        super(Component.translatable("dorlalix.ui.voice.players"));
        this.parent = parent;
    }

    @Override
    protected void init() {
        int left = this.width / 2 - FORM_WIDTH / 2;
        List<Entry> players = players();
        rowCount = players.size();
        // Rows fill the space between the title and the Done button.
        visibleRows = Math.max(1, (this.height - TOP - 40) / ROW);
        firstRow = Math.max(0, Math.min(firstRow, rowCount - visibleRows));
        int y = TOP;
        for (int i = firstRow; i < Math.min(rowCount, firstRow + visibleRows); i++) {
            Entry p = players.get(i);
            addRenderableWidget(new VoiceChatSettingsScreen.IntSlider(left, y, FORM_WIDTH, 0, 200,
                    Math.round(DorlaLixClientConfig.getVoicePlayerVolume(p.id()) * 100f),
                    v -> (p.self() ? Component.translatable("dorlalix.ui.voice.you", p.name())
                                    : Component.literal(p.name()))
                            .append(Component.literal(": "))
                            .append(Component.translatable("dorlalix.ui.format.percent", v)),
                    v -> DorlaLixClientConfig.setVoicePlayerVolume(p.id(), v / 100f)));
            y += ROW;
        }
        addRenderableWidget(Button.builder(Component.translatable("gui.done"), b -> minecraft.gui.setScreen(parent))
                .bounds(left, this.height - 28, FORM_WIDTH, 20).build());
    }

    @Override
    public boolean mouseScrolled(double mouseX, double mouseY, double scrollX, double scrollY) {
        int next = Math.max(0, Math.min(firstRow - (int) Math.signum(scrollY), rowCount - visibleRows));
        if (next != firstRow) {
            firstRow = next;
            rebuildWidgets();
            return true;
        }
        return super.mouseScrolled(mouseX, mouseY, scrollX, scrollY);
    }

    @Override
    public void extractRenderState(GuiGraphicsExtractor graphics, int mouseX, int mouseY, float partialTick) {
        super.extractRenderState(graphics, mouseX, mouseY, partialTick);
        graphics.centeredText(this.font, this.title, this.width / 2, 14, 0xFFFFFFFF);
        if (rowCount == 0) {
            graphics.centeredText(this.font, Component.translatable("dorlalix.ui.voice.no_players"),
                    this.width / 2, TOP + 6, 0xFF888888);
        }
    }

    @Override
    public void onClose() {
        minecraft.gui.setScreen(parent);
    }

    private record Entry(UUID id, String name, boolean self) {
    }

    /**
     * The online players, the local one first, then by name. The profile accessors are looked up reflectively,
     * so both the record-style {@code id()}/{@code name()} and {@code getId()}/{@code getName()}
     * spellings work.
     */
    private List<Entry> players() {
        List<Entry> out = new ArrayList<>();
        if (minecraft.getConnection() == null) return out;
        UUID self = minecraft.player != null ? minecraft.player.getUUID() : null;
        for (PlayerInfo info : minecraft.getConnection().getOnlinePlayers()) {
            Object profile = info.getProfile();
            if (!(invokeFirst(profile, "id", "getId") instanceof UUID id)) continue;
            Object name = invokeFirst(profile, "name", "getName");
            out.add(new Entry(id, name instanceof String s && !s.isBlank() ? s : id.toString().substring(0, 8),
                    id.equals(self)));
        }
        out.sort(Comparator.comparing((Entry p) -> !p.self())
                .thenComparing(p -> p.name().toLowerCase(Locale.ROOT)));
        return out;
    }

    private static Object invokeFirst(Object target, String... methodNames) {
        for (String m : methodNames) {
            try {
                return target.getClass().getMethod(m).invoke(target);
            } catch (ReflectiveOperationException ignored) {
                // Try the next spelling.
            }
        }
        return null;
    }
}
