/*
 * Builds the display block, its block item and its block entity type through NeoForge deferred
 * registers, then copies the finished objects into DisplayBlockRegistration's static fields once
 * loading completes. install must be given the mod event bus so the three registers join
 * registration; until the load-complete listener runs, this class has not set those shared fields.
 */
package com.dorlalix.loader.neoforge;

import com.dorlalix.block.DisplayBlockEntity;
import com.dorlalix.block.DisplayBlockRegistration;

import java.util.Set;

import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.world.item.Item;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.entity.BlockEntityType;
import net.neoforged.bus.api.IEventBus;
import net.neoforged.fml.event.lifecycle.FMLLoadCompleteEvent;
import net.neoforged.neoforge.registries.DeferredHolder;
import net.neoforged.neoforge.registries.DeferredRegister;

/**
 * Registers the display block, its item and its block entity type with NeoForge deferred registers
 * under the "dorlalix-server" namespace. All three share the path "display_block".
 */
public final class NeoForgeBlockRegistry26 {
    private static final DeferredRegister<Block> BLOCKS = DeferredRegister.create(BuiltInRegistries.BLOCK, "dorlalix-server");
    private static final DeferredRegister<Item> ITEMS = DeferredRegister.create(BuiltInRegistries.ITEM, "dorlalix-server");
    private static final DeferredRegister<BlockEntityType<?>> BLOCK_ENTITIES = DeferredRegister.create(BuiltInRegistries.BLOCK_ENTITY_TYPE, "dorlalix-server");

    /**
     * The block factory runs when the block registry is populated, not when this class
     * initializes.
     */
    private static final DeferredHolder<Block, Block> DISPLAY_BLOCK_HOLDER = BLOCKS.register(
        "display_block", DisplayBlockRegistration::createBlock
    );

    /**
     * The supplier calls DISPLAY_BLOCK_HOLDER.get() lazily; it resolves because NeoForge registers
     * blocks before items, whereas calling it during class initialization would find the holder
     * still unbound.
     */
    private static final DeferredHolder<Item, Item> DISPLAY_ITEM_HOLDER = ITEMS.register(
        "display_block", () -> DisplayBlockRegistration.createBlockItem(DISPLAY_BLOCK_HOLDER.get())
    );

    /**
     * The type lists only the display block as valid, so this block entity belongs on that block
     * alone.
     */
    private static final DeferredHolder<BlockEntityType<?>, BlockEntityType<DisplayBlockEntity>> DISPLAY_BLOCK_ENTITY_HOLDER =
        BLOCK_ENTITIES.register(
            "display_block",
            () -> new BlockEntityType<>(
                DisplayBlockEntity::new,
                Set.of(DISPLAY_BLOCK_HOLDER.get())
            )
        );

    private NeoForgeBlockRegistry26() {
    }

    /**
     * Each register attaches itself to the bus here; the load-complete listener is added alongside
     * so the static fields get filled later.
     */
    public static void install(IEventBus modEventBus) {
        BLOCKS.register(modEventBus);
        ITEMS.register(modEventBus);
        BLOCK_ENTITIES.register(modEventBus);
        modEventBus.addListener(NeoForgeBlockRegistry26::onLoadComplete);
    }

    public static DeferredHolder<BlockEntityType<?>, BlockEntityType<DisplayBlockEntity>> displayBlockEntityHolder() {
        return DISPLAY_BLOCK_ENTITY_HOLDER;
    }

    /**
     * By load complete every holder is bound, so each get() returns the registered object rather
     * than throwing.
     */
    private static void onLoadComplete(FMLLoadCompleteEvent event) {
        DisplayBlockRegistration.DISPLAY_BLOCK = DISPLAY_BLOCK_HOLDER.get();
        DisplayBlockRegistration.DISPLAY_BLOCK_ITEM = DISPLAY_ITEM_HOLDER.get();
        DisplayBlockRegistration.DISPLAY_BLOCK_ENTITY = DISPLAY_BLOCK_ENTITY_HOLDER.get();
    }
}
