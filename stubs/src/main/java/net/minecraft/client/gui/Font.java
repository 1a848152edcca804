// Stand-in for the host (GUI font): text metrics and line splitting from a Java2D font (headless AWT),
// sized like the game's 8px GUI text with a 9px line. Legacy "§x" colour codes in strings are not
// measured and, when drawn, change the colour as in the game.
package net.minecraft.client.gui;

import java.awt.font.FontRenderContext;
import java.util.ArrayList;
import java.util.List;

import net.minecraft.locale.Language;
import net.minecraft.network.chat.FormattedText;
import net.minecraft.network.chat.Style;
import net.minecraft.util.FormattedCharSequence;

public class Font {
    /** Height of one text line in GUI pixels. */
    public final int lineHeight = 9;

    /** Glyph colours of the 16 legacy colour codes 0-9, a-f. */
    private static final int[] CODE_COLORS = {
            0x000000, 0x0000AA, 0x00AA00, 0x00AAAA, 0xAA0000, 0xAA00AA, 0xFFAA00, 0xAAAAAA,
            0x555555, 0x5555FF, 0x55FF55, 0x55FFFF, 0xFF5555, 0xFF55FF, 0xFFFF55, 0xFFFFFF};
    /** Width per character when no font can be loaded (a machine without fonts). */
    private static final int FALLBACK_CHAR_WIDTH = 6;

    private final java.awt.Font awtFont;
    private final FontRenderContext context = new FontRenderContext(null, true, true);

    public Font() {
        this(loadDefault());
    }

    public Font(java.awt.Font awtFont) {
        this.awtFont = awtFont;
    }

    private static java.awt.Font loadDefault() {
        System.setProperty("java.awt.headless", "true");
        try {
            // 9.5px sans gives capitals about 7px tall, like the game's GUI font at scale 1.
            java.awt.Font font = new java.awt.Font(java.awt.Font.SANS_SERIF, java.awt.Font.PLAIN, 1).deriveFont(9.5f);
            // Touch the metrics now, so a machine without fonts falls back here and not mid-frame.
            font.getStringBounds("Ag", new FontRenderContext(null, true, true));
            return font;
        } catch (Throwable t) {
            System.err.println("[client] no usable Java2D font (" + t + "); text is measured but not drawn");
            return null;
        }
    }

    /** The Java2D font the frame renderer draws with, or null when none is available. */
    public java.awt.Font awtFont() {
        return awtFont;
    }

    public int width(String text) {
        if (text == null || text.isEmpty()) {
            return 0;
        }
        String plain = stripCodes(text);
        if (awtFont == null) {
            return plain.codePointCount(0, plain.length()) * FALLBACK_CHAR_WIDTH;
        }
        return (int) Math.ceil(awtFont.getStringBounds(plain, context).getWidth());
    }

    public int width(FormattedText text) {
        return width(text.getString());
    }

    public int width(FormattedCharSequence text) {
        return width(plain(text));
    }

    /** The longest start of the text that fits in maxWidth. */
    public String plainSubstrByWidth(String text, int maxWidth) {
        return plainSubstrByWidth(text, maxWidth, false);
    }

    /** The longest start (or, with tail, end) of the text that fits in maxWidth. */
    public String plainSubstrByWidth(String text, int maxWidth, boolean tail) {
        if (width(text) <= maxWidth) {
            return text;
        }
        int[] cps = text.codePoints().toArray();
        int lo = 0;
        int hi = cps.length;
        // Binary search on the number of code points kept.
        while (lo < hi) {
            int mid = (lo + hi + 1) >>> 1;
            String candidate = tail ? new String(cps, cps.length - mid, mid) : new String(cps, 0, mid);
            if (width(candidate) <= maxWidth) {
                lo = mid;
            } else {
                hi = mid - 1;
            }
        }
        return tail ? new String(cps, cps.length - lo, lo) : new String(cps, 0, lo);
    }

