package com.dorlalix.client.ui.hub;

import com.dorlalix.client.DorlaLixClientState;
import com.dorlalix.client.config.DorlaLixClientConfig;
import com.dorlalix.client.gesture.GestureController;
import com.dorlalix.client.gesture.GesturePose;
import com.dorlalix.client.ui.kit.adapter.KitPlatform;
import com.dorlalix.client.ui.kit.adapter.UiCanvas;
import com.dorlalix.client.ui.kit.core.KitScreen;
import com.dorlalix.client.ui.kit.paint.Glyph;
import com.dorlalix.client.ui.kit.paint.Paint;
import com.dorlalix.client.ui.kit.theme.Theme;
import com.dorlalix.client.voice.VoiceClientManager;

import net.minecraft.ChatFormatting;
import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.Font;
import net.minecraft.network.chat.Component;

/**
 * In-world HUD: indicator plates stacked from the top-left.
 *
 * <p>Every state has a glyph shape next to a bold word, so it never depends on colour alone, and
 * each line sits on a backing plate so it stays readable against any world background.
 */
public final class HudIndicators {

    private HudIndicators() {
    }

    /** Left edge, plate height and vertical step between plates. */
    private static final int X = 4;
    /**
     * Plates are 11px tall and step by 13, leaving a 2px gap between stacked plates.
     */
    private static final int PLATE_H = 11;
    private static final int PITCH = 13;

    /** Whether the HUD should currently be suppressed. */
    public static boolean hidden() {
        Minecraft mc = Minecraft.getInstance();
        if (mc.player == null) {
            return true;
        }
        if (KitPlatform.hudHidden()) {
            return true;
        }
        // While a Kit screen covers the world the HUD must not float over it. A non-Kit screen
        // (chat, for example) does not hide it.
        return KitPlatform.currentScreen() instanceof KitScreen kit && kit.coversWorld();
    }

    /**
     * Draw the indicator plates from the top-left.
     *
     * @param diagnostics optional gesture-diagnostics hook, invoked below the gesture plate while the
     *                    overlay is on; it returns the height it consumed so nothing can overlap.
     */
    public static void draw(UiCanvas c, Slot diagnostics) {
        if (hidden()) {
            return;
        }
        Theme t = Theme.current();
        // Running top edge of the next plate; each drawn plate advances it by PITCH, so absent
        // states leave no gap.
        int y = 4;

        // Live broadcast - always a dot GLYPH next to the word, so the state never depends on red
        // reading as "on" for a colour-blind viewer. Shows the viewer count when there are viewers.
        if (DorlaLixClientState.isStreaming() && DorlaLixClientConfig.isShowLiveIndicator()) {
            int viewers = DorlaLixClientState.getViewerCount();
            Component label = viewers > 0
                    ? Component.translatable("dorlalix.ui.hud.live_count", viewers)
                    : Component.translatable("dorlalix.ui.hud.live");
            plate(c, y, Glyph.DISC, t.live, label, t.live, null);
            y += PITCH;
        }

        // Gesture - armed-and-waiting reads faint, a tracked pose solid.
        if (GestureController.isEnabled()) {
            GesturePose pose = GestureController.localPose();
            boolean tracking = pose != null && pose.isTracking();
            int ink = tracking ? t.accent : t.textDisabled;
            plate(c, y, tracking ? Glyph.DIAMOND : Glyph.DIAMOND_OPEN, ink,
                    Component.translatable("dorlalix.ui.hud.gesture"), tracking ? t.textHi : t.text, null);
            y += PITCH;
            if (diagnostics != null && GestureController.isDiagnosticsEnabled()) {
                // The overlay starts 2px below the gesture plate and another 2px follows its
                // reported height, so a hook returning 0 still shifts later plates by 2px.
                y += diagnostics.draw(X, y + 2) + 2;
            }
        }

        // Mic - shape + word, never bare colour: off draws nothing, muted the muted glyph, speaking
        // a disc with sound bars, idle an open ring.
        VoiceClientManager.MicState mic = VoiceClientManager.getMicState();
        // The mic plate is last, so it never advances y; anything added after it must advance y
        // first.
        if (mic != VoiceClientManager.MicState.OFF && DorlaLixClientConfig.isShowMicIndicator()) {
            boolean muted = mic == VoiceClientManager.MicState.MUTED;
            // Speaking is only asked of the voice manager when not muted, so a muted mic never
            // shows sound bars.
            boolean speaking = !muted && VoiceClientManager.isMicSpeaking();
            if (muted) {
                plate(c, y, Glyph.MUTED, t.textDisabled,
                        Component.translatable("dorlalix.ui.hud.muted"), t.text, null);
            } else {
                plate(c, y, speaking ? Glyph.DISC : Glyph.RING, speaking ? t.ok : t.textDisabled,
                        Component.translatable("dorlalix.ui.hud.mic"), speaking ? t.textHi : t.text,
                        speaking ? Glyph.BARS : null);
            }
        }
    }

    /** Per-frame height a diagnostics overlay reports back so the next plate can clear it. */
    @FunctionalInterface
    public interface Slot {
        /** Draws at the given origin; returns how many pixels it consumed. */
        int draw(int x, int y);
    }

    private static void plate(UiCanvas c, int y, Glyph glyph, int glyphInk, Component label, int labelInk,
                              Glyph trailing) {
        Font font = Paint.font();
        // The word is always bold - weight, not just ink, carries the meaning.
        Component bold = label.copy().withStyle(net.minecraft.ChatFormatting.BOLD);
        int textW = font.width(bold);
        // Width is 3px padding around each part. Example: a 7px glyph and 40px word give
        // 3+7+3+40+3 = 56; a 5px trailing glyph adds 5+3 for 64.
        int w = 3 + glyph.width + 3 + textW + 3 + (trailing == null ? 0 : trailing.width + 3);
        c.rect(X, y, w, PLATE_H, backing());
        // Glyphs are centred vertically in the 11px plate; an odd remainder rounds the glyph up by
        // integer division.
        glyph.draw(c, X + 3, y + (PLATE_H - glyph.height) / 2, glyphInk);
        int tx = X + 3 + glyph.width + 3;
        // Text sits 2px below the plate top so a font line fits inside PLATE_H.
        c.text(font, bold, tx, y + 2, labelInk, Theme.current().textShadow);
        if (trailing != null) {
            // The trailing glyph reuses the leading glyph's ink so both read as one state.
            trailing.draw(c, tx + textW + 3, y + (PLATE_H - trailing.height) / 2, glyphInk);
        }
    }

    /**
     * Outlines the self-view window, in the brighter text ink under high contrast. Returns whether
     * the frame was drawn (false while the HUD is hidden).
     */
    public static boolean selfViewFrame(UiCanvas c, int x, int y, int w, int h) {
        if (hidden()) {
            return false;
        }
        Theme t = Theme.current();
        c.outline(x - 1, y - 1, w + 2, h + 2, t.highContrast ? t.textHi : t.outline, 1);
        return true;
    }

    /** Backing plate colour from the text-background opacity, with its alpha floored at 64. */
    private static int backing() {
        // Opacity 0.1 rounds to 26 and is raised to 64; anything above 1.0 is capped at 255. The
        // result is black with only the alpha byte set.
        int a = Math.round(KitPlatform.textBackgroundOpacity() * 255);
        return Math.max(64, Math.min(255, a)) << 24;
    }
}
