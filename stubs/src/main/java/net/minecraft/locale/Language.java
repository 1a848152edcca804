// Stand-in for Minecraft's Language: the translation table translatable components resolve
// through. The game fills it from the resource packs; here the client stand-in injects a table
// read from the mod's assets/<ns>/lang/en_us.json. The few vanilla keys the mod and the stand-in's own
// widgets use (options, buttons, narration, block names) are always present.
package net.minecraft.locale;

import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import net.minecraft.network.chat.FormattedText;
import net.minecraft.network.chat.Style;
import net.minecraft.util.FormattedCharSequence;
import net.minecraft.util.StringDecomposer;

import java.io.Reader;
import java.util.HashMap;
import java.util.Map;
import java.util.Optional;

public class Language {
    private static final Map<String, String> VANILLA = Map.ofEntries(
        Map.entry("options.on", "ON"),
        Map.entry("options.off", "OFF"),
        Map.entry("options.generic_value", "%s: %s"),
        Map.entry("gui.done", "Done"),
        Map.entry("gui.cancel", "Cancel"),
        Map.entry("gui.narrate.button", "%s button"),
        Map.entry("narration.button.usage.focused", "Press Enter to activate"),
        Map.entry("narration.button.usage.hovered", "Left click to activate"),
        Map.entry("narration.edit_box", "Edit box: %s"),
        // Block names the mod's appearance choices are labelled with.
        Map.entry("block.minecraft.oak_planks", "Oak Planks"),
        Map.entry("block.minecraft.spruce_planks", "Spruce Planks"),
        Map.entry("block.minecraft.dark_oak_planks", "Dark Oak Planks"),
        Map.entry("block.minecraft.stone", "Stone"),
        Map.entry("block.minecraft.cobblestone", "Cobblestone"),
        Map.entry("block.minecraft.bricks", "Bricks"),
        Map.entry("block.minecraft.stone_bricks", "Stone Bricks"),
        Map.entry("block.minecraft.smooth_stone", "Smooth Stone"),
        Map.entry("block.minecraft.iron_block", "Block of Iron"),
        Map.entry("block.minecraft.bookshelf", "Bookshelf"),
        Map.entry("block.minecraft.flower_pot", "Flower Pot"));

    private static volatile Language instance = new Language(Map.of());

    private final Map<String, String> table;

    protected Language(Map<String, String> entries) {
        Map<String, String> merged = new HashMap<>(VANILLA);
        merged.putAll(entries);
        this.table = Map.copyOf(merged);
    }

    public static Language getInstance() {
        return instance;
    }

    public static void inject(Language language) {
        instance = language;
    }

    /** A language with these entries on top of the vanilla keys above. */
    public static Language of(Map<String, String> entries) {
        return new Language(entries);
    }

    /** Reads a lang json ({"key": "text", ...}) into a map. */
    public static Map<String, String> readJson(Reader reader) {
        JsonObject object = JsonParser.parseReader(reader).getAsJsonObject();
        Map<String, String> entries = new HashMap<>();
        for (Map.Entry<String, JsonElement> entry : object.entrySet()) {
            if (entry.getValue().isJsonPrimitive()) {
                entries.put(entry.getKey(), entry.getValue().getAsString());
            }
        }
        return entries;
    }

    public String getOrDefault(String key) {
        return getOrDefault(key, key);
    }

    public String getOrDefault(String key, String fallback) {
        return table.getOrDefault(key, fallback);
    }

    public boolean has(String key) {
        return table.containsKey(key);
    }

    /** The text as a sequence of styled characters, section-sign codes applied as styles. */
    public FormattedCharSequence getVisualOrder(FormattedText text) {
        return sink -> text.visit((style, string) ->
            StringDecomposer.iterateFormatted(string, style, sink) ? Optional.empty() : FormattedText.STOP_ITERATION,
            Style.EMPTY).isEmpty();
    }
}
