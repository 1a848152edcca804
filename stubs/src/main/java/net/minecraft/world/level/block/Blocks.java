// Stand-in for the host: the few game blocks the stand-in needs. AIR is what an empty position
// holds; STONE gives the host's setblock something plain to place.
package net.minecraft.world.level.block;

import java.util.Map;

import net.minecraft.core.registries.Registries;
import net.minecraft.resources.Identifier;
import net.minecraft.resources.ResourceKey;
import net.minecraft.world.level.block.state.BlockBehaviour;

public final class Blocks {
    public static final Block AIR = new Block(props("air")) {
        @Override
        public boolean isAir() {
            return true;
        }
    };
    public static final Block STONE = new Block(props("stone").strength(1.5f, 6.0f));

    private static final Map<Identifier, Block> BY_ID = Map.of(
        AIR.getKey().identifier(), AIR,
        STONE.getKey().identifier(), STONE);

    private Blocks() {
    }

    /** One of the blocks above by id, or null. */
    public static Block byId(Identifier id) {
        return BY_ID.get(id);
    }

    private static BlockBehaviour.Properties props(String name) {
        return BlockBehaviour.Properties.of().setId(ResourceKey.create(Registries.BLOCK, Identifier.withDefaultNamespace(name)));
    }
}
