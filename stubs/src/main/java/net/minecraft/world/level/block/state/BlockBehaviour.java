// Stand-in for the host: the overridable behaviour of a block (scheduled tick, placement,
// right-click) and its construction Properties.
package net.minecraft.world.level.block.state;

import java.util.function.ToIntFunction;

import net.minecraft.core.BlockPos;
import net.minecraft.resources.ResourceKey;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.util.RandomSource;
import net.minecraft.world.InteractionResult;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.phys.BlockHitResult;

public abstract class BlockBehaviour {
    protected final Properties properties;

    protected BlockBehaviour(Properties properties) {
        this.properties = properties;
    }

    public Properties properties() {
        return this.properties;
    }

    /** A tick asked for with Level.scheduleTick, run when it falls due if the block is still there. */
    protected void tick(BlockState state, ServerLevel level, BlockPos pos, RandomSource random) {
    }

    /** Called on the server after state replaced oldState at pos. */
    protected void onPlace(BlockState state, Level level, BlockPos pos, BlockState oldState, boolean movedByPiston) {
    }

    /** Called on the server after a different block replaced this state's block at pos (the
     *  block was removed); a change between two states of the same block does not call it. */
    protected void affectNeighborsAfterRemoval(BlockState state, ServerLevel level, BlockPos pos, boolean movedByPiston) {
    }

    /** A right-click on the block without an item that acted; PASS lets the click go on. */
    protected InteractionResult useWithoutItem(BlockState state, Level level, BlockPos pos, Player player, BlockHitResult hitResult) {
        return InteractionResult.PASS;
    }

    public static class Properties {
        private ResourceKey<Block> id;
        private float destroyTime;
        private float explosionResistance;
        private boolean canOcclude = true;
        private ToIntFunction<BlockState> lightEmission = state -> 0;

        private Properties() {
        }

        public static Properties of() {
            return new Properties();
        }

        /** The block's registry key; the real game requires it before construction. */
        public Properties setId(ResourceKey<Block> id) {
            this.id = id;
            return this;
        }

        public Properties strength(float strength) {
            return strength(strength, strength);
        }

        public Properties strength(float destroyTime, float explosionResistance) {
            this.destroyTime = destroyTime;
            this.explosionResistance = Math.max(0.0f, explosionResistance);
            return this;
        }

        /** The block does not hide the faces of its neighbours (it is drawn see-through). */
        public Properties noOcclusion() {
            this.canOcclude = false;
            return this;
        }

        public Properties lightLevel(ToIntFunction<BlockState> lightEmission) {
            this.lightEmission = lightEmission;
            return this;
        }

        public ResourceKey<Block> id() {
            return this.id;
        }

        public float destroyTime() {
            return this.destroyTime;
        }

        public float explosionResistance() {
            return this.explosionResistance;
        }

        public boolean canOcclude() {
            return this.canOcclude;
        }

        public ToIntFunction<BlockState> lightEmission() {
            return this.lightEmission;
        }
    }
}
