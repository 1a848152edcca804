// Stand-in for the host: an amount of one item (what a player holds in a hand).
package net.minecraft.world.item;

import net.minecraft.world.level.ItemLike;

public final class ItemStack {
    public static final ItemStack EMPTY = new ItemStack((Item) null, 0);

    private final Item item;
    private final int count;

    public ItemStack(ItemLike item) {
        this(item, 1);
    }

    public ItemStack(ItemLike item, int count) {
        this.item = item == null ? null : item.asItem();
        this.count = count;
    }

    public boolean isEmpty() {
        return this.item == null || this.count <= 0;
    }

    public Item getItem() {
        return this.item;
    }

    public int getCount() {
        return isEmpty() ? 0 : this.count;
    }

    @Override
    public String toString() {
        return isEmpty() ? "0 air" : this.count + " " + this.item;
    }
}
