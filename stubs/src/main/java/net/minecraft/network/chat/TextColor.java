// Stand-in for Minecraft's TextColor: an RGB text colour, named when it is a legacy colour.
package net.minecraft.network.chat;

import net.minecraft.ChatFormatting;

import java.util.Locale;

public final class TextColor {
    private final int value;
    private final String name;

    private TextColor(int value, String name) {
        this.value = value & 0xFFFFFF;
        this.name = name;
    }

    public static TextColor fromRgb(int rgb) {
        return new TextColor(rgb, null);
    }

    /** The colour of a colour code, or null for a format code. */
    public static TextColor fromLegacyFormat(ChatFormatting formatting) {
        Integer color = formatting.getColor();
        return color == null ? null : new TextColor(color, formatting.getName());
    }

    public int getValue() {
        return value;
    }

    public String serialize() {
        return name != null ? name : String.format(Locale.ROOT, "#%06X", value);
    }

    @Override
    public boolean equals(Object other) {
        return other instanceof TextColor color && color.value == value;
    }

    @Override
    public int hashCode() {
        return Integer.hashCode(value);
    }

    @Override
    public String toString() {
        return serialize();
    }
}
