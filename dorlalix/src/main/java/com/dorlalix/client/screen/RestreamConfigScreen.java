/*
 * Collects an ingest URL and a stream key. Go live sends them to the server in a RestreamC2S
 * packet, marks the client's restream status as STARTING and returns to the parent screen. The
 * layout hangs off fieldsTop, which init sets and extractRenderState reuses to place the title and
 * the labels above each field, so init has to run before drawing.
 */
package com.dorlalix.client.screen;

import com.dorlalix.client.DorlaLixEntitlementState;
import com.dorlalix.loader.DorlaLixClientLoaderAdapter;
import com.dorlalix.network.payloads.RestreamC2S;

import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.GuiGraphicsExtractor;
import net.minecraft.client.gui.components.Button;
import net.minecraft.client.gui.components.EditBox;
import net.minecraft.client.gui.screens.Screen;
import net.minecraft.network.chat.Component;

/**
 * Configuration screen for YouTube re-streaming.
 */
public class RestreamConfigScreen extends DorlaLixScreen {

    private static final int FIELD_WIDTH  = 280;
    private static final int TITLE_COLOR  = 0xFFFFD700;
    private static final int LABEL_COLOR  = 0xFFBBBBBB;

    private final Screen parent;

    private EditBox ingestUrlBox;
    private EditBox streamKeyBox;
    private int fieldsTop;

    public RestreamConfigScreen(Screen parent) {
        super(Component.literal("Stream to YouTube"));
        this.parent = parent;
    }

    @Override
    protected void init() {
        // Fields are centred horizontally, and fieldsTop puts the URL box 30 pixels above
        // mid-screen. The key box sits 44 pixels below it and the button row 88 pixels below it.
        int x = (width - FIELD_WIDTH) / 2;
        fieldsTop = height / 2 - 30;

        ingestUrlBox = new EditBox(font, x, fieldsTop, FIELD_WIDTH, 20,
                Component.literal("YouTube ingest URL"));
        ingestUrlBox.setMaxLength(512);
        ingestUrlBox.setHint(Component.literal("rtmp://a.rtmp.youtube.com/live2"));
        // The box starts filled with the same value its hint shows, so the hint only appears if
        // the user clears it.
        ingestUrlBox.setValue("rtmp://a.rtmp.youtube.com/live2");
        addRenderableWidget(ingestUrlBox);

        streamKeyBox = new EditBox(font, x, fieldsTop + 44, FIELD_WIDTH, 20,
                Component.literal("YouTube stream key"));
        streamKeyBox.setMaxLength(256);
        streamKeyBox.setHint(Component.literal("xxxx-xxxx-xxxx-xxxx-xxxx"));
        addRenderableWidget(streamKeyBox);

        // Each button is (280 − 4) / 2 = 138 pixels wide, and Cancel starts at x + 142, leaving a
        // 4 pixel gap between them.
        int halfWidth = (FIELD_WIDTH - 4) / 2;
        addRenderableWidget(Button.builder(Component.literal("Go live"), btn -> goLive())
                .bounds(x, fieldsTop + 88, halfWidth, 20).build());
        addRenderableWidget(Button.builder(Component.literal("Cancel"),
                btn -> Minecraft.getInstance().gui.setScreen(parent))
                .bounds(x + FIELD_WIDTH - halfWidth, fieldsTop + 88, halfWidth, 20).build());
    }

    private void goLive() {
        String url = ingestUrlBox.getValue().trim();
        String key = streamKeyBox.getValue().trim();
        // If either field is blank or holds only whitespace, the button does nothing: no message
        // appears and the screen stays open.
        if (url.isEmpty() || key.isEmpty()) return;

        // The packet carries the trimmed values. The local status is set to STARTING straight
        // after sending, without waiting for any reply from the server.
        DorlaLixClientLoaderAdapter.INSTANCE.sendToServer(new RestreamC2S(true, url, key));
        DorlaLixEntitlementState.setRestreamStatus("STARTING");
        Minecraft.getInstance().gui.setScreen(parent);
    }

    @Override
    public void extractRenderState(GuiGraphicsExtractor graphics, int mouseX, int mouseY, float partialTick) {
        super.extractRenderState(graphics, mouseX, mouseY, partialTick);

        // Recomputes the same x as init so the labels line up with the field edges; each label
        // sits 12 pixels above its 20 pixel field.
        int x = (width - FIELD_WIDTH) / 2;
        graphics.centeredText(font,
                Component.literal("Stream to YouTube").withStyle(s -> s.withBold(true)),
                width / 2, fieldsTop - 30, TITLE_COLOR);

        graphics.text(font, Component.literal("YouTube ingest URL"),
                x, fieldsTop - 12, LABEL_COLOR, false);
        graphics.text(font, Component.literal("Stream key (kept private)"),
                x, fieldsTop + 32, LABEL_COLOR, false);
    }

    @Override
    public boolean isPauseScreen() { return false; }
}
