// Stand-in for the host: a ValueInput that reads a CompoundTag (saved block entity data, or the
// update tag a client receives for a block entity).
package net.minecraft.world.level.storage;

import java.util.Optional;

import net.minecraft.nbt.CompoundTag;

public final class TagValueInput implements ValueInput {
    private final CompoundTag tag;

    private TagValueInput(CompoundTag tag) {
        this.tag = tag;
    }

    public static TagValueInput create(CompoundTag tag) {
        return new TagValueInput(tag);
    }

    @Override
    public Optional<String> getString(String key) {
        return this.tag.getString(key);
    }

    @Override
    public Optional<Integer> getInt(String key) {
        return this.tag.getInt(key);
    }

    @Override
    public Optional<Long> getLong(String key) {
        return this.tag.getLong(key);
    }

    @Override
    public String getStringOr(String key, String defaultValue) {
        return this.tag.getStringOr(key, defaultValue);
    }

    @Override
    public int getIntOr(String key, int defaultValue) {
        return this.tag.getIntOr(key, defaultValue);
    }

    @Override
    public long getLongOr(String key, long defaultValue) {
        return this.tag.getLongOr(key, defaultValue);
    }

    @Override
    public float getFloatOr(String key, float defaultValue) {
        return this.tag.getFloatOr(key, defaultValue);
    }

    @Override
    public double getDoubleOr(String key, double defaultValue) {
        return this.tag.getDoubleOr(key, defaultValue);
    }

    @Override
    public boolean getBooleanOr(String key, boolean defaultValue) {
        return this.tag.getBooleanOr(key, defaultValue);
    }
}
