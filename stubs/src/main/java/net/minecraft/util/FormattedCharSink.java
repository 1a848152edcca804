// Stand-in for Minecraft's FormattedCharSink: receives styled characters one code point at a time;
// returning false stops the iteration.
package net.minecraft.util;

import net.minecraft.network.chat.Style;

@FunctionalInterface
public interface FormattedCharSink {
    boolean accept(int position, Style style, int codepoint);
}
