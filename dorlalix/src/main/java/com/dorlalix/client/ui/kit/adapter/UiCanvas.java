package com.dorlalix.client.ui.kit.adapter;

import net.minecraft.client.gui.Font;
import net.minecraft.client.gui.GuiGraphicsExtractor;
import net.minecraft.client.gui.components.Renderable;
import net.minecraft.network.chat.Component;
import net.minecraft.util.FormattedCharSequence;

/**
 * Paint surface over the GUI render state. Wraps the {@code GuiGraphicsExtractor} behind one
 * reused instance so paint code goes through a single place.
 */
public final class UiCanvas {

    /**
     * ONE reused instance for all draws on the render thread. A paint layer balances what it
     * opens: every {@link #pushClip} has a {@link #popClip}, and {@link #beginOverlay} is
     * depth-tracked.
     */
    private static final UiCanvas SHARED = new UiCanvas();
    /**
     * This is the extractor for the current frame, and shared swaps it.
     */
    private GuiGraphicsExtractor g;
    /** Overlay nesting depth within the current extractor; {@link #endOverlay} pops only while nonzero. */
    private int overlays;

    private UiCanvas() {}

    /**
     * The shared canvas bound to {@code graphics}. Rebinding to a NEW extractor resets the
     * overlay depth.
     */
    public static UiCanvas shared(GuiGraphicsExtractor graphics) {
        // The comparison is by identity. Widgets drawn with the same extractor in one frame keep
        // the overlay depth; a different extractor starts again at 0.
        if (SHARED.g != graphics) {
            SHARED.g = graphics;
            SHARED.overlays = 0;
        }
        return SHARED;
    }

    /** A filled rect, [x0,x1) x [y0,y1). Zero-area and fully-transparent rects emit nothing. */
    public void fill(int x0, int y0, int x1, int y1, int argb) {
        // Alpha is the top byte, so 0x00FF0000 draws nothing. Inverted or empty ranges (x1 <= x0
        // or y1 <= y0) are skipped as well.
        if (x1 > x0 && y1 > y0 && (argb >>> 24) != 0) {
            g.fill(x0, y0, x1, y1, argb);
        }
    }

    /** A filled rect from origin + size. */
    public void rect(int x, int y, int w, int h, int argb) {
        fill(x, y, x + w, y + h, argb);
    }

    /** A 1..N pixel rectangle outline (four edge fills). */
    public void outline(int x, int y, int w, int h, int argb, int t) {
        // The top and bottom edges span the full width, and the sides fill only between them, so
        // no corner is painted twice. For w=10, h=6, t=1: the top covers rows 0..1, the bottom
        // 5..6, and the sides 1..5.
        fill(x, y, x + w, y + t, argb);
        fill(x, y + h - t, x + w, y + h, argb);
        fill(x, y + t, x + t, y + h - t, argb);
        fill(x + w - t, y + t, x + w, y + h - t, argb);
    }

    /** Component label, no shadow. */
    public void text(Font font, Component text, int x, int y, int argb) {
        g.text(font, text, x, y, argb, false);
    }

    /** Pre-split line, no shadow. */
    public void text(Font font, FormattedCharSequence text, int x, int y, int argb) {
        g.text(font, text, x, y, argb, false);
    }

    /** Plain string, no shadow. */
    public void text(Font font, String text, int x, int y, int argb) {
        g.text(font, text, x, y, argb, false);
    }

    /** 1px-offset shadow in {@code shadowArgb} (skipped when alpha==0), then the text. */
    public void text(Font font, Component text, int x, int y, int argb, int shadowArgb) {
        if ((shadowArgb >>> 24) != 0) {
            // The shadow is drawn first so the text lands on top of it.
            g.text(font, text, x + 1, y + 1, shadowArgb, false);
        }
        g.text(font, text, x, y, argb, false);
    }

    public void text(Font font, FormattedCharSequence text, int x, int y, int argb, int shadowArgb) {
        if ((shadowArgb >>> 24) != 0) {
            g.text(font, text, x + 1, y + 1, shadowArgb, false);
        }
        g.text(font, text, x, y, argb, false);
    }

    public void text(Font font, String text, int x, int y, int argb, int shadowArgb) {
        if ((shadowArgb >>> 24) != 0) {
            g.text(font, text, x + 1, y + 1, shadowArgb, false);
        }
        g.text(font, text, x, y, argb, false);
    }

    /** Open a clip rect. Balance every push with {@link #popClip}. */
    public void pushClip(int x0, int y0, int x1, int y1) {
        // Math.max turns an inverted rect into a zero-area scissor instead of a negative one.
        g.enableScissor(x0, y0, Math.max(x0, x1), Math.max(y0, y1));
    }

    /** Close the most recent {@link #pushClip}. */
    public void popClip() {
        g.disableScissor();
    }

    /** Start a new overlay stratum (for tooltips/popups drawn after the content). */
    public void beginOverlay() {
        overlays++;
        // nextStratum places everything drawn afterwards above the content already emitted.
        g.nextStratum();
    }

    /**
     * Close the most recent {@link #beginOverlay}. A stratum cannot be popped, so this only
     * tracks depth; {@link #shared} resets it when bound to a new extractor.
     */
    public void endOverlay() {
        // Extra endOverlay calls cannot drive the depth below zero.
        if (overlays > 0) {
            overlays--;
        }
    }

    /** Draw any {@code Renderable} child through this canvas. */
    public void drawChild(Renderable child, int mouseX, int mouseY, float partialTick) {
        // The child draws on the raw extractor, bypassing this canvas's alpha and area checks.
        child.extractRenderState(g, mouseX, mouseY, partialTick);
    }
}
