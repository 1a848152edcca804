// Stand-in for the host: an item type. Carries only its id key, set through Properties.setId.
package net.minecraft.world.item;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import net.minecraft.resources.ResourceKey;
import net.minecraft.world.level.ItemLike;
import net.minecraft.world.level.block.Block;

public class Item implements ItemLike {
    /** The item of each block that has one, filled by BlockItem (Block.asItem reads it). */
    public static final Map<Block, Item> BY_BLOCK = new ConcurrentHashMap<>();

    private final ResourceKey<Item> key;

    public Item(Properties properties) {
        this.key = properties.id;
    }

    /** The id key given through Properties.setId, or null when none was set. */
    public ResourceKey<Item> getKey() {
        return this.key;
    }

    @Override
    public Item asItem() {
        return this;
    }

    public ItemStack getDefaultInstance() {
        return new ItemStack(this);
    }

    @Override
    public String toString() {
        return this.key != null ? this.key.identifier().toString() : getClass().getSimpleName();
    }

    public static class Properties {
        private ResourceKey<Item> id;

        public Properties() {
        }

        /** The item's registry key; the real game requires it before construction. */
        public Properties setId(ResourceKey<Item> id) {
            this.id = id;
            return this;
        }
    }
}
