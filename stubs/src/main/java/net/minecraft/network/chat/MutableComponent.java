// Stand-in for Minecraft's MutableComponent: a Component whose style and siblings can be changed
// in place (each method returns this, for chaining).
package net.minecraft.network.chat;

import net.minecraft.ChatFormatting;

import java.util.ArrayList;
import java.util.List;
import java.util.Objects;
import java.util.function.UnaryOperator;

public class MutableComponent implements Component {
    private final ComponentContents contents;
    private final List<Component> siblings;
    private Style style;

    MutableComponent(ComponentContents contents, List<Component> siblings, Style style) {
        this.contents = contents;
        this.siblings = siblings;
        this.style = style;
    }

    public static MutableComponent create(ComponentContents contents) {
        return new MutableComponent(contents, new ArrayList<>(), Style.EMPTY);
    }

    @Override
    public ComponentContents getContents() {
        return contents;
    }

    @Override
    public List<Component> getSiblings() {
        return siblings;
    }

    @Override
    public Style getStyle() {
        return style;
    }

    public MutableComponent setStyle(Style style) {
        this.style = style;
        return this;
    }

    public MutableComponent append(String text) {
        return append(Component.literal(text));
    }

    public MutableComponent append(Component sibling) {
        siblings.add(sibling);
        return this;
    }

    public MutableComponent withStyle(UnaryOperator<Style> updater) {
        return setStyle(updater.apply(getStyle()));
    }

    /** The given style's set values replace this one's; unset values stay. */
    public MutableComponent withStyle(Style patch) {
        return setStyle(patch.applyTo(getStyle()));
    }

    public MutableComponent withStyle(ChatFormatting... formats) {
        return setStyle(getStyle().applyFormats(formats));
    }

    public MutableComponent withStyle(ChatFormatting format) {
        return setStyle(getStyle().applyFormat(format));
    }

    public MutableComponent withColor(int rgb) {
        return setStyle(getStyle().withColor(rgb));
    }

    @Override
    public boolean equals(Object other) {
        return this == other || other instanceof MutableComponent component
            && contents.equals(component.contents)
            && style.equals(component.style)
            && siblings.equals(component.siblings);
    }

    @Override
    public int hashCode() {
        return Objects.hash(contents, style, siblings);
    }

    @Override
    public String toString() {
        StringBuilder builder = new StringBuilder(contents.toString());
        if (!style.isEmpty()) {
            builder.append("[style=").append(style).append(']');
        }
        if (!siblings.isEmpty()) {
            builder.append("[siblings=").append(siblings).append(']');
        }
        return builder.toString();
    }
}
