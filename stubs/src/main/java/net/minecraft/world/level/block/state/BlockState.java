// Stand-in for the host: one state of a block (its property values). States are interned by the
// block's StateDefinition, so setValue returns the shared instance for the new values.
package net.minecraft.world.level.block.state;

import java.util.LinkedHashMap;
import java.util.Map;
import java.util.Optional;
import java.util.StringJoiner;

import net.minecraft.core.BlockPos;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.util.RandomSource;
import net.minecraft.world.InteractionResult;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.EntityBlock;
import net.minecraft.world.level.block.state.properties.Property;
import net.minecraft.world.phys.BlockHitResult;

public class BlockState {
    private final Block owner;
    private final Map<Property<?>, Comparable<?>> values;

    public BlockState(Block owner, Map<Property<?>, Comparable<?>> values) {
        this.owner = owner;
        this.values = values;
    }

    public Block getBlock() {
        return this.owner;
    }

    public boolean is(Block block) {
        return this.owner == block;
    }

    public boolean isAir() {
        return this.owner.isAir();
    }

    public Map<Property<?>, Comparable<?>> getValues() {
        return this.values;
    }

    public boolean hasProperty(Property<?> property) {
        return this.values.containsKey(property);
    }

    public <T extends Comparable<T>> T getValue(Property<T> property) {
        Comparable<?> value = this.values.get(property);
        if (value == null) {
            throw new IllegalArgumentException("Cannot get property " + property + " as it does not exist in " + this.owner);
        }
        return property.getValueClass().cast(value);
    }

    public <T extends Comparable<T>> Optional<T> getOptionalValue(Property<T> property) {
        Comparable<?> value = this.values.get(property);
        return value == null ? Optional.empty() : Optional.of(property.getValueClass().cast(value));
    }

    public <T extends Comparable<T>, V extends T> BlockState setValue(Property<T> property, V value) {
        Comparable<?> current = this.values.get(property);
        if (current == null) {
            throw new IllegalArgumentException("Cannot set property " + property + " as it does not exist in " + this.owner);
        }
        if (current.equals(value)) return this;
        if (!property.getPossibleValues().contains(value)) {
            throw new IllegalArgumentException("Cannot set property " + property + " to " + value + " on " + this.owner
                + ", it is not an allowed value");
        }
        Map<Property<?>, Comparable<?>> changed = new LinkedHashMap<>(this.values);
        changed.put(property, value);
        return this.owner.getStateDefinition().state(changed);
    }

    /** Block light this state gives off, from the block's Properties.lightLevel function. */
    public int getLightEmission() {
        return this.owner.properties().lightEmission().applyAsInt(this);
    }

    public boolean hasBlockEntity() {
        return this.owner instanceof EntityBlock;
    }

    /** Runs the block's scheduled tick for this state (called by the level's tick queue). */
    public void tick(ServerLevel level, BlockPos pos, RandomSource random) {
        this.owner.tick(this, level, pos, random);
    }

    /** Called by the level after this state replaced another at pos. */
    public void onPlace(Level level, BlockPos pos, BlockState oldState, boolean movedByPiston) {
        this.owner.onPlace(this, level, pos, oldState, movedByPiston);
    }

    /** Called by the server level after another block replaced this state's block at pos. */
    public void affectNeighborsAfterRemoval(ServerLevel level, BlockPos pos, boolean movedByPiston) {
        this.owner.affectNeighborsAfterRemoval(this, level, pos, movedByPiston);
    }

    /** A player's right-click with an empty hand (or an item that did nothing) on this state. */
    public InteractionResult useWithoutItem(Level level, Player player, BlockHitResult hitResult) {
        return this.owner.useWithoutItem(this, level, hitResult.getBlockPos(), player, hitResult);
    }

    @Override
    public String toString() {
        StringBuilder text = new StringBuilder(this.owner.toString());
        if (!this.values.isEmpty()) {
            StringJoiner joiner = new StringJoiner(",", "[", "]");
            for (Map.Entry<Property<?>, Comparable<?>> entry : this.values.entrySet()) {
                joiner.add(entry.getKey().getName() + "=" + valueName(entry.getKey(), entry.getValue()));
            }
            text.append(joiner);
        }
        return text.toString();
    }

    @SuppressWarnings("unchecked")
    private static <T extends Comparable<T>> String valueName(Property<T> property, Comparable<?> value) {
        return property.getName((T) value);
    }
}
