// Stand-in for the host (26.x GUI render-state extractor): collects the GUI draws of one frame and
// paints them into a java.awt.image.BufferedImage. As in the game, draws are grouped in strata
// (nextStratum starts one above everything so far) and inside a stratum all text lands above the
// shapes and blits. Scissor rectangles clip; blits read the textures of the client's texture manager.
package net.minecraft.client.gui;

import java.awt.AlphaComposite;
import java.awt.Color;
import java.awt.GradientPaint;
import java.awt.Graphics2D;
import java.awt.Rectangle;
import java.awt.RenderingHints;
import java.awt.image.BufferedImage;
import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.Deque;
import java.util.List;
import java.util.function.Consumer;

import com.mojang.blaze3d.pipeline.RenderPipeline;
import net.minecraft.client.Minecraft;
import net.minecraft.client.renderer.texture.AbstractTexture;
import net.minecraft.client.renderer.texture.TextureManager;
import net.minecraft.network.chat.Component;
import net.minecraft.network.chat.TextColor;
import net.minecraft.resources.Identifier;
import net.minecraft.util.FormattedCharSequence;

public class GuiGraphicsExtractor {

    private record Op(Rectangle clip, Consumer<Graphics2D> paint) {}

    private static final class Stratum {
        final List<Op> shapes = new ArrayList<>();
        final List<Op> texts = new ArrayList<>();
    }

    private final int guiWidth;
    private final int guiHeight;
    private final int scale;
    private final TextureManager textures;
    private final List<Stratum> strata = new ArrayList<>();
    private final Deque<Rectangle> scissors = new ArrayDeque<>();
    private Runnable deferredTooltip;

    /** An extractor for a GUI of guiWidth x guiHeight, painted at the given pixel scale. */
    public GuiGraphicsExtractor(int guiWidth, int guiHeight, int scale, TextureManager textures) {
        this.guiWidth = guiWidth;
        this.guiHeight = guiHeight;
        this.scale = scale;
        this.textures = textures;
        strata.add(new Stratum());
    }

    /** An extractor for the client's window, reading the client's textures. */
    public static GuiGraphicsExtractor forWindow(Minecraft minecraft) {
        var window = minecraft.getWindow();
        return new GuiGraphicsExtractor(window.getGuiScaledWidth(), window.getGuiScaledHeight(),
                window.getGuiScale(), minecraft.getTextureManager());
    }

    public int guiWidth() {
        return guiWidth;
    }

    public int guiHeight() {
        return guiHeight;
    }

    // ---- shapes ---------------------------------------------------------------------------------

    /** Fills [x0,x1) x [y0,y1) with an ARGB colour; the corners may come in any order. */
    public void fill(int x0, int y0, int x1, int y1, int color) {
        int minX = Math.min(x0, x1);
        int maxX = Math.max(x0, x1);
        int minY = Math.min(y0, y1);
        int maxY = Math.max(y0, y1);
        if (minX == maxX || minY == maxY || (color >>> 24) == 0) {
            return;
        }
        shape(g -> {
            g.setColor(new Color(color, true));
            g.fillRect(minX, minY, maxX - minX, maxY - minY);
        });
    }

    public void fill(RenderPipeline pipeline, int x0, int y0, int x1, int y1, int color) {
        fill(x0, y0, x1, y1, color);
    }

    /** Fills a rectangle with a vertical gradient from colorTop to colorBottom. */
    public void fillGradient(int x0, int y0, int x1, int y1, int colorTop, int colorBottom) {
        int minX = Math.min(x0, x1);
        int maxX = Math.max(x0, x1);
        int minY = Math.min(y0, y1);
        int maxY = Math.max(y0, y1);
        if (minX == maxX || minY == maxY) {
            return;
        }
        shape(g -> {
            g.setPaint(new GradientPaint(0, minY, new Color(colorTop, true), 0, maxY, new Color(colorBottom, true)));
            g.fillRect(minX, minY, maxX - minX, maxY - minY);
        });
    }

    /** A 1px line from x0 to x1 inclusive. */
    public void horizontalLine(int x0, int x1, int y, int color) {
        if (x1 < x0) {
            int t = x0;
            x0 = x1;
            x1 = t;
        }
        fill(x0, y, x1 + 1, y + 1, color);
    }

    /** A 1px line strictly between y0 and y1. */
    public void verticalLine(int x, int y0, int y1, int color) {
        if (y1 < y0) {
            int t = y0;
            y0 = y1;
            y1 = t;
        }
        fill(x, y0 + 1, x + 1, y1, color);
    }

    /** A 1px outline of the rectangle at x, y of width x height. */
    public void renderOutline(int x, int y, int width, int height, int color) {
        fill(x, y, x + width, y + 1, color);
        fill(x, y + height - 1, x + width, y + height, color);
        fill(x, y + 1, x + 1, y + height - 1, color);
        fill(x + width - 1, y + 1, x + width, y + height - 1, color);
    }

    // ---- text -----------------------------------------------------------------------------------