    /**
     * Word-wraps the text into lines no wider than maxWidth; a newline always breaks. The lines keep
     * the text's styles ("§x" codes applied).
     */
    public List<FormattedCharSequence> split(FormattedText text, int maxWidth) {
        StringBuilder plain = new StringBuilder();
        List<Style> styles = new ArrayList<>();
        Language.getInstance().getVisualOrder(text).accept((index, style, codePoint) -> {
            plain.appendCodePoint(codePoint);
            for (int i = 0; i < Character.charCount(codePoint); i++) {
                styles.add(style);
            }
            return true;
        });
        String all = plain.toString();
        List<FormattedCharSequence> lines = new ArrayList<>();
        for (int[] range : wrap(all, maxWidth)) {
            int start = range[0];
            int end = range[1];
            lines.add(sink -> {
                for (int i = start; i < end; ) {
                    int codePoint = all.codePointAt(i);
                    if (!sink.accept(i - start, styles.get(i), codePoint)) {
                        return false;
                    }
                    i += Character.charCount(codePoint);
                }
                return true;
            });
        }
        return lines;
    }

    /** Same wrapping as split, as plain strings. */
    public List<String> splitToStrings(String text, int maxWidth) {
        List<String> lines = new ArrayList<>();
        for (int[] range : wrap(text, maxWidth)) {
            lines.add(text.substring(range[0], range[1]));
        }
        return lines;
    }

    /** Line ranges [start, end) of the wrapped text; the space or newline at a break is dropped. */
    private List<int[]> wrap(String text, int maxWidth) {
        int width = Math.max(1, maxWidth);
        List<int[]> out = new ArrayList<>();
        int paragraphStart = 0;
        while (true) {
            int newline = text.indexOf('\n', paragraphStart);
            int paragraphEnd = newline < 0 ? text.length() : newline;
            int start = paragraphStart;
            while (width(text.substring(start, paragraphEnd)) > width) {
                String fit = plainSubstrByWidth(text.substring(start, paragraphEnd), width);
                int cut = fit.lastIndexOf(' ');
                if (cut <= 0) {
                    // One word longer than the line: break inside it, at least one character.
                    int take = Math.max(fit.length(), Character.charCount(text.codePointAt(start)));
                    out.add(new int[] {start, start + take});
                    start += take;
                } else {
                    out.add(new int[] {start, start + cut});
                    start += cut + 1;
                }
            }
            out.add(new int[] {start, paragraphEnd});
            if (newline < 0) {
                return out;
            }
            paragraphStart = newline + 1;
        }
    }

    /** The characters of a formatted sequence as a string. */
    public static String plain(FormattedCharSequence text) {
        StringBuilder out = new StringBuilder();
        text.accept((index, style, codePoint) -> {
            out.appendCodePoint(codePoint);
            return true;
        });
        return out.toString();
    }

    /** The text without "§x" formatting codes. */
    public static String stripCodes(String text) {
        if (text.indexOf('\u00a7') < 0) {
            return text;
        }
        StringBuilder out = new StringBuilder(text.length());
        for (int i = 0; i < text.length(); i++) {
            char c = text.charAt(i);
            if (c == '\u00a7' && i + 1 < text.length()) {
                i++;
            } else {
                out.append(c);
            }
        }
        return out.toString();
    }

    /** A run of text in one colour, after applying "§x" codes to the base colour. */
    public record Run(String text, int argb) {}

    /** Splits a string at its colour codes; §r returns to the base colour, other codes are dropped. */
    public static List<Run> runs(String text, int baseArgb) {
        List<Run> runs = new ArrayList<>();
        int color = baseArgb;
        StringBuilder current = new StringBuilder();
        for (int i = 0; i < text.length(); i++) {
            char c = text.charAt(i);
            if (c == '\u00a7' && i + 1 < text.length()) {
                char code = Character.toLowerCase(text.charAt(++i));
                int index = "0123456789abcdef".indexOf(code);
                if (index >= 0 || code == 'r') {
                    if (current.length() > 0) {
                        runs.add(new Run(current.toString(), color));
                        current.setLength(0);
                    }
                    color = index >= 0 ? (baseArgb & 0xFF000000) | CODE_COLORS[index] : baseArgb;
                }
            } else {
                current.append(c);
            }
        }
        if (current.length() > 0) {
            runs.add(new Run(current.toString(), color));
        }
        return runs;
    }
}
