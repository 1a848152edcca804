// Stand-in for the host (key binding): a named binding to an SDL3 scancode. Input presses keys
// through click/set; mods read consumeClick (queued presses) and isDown (held).
package net.minecraft.client;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import net.minecraft.resources.Identifier;

public class KeyMapping implements Comparable<KeyMapping> {
    private static final Map<String, KeyMapping> ALL = new LinkedHashMap<>();

    /** A key binding category, shown as a group in the controls list. */
    public record Category(Identifier id) {
        private static final List<Category> SORT_ORDER = new ArrayList<>();

        public static final Category MOVEMENT = register(Identifier.fromNamespaceAndPath("minecraft", "movement"));
        public static final Category MISC = register(Identifier.fromNamespaceAndPath("minecraft", "misc"));

        public static Category register(Identifier id) {
            synchronized (SORT_ORDER) {
                for (Category existing : SORT_ORDER) {
                    if (existing.id().equals(id)) {
                        throw new IllegalArgumentException("Category '" + id + "' is already registered.");
                    }
                }
                Category category = new Category(id);
                SORT_ORDER.add(category);
                return category;
            }
        }
    }

    private final String name;
    private final int defaultKey;
    private final Category category;
    private int key;
    private boolean isDown;
    private int clickCount;

    public KeyMapping(String name, int defaultKey, Category category) {
        this.name = name;
        this.defaultKey = defaultKey;
        this.key = defaultKey;
        this.category = category;
        synchronized (ALL) {
            ALL.put(name, this);
        }
    }

    /** A press of the key: every mapping bound to it counts one click. */
    public static void click(int key) {
        for (KeyMapping mapping : mappingsFor(key)) {
            mapping.clickCount++;
        }
    }

    /** The key's held state for every mapping bound to it. */
    public static void set(int key, boolean down) {
        for (KeyMapping mapping : mappingsFor(key)) {
            mapping.setDown(down);
        }
    }

    public static void releaseAll() {
        for (KeyMapping mapping : all()) {
            mapping.release();
        }
    }

    public static List<KeyMapping> all() {
        synchronized (ALL) {
            return List.copyOf(ALL.values());
        }
    }

    private static List<KeyMapping> mappingsFor(int key) {
        List<KeyMapping> out = new ArrayList<>();
        for (KeyMapping mapping : all()) {
            if (mapping.key == key) {
                out.add(mapping);
            }
        }
        return out;
    }

    public boolean consumeClick() {
        if (clickCount == 0) {
            return false;
        }
        clickCount--;
        return true;
    }

    public boolean isDown() {
        return isDown;
    }

    public void setDown(boolean down) {
        this.isDown = down;
    }

    private void release() {
        clickCount = 0;
        setDown(false);
    }

    public String getName() {
        return name;
    }

    public Category getCategory() {
        return category;
    }

    public int getDefaultKey() {
        return defaultKey;
    }

    public int getKey() {
        return key;
    }

    /** Rebinding, as the controls screen would. */
    public void setKey(int key) {
        this.key = key;
    }

    @Override
    public int compareTo(KeyMapping other) {
        return name.compareTo(other.name);
    }

    @Override
    public String toString() {
        return name + "=" + key;
    }
}
