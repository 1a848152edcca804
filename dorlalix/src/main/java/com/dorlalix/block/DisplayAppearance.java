package com.dorlalix.block;

import net.minecraft.util.StringRepresentable;

/**
 * The look a display block takes when it is not showing a stream, so it can blend into a wall.
 * Each value is named after the vanilla block it imitates: the serialized name is that block's id
 * (the hub labels it with {@code block.minecraft.<name>}) and the blockstate's
 * {@code appearance} value.
 *
 * <p>The first value is the block's default state, so ordinal 0 is the "no override" choice:
 * DisplayBlockSetup sends nothing for it. Ordinals travel in DisplayAppearanceC2S, so new values
 * go at the end.</p>
 */
public enum DisplayAppearance implements StringRepresentable {
    OAK_PLANKS("oak_planks", "Oak Planks"),
    SPRUCE_PLANKS("spruce_planks", "Spruce Planks"),
    DARK_OAK_PLANKS("dark_oak_planks", "Dark Oak Planks"),
    STONE("stone", "Stone"),
    COBBLESTONE("cobblestone", "Cobblestone"),
    BRICKS("bricks", "Bricks"),
    STONE_BRICKS("stone_bricks", "Stone Bricks"),
    SMOOTH_STONE("smooth_stone", "Smooth Stone"),
    IRON_BLOCK("iron_block", "Iron Block"),
    BOOKSHELF("bookshelf", "Bookshelf"),
    FLOWER_POT("flower_pot", "Flower Pot");

    private final String serializedName;
    private final String displayName;

    DisplayAppearance(String serializedName, String displayName) {
        this.serializedName = serializedName;
        this.displayName = displayName;
    }

    @Override
    public String getSerializedName() {
        return serializedName;
    }

    /** English label, for screens that do not translate the vanilla block name. */
    public String getDisplayName() {
        return displayName;
    }
}
