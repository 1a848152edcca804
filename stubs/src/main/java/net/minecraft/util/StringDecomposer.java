// Stand-in for Minecraft's StringDecomposer: walks a string's code points for a FormattedCharSink,
// optionally turning section-sign codes ("§7", "§l") into styles as the game's text renderer does.
package net.minecraft.util;

import net.minecraft.ChatFormatting;
import net.minecraft.network.chat.FormattedText;
import net.minecraft.network.chat.Style;

import java.util.Optional;

public final class StringDecomposer {
    private StringDecomposer() {
    }

    public static boolean iterate(String text, Style style, FormattedCharSink sink) {
        int length = text.length();
        for (int i = 0; i < length; ) {
            int codepoint = text.codePointAt(i);
            if (!sink.accept(i, style, codepoint)) {
                return false;
            }
            i += Character.charCount(codepoint);
        }
        return true;
    }

    public static boolean iterateFormatted(String text, Style style, FormattedCharSink sink) {
        return iterateFormatted(text, style, style, sink);
    }

    /**
     * Like {@link #iterate} but a section sign and the code after it change the style instead of
     * being emitted: a colour code sets the colour and drops earlier formats, a format code adds
     * itself, and reset goes back to {@code resetStyle}.
     */
    public static boolean iterateFormatted(String text, Style startStyle, Style resetStyle, FormattedCharSink sink) {
        int length = text.length();
        Style style = startStyle;
        for (int i = 0; i < length; ) {
            char c = text.charAt(i);
            if (c == ChatFormatting.PREFIX_CODE) {
                if (i + 1 >= length) {
                    break;
                }
                ChatFormatting formatting = ChatFormatting.getByCode(text.charAt(i + 1));
                if (formatting != null) {
                    style = formatting == ChatFormatting.RESET ? resetStyle : style.applyLegacyFormat(formatting);
                }
                i += 2;
                continue;
            }
            int codepoint = text.codePointAt(i);
            if (!sink.accept(i, style, codepoint)) {
                return false;
            }
            i += Character.charCount(codepoint);
        }
        return true;
    }

    /** The text's characters without section-sign codes. */
    public static String getPlainText(FormattedText text) {
        StringBuilder builder = new StringBuilder();
        text.visit((style, string) -> {
            iterateFormatted(string, style, (position, s, codepoint) -> {
                builder.appendCodePoint(codepoint);
                return true;
            });
            return Optional.empty();
        }, Style.EMPTY);
        return builder.toString();
    }
}