    /** A string; "§x" colour codes in it change the colour. */
    public void text(Font font, String text, int x, int y, int color, boolean shadow) {
        if (text == null || (color >>> 24) == 0) {
            // As in 26.x, a colour without alpha draws nothing.
            return;
        }
        drawRuns(font, Font.runs(text, color), x, y, shadow);
    }

    /** A component in its styles' colours (the given colour where a style has none). */
    public void text(Font font, Component text, int x, int y, int color, boolean shadow) {
        if (text != null) {
            text(font, text.getVisualOrderText(), x, y, color, shadow);
        }
    }

    public void text(Font font, FormattedCharSequence text, int x, int y, int color, boolean shadow) {
        if (text == null || (color >>> 24) == 0) {
            return;
        }
        List<Font.Run> runs = new ArrayList<>();
        StringBuilder current = new StringBuilder();
        int[] currentColor = {color};
        text.accept((index, style, codePoint) -> {
            TextColor styleColor = style.getColor();
            int runColor = styleColor == null ? color : (color & 0xFF000000) | (styleColor.getValue() & 0xFFFFFF);
            if (runColor != currentColor[0] && current.length() > 0) {
                runs.add(new Font.Run(current.toString(), currentColor[0]));
                current.setLength(0);
            }
            currentColor[0] = runColor;
            current.appendCodePoint(codePoint);
            return true;
        });
        if (current.length() > 0) {
            runs.add(new Font.Run(current.toString(), currentColor[0]));
        }
        drawRuns(font, runs, x, y, shadow);
    }

    private void drawRuns(Font font, List<Font.Run> runs, int x, int y, boolean shadow) {
        java.awt.Font awt = font.awtFont();
        if (awt == null || runs.isEmpty()) {
            return;
        }
        text(g -> {
            g.setFont(awt);
            int cx = x;
            for (Font.Run run : runs) {
                if (shadow) {
                    g.setColor(new Color(shadowColor(run.argb()), true));
                    g.drawString(run.text(), cx + 1f, y + 8f);
                }
                g.setColor(new Color(run.argb(), true));
                g.drawString(run.text(), (float) cx, y + 7f);
                cx += font.width(run.text());
            }
        });
    }

    public void text(Font font, String text, int x, int y, int color) {
        text(font, text, x, y, color, true);
    }

    public void text(Font font, Component text, int x, int y, int color) {
        text(font, text, x, y, color, true);
    }

    public void text(Font font, FormattedCharSequence text, int x, int y, int color) {
        text(font, text, x, y, color, true);
    }

    /** Text with a shadow, centred on centerX. */
    public void centeredText(Font font, String text, int centerX, int y, int color) {
        text(font, text, centerX - font.width(text) / 2, y, color, true);
    }

    public void centeredText(Font font, Component text, int centerX, int y, int color) {
        text(font, text, centerX - font.width(text) / 2, y, color, true);
    }

    public void centeredText(Font font, FormattedCharSequence text, int centerX, int y, int color) {
        text(font, text, centerX - font.width(text) / 2, y, color, true);
    }

    private static int shadowColor(int argb) {
        // A quarter of the brightness, same alpha.
        int r = ((argb >>> 16) & 0xFF) / 4;
        int g = ((argb >>> 8) & 0xFF) / 4;
        int b = (argb & 0xFF) / 4;
        return (argb & 0xFF000000) | (r << 16) | (g << 8) | b;
    }

    // ---- textures -------------------------------------------------------------------------------

    /**
     * Draws width x height at (x, y) from the texture region starting at (u, v), where the texture
     * is taken as textureWidth x textureHeight (so the region is scaled from the real texture size).
     */
    public void blit(RenderPipeline pipeline, Identifier texture, int x, int y, float u, float v,
                     int width, int height, int textureWidth, int textureHeight) {
        blit(pipeline, texture, x, y, u, v, width, height, width, height, textureWidth, textureHeight);
    }

    /** As blit, with a source region of regionWidth x regionHeight stretched onto width x height. */
    public void blit(RenderPipeline pipeline, Identifier texture, int x, int y, float u, float v,
                     int width, int height, int regionWidth, int regionHeight, int textureWidth, int textureHeight) {
        if (width <= 0 || height <= 0) {
            return;
        }
        AbstractTexture tex = textures == null ? null : textures.getTexture(texture);
        BufferedImage image = tex == null ? null : tex.uploadedImage();
        if (image == null) {
            // Missing texture: the familiar magenta and black checkerboard.
            shape(g -> paintMissing(g, x, y, width, height));
            return;
        }
        int sx0 = Math.round(u / textureWidth * image.getWidth());
        int sy0 = Math.round(v / textureHeight * image.getHeight());
        int sx1 = Math.round((u + regionWidth) / textureWidth * image.getWidth());
        int sy1 = Math.round((v + regionHeight) / textureHeight * image.getHeight());
        shape(g -> g.drawImage(image, x, y, x + width, y + height, sx0, sy0, sx1, sy1, null));
    }

