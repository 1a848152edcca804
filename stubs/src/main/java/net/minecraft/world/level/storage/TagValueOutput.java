// Stand-in for the host: a ValueOutput that writes into a CompoundTag (the stand-in keeps block
// entity data and update tags in the same form, so either can be read back with TagValueInput).
package net.minecraft.world.level.storage;

import net.minecraft.nbt.CompoundTag;

public final class TagValueOutput implements ValueOutput {
    private final CompoundTag tag;

    private TagValueOutput(CompoundTag tag) {
        this.tag = tag;
    }

    /** An output into a new, empty tag. */
    public static TagValueOutput create() {
        return new TagValueOutput(new CompoundTag());
    }

    /** An output that adds to an existing tag. */
    public static TagValueOutput into(CompoundTag tag) {
        return new TagValueOutput(tag);
    }

    public CompoundTag buildResult() {
        return this.tag;
    }

    @Override
    public void putString(String key, String value) {
        this.tag.putString(key, value);
    }

    @Override
    public void putInt(String key, int value) {
        this.tag.putInt(key, value);
    }

    @Override
    public void putLong(String key, long value) {
        this.tag.putLong(key, value);
    }

    @Override
    public void putFloat(String key, float value) {
        this.tag.putFloat(key, value);
    }

    @Override
    public void putDouble(String key, double value) {
        this.tag.putDouble(key, value);
    }

    @Override
    public void putBoolean(String key, boolean value) {
        this.tag.putBoolean(key, value);
    }

    @Override
    public String toString() {
        return this.tag.toString();
    }
}
