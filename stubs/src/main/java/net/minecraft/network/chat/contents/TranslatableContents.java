// Stand-in for Minecraft's TranslatableContents: a translation key and its arguments, resolved
// through Language at each visit. The translated pattern uses "%s", "%1$s" and "%%"; component
// arguments keep their own style, other arguments are inserted as String.valueOf. A pattern whose
// argument index is out of range is shown as it is.
package net.minecraft.network.chat.contents;

import net.minecraft.locale.Language;
import net.minecraft.network.chat.Component;
import net.minecraft.network.chat.ComponentContents;
import net.minecraft.network.chat.FormattedText;
import net.minecraft.network.chat.Style;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Optional;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public final class TranslatableContents implements ComponentContents {
    private static final Pattern FORMAT_PATTERN = Pattern.compile("%(?:(\\d+)\\$)?([A-Za-z%]|$)");

    private final String key;
    private final String fallback;
    private final Object[] args;

    public TranslatableContents(String key, String fallback, Object[] args) {
        this.key = key;
        this.fallback = fallback;
        this.args = args;
    }

    public String getKey() {
        return key;
    }

    public String getFallback() {
        return fallback;
    }

    public Object[] getArgs() {
        return args;
    }

    private List<FormattedText> decompose() {
        Language language = Language.getInstance();
        String pattern = fallback != null ? language.getOrDefault(key, fallback) : language.getOrDefault(key);
        try {
            return decomposeTemplate(pattern);
        } catch (IllegalArgumentException e) {
            return List.of(FormattedText.of(pattern));
        }
    }

    private List<FormattedText> decomposeTemplate(String pattern) {
        List<FormattedText> parts = new ArrayList<>();
        Matcher matcher = FORMAT_PATTERN.matcher(pattern);
        int nextArg = 0;
        int position = 0;
        while (matcher.find(position)) {
            int start = matcher.start();
            int end = matcher.end();
            if (start > position) {
                parts.add(FormattedText.of(pattern.substring(position, start)));
            }
            String type = matcher.group(2);
            if ("%".equals(type) && "%%".equals(pattern.substring(start, end))) {
                parts.add(FormattedText.of("%"));
            } else if ("s".equals(type)) {
                String index = matcher.group(1);
                int argIndex = index != null ? Integer.parseInt(index) - 1 : nextArg++;
                parts.add(argument(argIndex));
            } else {
                throw new IllegalArgumentException("Unsupported format: '" + pattern.substring(start, end) + "'");
            }
            position = end;
        }
        if (position < pattern.length()) {
            parts.add(FormattedText.of(pattern.substring(position)));
        }
        return parts;
    }

    private FormattedText argument(int index) {
        if (index < 0 || index >= args.length) {
            throw new IllegalArgumentException("Argument index out of range: " + index);
        }
        Object arg = args[index];
        if (arg instanceof Component component) {
            return component;
        }
        return FormattedText.of(arg == null ? "null" : String.valueOf(arg));
    }

    @Override
    public <T> Optional<T> visit(FormattedText.ContentConsumer<T> consumer) {
        for (FormattedText part : decompose()) {
            Optional<T> result = part.visit(consumer);
            if (result.isPresent()) {
                return result;
            }
        }
        return Optional.empty();
    }

    @Override
    public <T> Optional<T> visit(FormattedText.StyledContentConsumer<T> consumer, Style style) {
        for (FormattedText part : decompose()) {
            Optional<T> result = part.visit(consumer, style);
            if (result.isPresent()) {
                return result;
            }
        }
        return Optional.empty();
    }

    @Override
    public boolean equals(Object other) {
        return other instanceof TranslatableContents contents
            && key.equals(contents.key)
            && java.util.Objects.equals(fallback, contents.fallback)
            && Arrays.equals(args, contents.args);
    }

    @Override
    public int hashCode() {
        return 31 * key.hashCode() + Arrays.hashCode(args);
    }

    @Override
    public String toString() {
        return "translation{key='" + key + "', args=" + Arrays.toString(args) + "}";
    }
}