    private static void paintMissing(Graphics2D g, int x, int y, int width, int height) {
        int hw = Math.max(1, width / 2);
        int hh = Math.max(1, height / 2);
        g.setColor(new Color(0xFFF800F8, true));
        g.fillRect(x, y, width, height);
        g.setColor(Color.BLACK);
        g.fillRect(x + hw, y, width - hw, hh);
        g.fillRect(x, y + hh, hw, height - hh);
    }

    // ---- clipping and layering ------------------------------------------------------------------

    /** Clips later draws to [x0,x1) x [y0,y1), intersected with any clip already active. */
    public void enableScissor(int x0, int y0, int x1, int y1) {
        Rectangle rect = new Rectangle(x0, y0, Math.max(0, x1 - x0), Math.max(0, y1 - y0));
        Rectangle top = scissors.peekLast();
        scissors.addLast(top == null ? rect : intersect(top, rect));
    }

    public void disableScissor() {
        if (scissors.isEmpty()) {
            throw new IllegalStateException("Scissor stack underflow");
        }
        scissors.removeLast();
    }

    public boolean containsPointInScissor(int x, int y) {
        Rectangle top = scissors.peekLast();
        return top == null || top.contains(x, y);
    }

    /** Starts a new stratum: everything drawn from now on lies above everything drawn before. */
    public void nextStratum() {
        strata.add(new Stratum());
    }

    /** Remembers a tooltip to draw above the frame once the screen is done. */
    public void setTooltipForNextFrame(Font font, List<FormattedCharSequence> lines, int mouseX, int mouseY) {
        deferredTooltip = () -> drawTooltip(font, lines, mouseX, mouseY);
    }

    /** Draws what was deferred (the tooltip) in its own stratum. */
    public void renderDeferredElements() {
        if (deferredTooltip != null) {
            Runnable tooltip = deferredTooltip;
            deferredTooltip = null;
            nextStratum();
            tooltip.run();
        }
    }

    private void drawTooltip(Font font, List<FormattedCharSequence> lines, int mouseX, int mouseY) {
        if (lines.isEmpty()) {
            return;
        }
        int w = 0;
        for (FormattedCharSequence line : lines) {
            w = Math.max(w, font.width(line));
        }
        int h = lines.size() * font.lineHeight - 1;
        int x = mouseX + 12;
        int y = mouseY - 12;
        if (x + w + 4 > guiWidth) {
            x = Math.max(4, mouseX - 16 - w);
        }
        if (y + h + 4 > guiHeight) {
            y = guiHeight - h - 4;
        }
        y = Math.max(4, y);
        fill(x - 3, y - 3, x + w + 3, y + h + 3, 0xF0100010);
        renderOutline(x - 3, y - 3, w + 6, h + 6, 0x505000FF);
        for (FormattedCharSequence line : lines) {
            text(font, line, x, y, 0xFFFFFFFF, true);
            y += font.lineHeight;
        }
    }

    // ---- painting -------------------------------------------------------------------------------

    private void shape(Consumer<Graphics2D> paint) {
        strata.get(strata.size() - 1).shapes.add(new Op(scissors.peekLast(), paint));
    }

    private void text(Consumer<Graphics2D> paint) {
        strata.get(strata.size() - 1).texts.add(new Op(scissors.peekLast(), paint));
    }

    /** Paints every collected draw onto the image, which is (guiWidth x guiHeight) times the scale. */
    public void paintInto(BufferedImage target) {
        Graphics2D g = target.createGraphics();
        try {
            g.setRenderingHint(RenderingHints.KEY_TEXT_ANTIALIASING, RenderingHints.VALUE_TEXT_ANTIALIAS_ON);
            g.setRenderingHint(RenderingHints.KEY_FRACTIONALMETRICS, RenderingHints.VALUE_FRACTIONALMETRICS_ON);
            g.setRenderingHint(RenderingHints.KEY_INTERPOLATION, RenderingHints.VALUE_INTERPOLATION_NEAREST_NEIGHBOR);
            g.setComposite(AlphaComposite.SrcOver);
            g.scale(scale, scale);
            for (Stratum stratum : strata) {
                run(g, stratum.shapes);
                run(g, stratum.texts);
            }
        } finally {
            g.dispose();
        }
    }

    /** A new opaque image (black behind the GUI) with the frame painted into it. */
    public BufferedImage paint() {
        BufferedImage image = new BufferedImage(guiWidth * scale, guiHeight * scale, BufferedImage.TYPE_INT_RGB);
        Graphics2D g = image.createGraphics();
        g.setColor(Color.BLACK);
        g.fillRect(0, 0, image.getWidth(), image.getHeight());
        g.dispose();
        paintInto(image);
        return image;
    }

    private static void run(Graphics2D g, List<Op> ops) {
        for (Op op : ops) {
            g.setClip(op.clip());
            op.paint().accept(g);
        }
        g.setClip(null);
    }

    private static Rectangle intersect(Rectangle a, Rectangle b) {
        Rectangle r = a.intersection(b);
        return r.isEmpty() ? new Rectangle(r.x, r.y, 0, 0) : r;
    }
}
