// Stand-in host: chat components on the stand-in's wire (system messages, disconnect reasons).
// A component crosses as its tree: literal text or a translation key with its arguments, the
// style, then the siblings, so the client resolves translations in its own language table and
// keeps colours and links. Style flags cross only when set to true: an explicit "false" that
// switches off a parent's bold/italic/... is not kept (the mod's messages never use one).
package stubhost.net;

import java.net.URI;
import java.util.List;

import net.minecraft.network.FriendlyByteBuf;
import net.minecraft.network.chat.ClickEvent;
import net.minecraft.network.chat.Component;
import net.minecraft.network.chat.ComponentContents;
import net.minecraft.network.chat.HoverEvent;
import net.minecraft.network.chat.MutableComponent;
import net.minecraft.network.chat.Style;
import net.minecraft.network.chat.TextColor;
import net.minecraft.network.chat.contents.PlainTextContents;
import net.minecraft.network.chat.contents.TranslatableContents;

public final class ComponentWire {
    private static final int MAX_TEXT = 262144;
    private static final int MAX_DEPTH = 64;

    private static final int CONTENTS_LITERAL = 0;
    private static final int CONTENTS_TRANSLATABLE = 1;

    private static final int ARG_COMPONENT = 0;
    private static final int ARG_TEXT = 1;

    private static final int FLAG_BOLD = 1;
    private static final int FLAG_ITALIC = 2;
    private static final int FLAG_UNDERLINED = 4;
    private static final int FLAG_STRIKETHROUGH = 8;
    private static final int FLAG_OBFUSCATED = 16;
    private static final int FLAG_COLOR = 32;
    private static final int FLAG_OPEN_URL = 64;
    private static final int FLAG_SHOW_TEXT = 128;

    private ComponentWire() {
    }

    public static void write(FriendlyByteBuf buf, Component component) {
        write(buf, component, 0);
    }

    public static Component read(FriendlyByteBuf buf) {
        return read(buf, 0);
    }

    private static void write(FriendlyByteBuf buf, Component component, int depth) {
        if (depth > MAX_DEPTH) throw new IllegalArgumentException("Component nested too deeply");
        ComponentContents contents = component.getContents();
        if (contents instanceof TranslatableContents translatable) {
            buf.writeVarInt(CONTENTS_TRANSLATABLE);
            buf.writeUtf(translatable.getKey(), MAX_TEXT);
            buf.writeNullable(translatable.getFallback(), (b, s) -> b.writeUtf(s, MAX_TEXT));
            Object[] args = translatable.getArgs();
            buf.writeVarInt(args.length);
            for (Object arg : args) {
                if (arg instanceof Component argument) {
                    buf.writeVarInt(ARG_COMPONENT);
                    write(buf, argument, depth + 1);
                } else {
                    // Numbers and other objects are formatted as text by the translation anyway.
                    buf.writeVarInt(ARG_TEXT);
                    buf.writeUtf(String.valueOf(arg), MAX_TEXT);
                }
            }
        } else if (contents instanceof PlainTextContents plain) {
            buf.writeVarInt(CONTENTS_LITERAL);
            buf.writeUtf(plain.text(), MAX_TEXT);
        } else {
            // Any other kind of contents crosses as the text it shows.
            buf.writeVarInt(CONTENTS_LITERAL);
            buf.writeUtf(MutableComponent.create(contents).getString(), MAX_TEXT);
        }
        writeStyle(buf, component.getStyle(), depth);
        List<Component> siblings = component.getSiblings();
        buf.writeVarInt(siblings.size());
        for (Component sibling : siblings) {
            write(buf, sibling, depth + 1);
        }
    }

    private static Component read(FriendlyByteBuf buf, int depth) {
        if (depth > MAX_DEPTH) throw new IllegalArgumentException("Component nested too deeply");
        int kind = buf.readVarInt();
        MutableComponent component;
        if (kind == CONTENTS_TRANSLATABLE) {
            String key = buf.readUtf(MAX_TEXT);
            String fallback = buf.readNullable(b -> b.readUtf(MAX_TEXT));
            int count = buf.readVarInt();
            Object[] args = new Object[count];
            for (int i = 0; i < count; i++) {
                args[i] = buf.readVarInt() == ARG_COMPONENT ? read(buf, depth + 1) : buf.readUtf(MAX_TEXT);
            }
            component = MutableComponent.create(new TranslatableContents(key, fallback, args));
        } else if (kind == CONTENTS_LITERAL) {
            component = Component.literal(buf.readUtf(MAX_TEXT));
        } else {
            throw new IllegalStateException("Unknown component contents kind " + kind);
        }
        component.setStyle(readStyle(buf, depth));
        int siblings = buf.readVarInt();
        for (int i = 0; i < siblings; i++) {
            component.append(read(buf, depth + 1));
        }
        return component;
    }

    private static void writeStyle(FriendlyByteBuf buf, Style style, int depth) {
        int flags = 0;
        if (style.isBold()) flags |= FLAG_BOLD;
        if (style.isItalic()) flags |= FLAG_ITALIC;
        if (style.isUnderlined()) flags |= FLAG_UNDERLINED;
        if (style.isStrikethrough()) flags |= FLAG_STRIKETHROUGH;
        if (style.isObfuscated()) flags |= FLAG_OBFUSCATED;
        if (style.getColor() != null) flags |= FLAG_COLOR;
        if (style.getClickEvent() instanceof ClickEvent.OpenUrl) flags |= FLAG_OPEN_URL;
        if (style.getHoverEvent() instanceof HoverEvent.ShowText) flags |= FLAG_SHOW_TEXT;
        buf.writeVarInt(flags);
        if (style.getColor() != null) buf.writeInt(style.getColor().getValue());
        if (style.getClickEvent() instanceof ClickEvent.OpenUrl openUrl) buf.writeUtf(openUrl.uri().toString(), MAX_TEXT);
        if (style.getHoverEvent() instanceof HoverEvent.ShowText showText) write(buf, showText.value(), depth + 1);
    }

    private static Style readStyle(FriendlyByteBuf buf, int depth) {
        int flags = buf.readVarInt();
        Style style = Style.EMPTY;
        if ((flags & FLAG_BOLD) != 0) style = style.withBold(true);
        if ((flags & FLAG_ITALIC) != 0) style = style.withItalic(true);
        if ((flags & FLAG_UNDERLINED) != 0) style = style.withUnderlined(true);
        if ((flags & FLAG_STRIKETHROUGH) != 0) style = style.withStrikethrough(true);
        if ((flags & FLAG_OBFUSCATED) != 0) style = style.withObfuscated(true);
        if ((flags & FLAG_COLOR) != 0) style = style.withColor(TextColor.fromRgb(buf.readInt()));
        if ((flags & FLAG_OPEN_URL) != 0) style = style.withClickEvent(new ClickEvent.OpenUrl(URI.create(buf.readUtf(MAX_TEXT))));
        if ((flags & FLAG_SHOW_TEXT) != 0) style = style.withHoverEvent(new HoverEvent.ShowText(read(buf, depth + 1)));
        return style;
    }
}
