package com.dorlalix.block;

import com.dorlalix.compat.DorlaLixVersionAdapter;

import net.minecraft.core.registries.Registries;
import net.minecraft.resources.ResourceKey;
import net.minecraft.world.item.BlockItem;
import net.minecraft.world.item.Item;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.entity.BlockEntityType;
import net.minecraft.world.level.block.state.BlockBehaviour;

/**
 * Centralizes the display block definitions.
 */
public final class DisplayBlockRegistration {

	private DisplayBlockRegistration() {
		// utility class — do not instantiate
	}

	/** Resource key for the projection display block. */
	public static final ResourceKey<Block> DISPLAY_BLOCK_KEY = ResourceKey.create(Registries.BLOCK,
			DorlaLixVersionAdapter.INSTANCE.createId("dorlalix-server", "display_block"));

	/** Resource key for the projection display item. */
	public static final ResourceKey<Item> DISPLAY_ITEM_KEY = ResourceKey.create(Registries.ITEM,
			DorlaLixVersionAdapter.INSTANCE.createId("dorlalix-server", "display_block"));

	/** The registered display block instance. */
	public static Block DISPLAY_BLOCK;

	/** The registered display item instance. */
	public static Item DISPLAY_BLOCK_ITEM;

	/** The registered display block entity type. */
	public static BlockEntityType<DisplayBlockEntity> DISPLAY_BLOCK_ENTITY;

	/**
	 * Creates the display block with its properties (block light level while streaming).
	 *
	 * @return The new DisplayBlock instance.
	 */
	public static Block createBlock() {
		return new DisplayBlock(
				BlockBehaviour.Properties.of()
						.setId(DISPLAY_BLOCK_KEY)
						.strength(1.5f)
						.noOcclusion()
						.lightLevel(state -> state.getValue(DisplayBlock.STREAMING) ? 12 : 0)
		);
	}

	/**
	 * Creates the block item for the given display block.
	 *
	 * @param displayBlock The block to create the item for.
	 * @return The new BlockItem instance.
	 */
	public static Item createBlockItem(Block displayBlock) {
		// The item's id key has to be set on its properties before construction, in the same way
		// the block sets DISPLAY_BLOCK_KEY.
		return new BlockItem(displayBlock, new Item.Properties().setId(DISPLAY_ITEM_KEY));
	}

	/**
	 * Calling this loads the class, which creates the resource keys in its static fields.
	 */
	public static void initialize() {
	}
}
