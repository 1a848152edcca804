package com.dorlalix.client.ui.hub;

import com.dorlalix.client.DorlaLixClientState;
import com.dorlalix.client.ui.kit.adapter.UiCanvas;
import com.dorlalix.client.ui.kit.paint.Glyph;
import com.dorlalix.client.ui.kit.paint.Paint;
import com.dorlalix.client.ui.kit.theme.Theme;
import com.dorlalix.client.voice.VoiceClientManager;

import net.minecraft.client.gui.Font;
import net.minecraft.network.chat.Component;

/** Live-status line in the hub header's right slot: dot + label, or the LIVE pill + counts.
 *  Every indicator is a DOT + label text, never colour alone; while the learner is mirroring
 *  it shows the mirror label in the ok colour. */
public final class LiveStatus {

    /** Widest the status line may take in the header. */
    private static final int MAX_W = 190;

    private LiveStatus() {}

    /** Mount the live-status line into {@code header}'s right slot. */
    public static void header(HubHeader header) {
        // Width is capped at 190px even if the header offers more room.
        header.right(Math.min(MAX_W, header.space()), (c, x, y, w, h, mx, my) -> draw(c, x, y, w, h));
    }

    static void draw(UiCanvas c, int x, int y, int w, int h) {
        Theme t = Theme.current();
        Font f = Paint.font();
        // The mirror label wins over everything else, but only while a camera or screen track is
        // actually on.
        boolean mirror = DorlaLixClientState.isLocalMirror()
                && (DorlaLixClientState.isCameraOn() || DorlaLixClientState.isScreenSharing());
        if (mirror) {
            dotLabel(c, f, x, y, w, h, t.ok, Component.translatable("dorlalix.ui.live.status.mirror"), t.text);
            return;
        }
        if (DorlaLixClientState.isStreaming()) {
            Component counts = DorlaLixClientState.isWebSharingActive()
                    ? Component.translatable("dorlalix.ui.live.status.counts_web",
                    DorlaLixClientState.getViewerCount(), DorlaLixClientState.getWebViewerCount())
                    : Component.translatable("dorlalix.ui.live.status.counts",
                    DorlaLixClientState.getViewerCount());
            // LIVE as a filled PILL with a dot inside; the counts sit outside it, 4px to the right.
            final int pad = 4;
            Component live = Component.translatable("dorlalix.ui.live.status.live");
            // Pill width is dot, 3px gap, label, plus 4px padding each side; the counts text is
            // placed 4px after the pill.
            int pillW = Glyph.DOT.width + 3 + f.width(live) + pad * 2;
            int total = pillW + 4 + f.width(counts);
            // Right-aligned in the slot; when content is wider than the slot it starts at x and
            // overflows right rather than left.
            int px = x + Math.max(0, w - total);
            // The pill is 12px tall, centred vertically; the 1px outer rect in live colour forms
            // its border around the fill.
            int py = y + (h - 12) / 2;
            c.rect(px, py, pillW, 12, t.live);
            c.rect(px + 1, py + 1, pillW - 2, 10, t.liveFill);
            Glyph.DOT.draw(c, px + pad, py + 3, t.live);
            // LIVE text is drawn with -1, which is opaque white in ARGB.
            c.text(f, live, px + pad + Glyph.DOT.width + 3, py + 2, -1, t.textShadow);
            c.text(f, counts, px + pillW + 4, y + (h - 8) / 2, t.text, t.textShadow);
            return;
        }
        VoiceClientManager.MicState mic = VoiceClientManager.getMicState();
        if (mic == VoiceClientManager.MicState.LIVE) {
            dotLabel(c, f, x, y, w, h, t.ok, Component.translatable("dorlalix.ui.live.status.mic_on"), t.text);
        } else if (mic == VoiceClientManager.MicState.MUTED) {
            dotLabel(c, f, x, y, w, h, t.textDisabled, Component.translatable("dorlalix.ui.live.status.mic_muted"), t.text);
        } else {
            dotLabel(c, f, x, y, w, h, t.textDisabled, Component.translatable("dorlalix.ui.live.status.idle"), t.text);
        }
    }

    private static void dotLabel(UiCanvas c, Font f, int x, int y, int w, int h, int dot, Component label, int ink) {
        // Dot, 4px gap, label; right-aligned the same way as the pill, with text centred assuming
        // an 8px line.
        int total = Glyph.DOT.width + 4 + f.width(label);
        int lx = x + Math.max(0, w - total);
        Glyph.DOT.draw(c, lx, y + (h - Glyph.DOT.height) / 2, dot);
        c.text(f, label, lx + Glyph.DOT.width + 4, y + (h - 8) / 2, ink, Theme.current().textShadow);
    }
}
