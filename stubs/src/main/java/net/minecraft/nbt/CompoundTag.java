// Stand-in for Minecraft's CompoundTag: a named map of values (numbers, strings, byte/int arrays,
// nested compounds) carrying block entity data. Getters return Optional as in 26.x; numbers read
// back in any numeric type, booleans are stored as bytes. write/read give a compact binary form
// (type byte, name, value; 0 ends) for the stand-in's block entity data packet.
package net.minecraft.nbt;

import io.netty.buffer.ByteBuf;
import net.minecraft.network.Utf8String;

import java.util.Arrays;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.Objects;
import java.util.Optional;
import java.util.Set;

public class CompoundTag {
    private static final int MAX_KEY_LENGTH = 32767;
    private static final int MAX_DEPTH = 512;

    private static final byte TAG_END = 0;
    private static final byte TAG_BYTE = 1;
    private static final byte TAG_SHORT = 2;
    private static final byte TAG_INT = 3;
    private static final byte TAG_LONG = 4;
    private static final byte TAG_FLOAT = 5;
    private static final byte TAG_DOUBLE = 6;
    private static final byte TAG_BYTE_ARRAY = 7;
    private static final byte TAG_STRING = 8;
    private static final byte TAG_COMPOUND = 10;
    private static final byte TAG_INT_ARRAY = 11;

    private final Map<String, Object> values = new LinkedHashMap<>();

    public void putByte(String key, byte value) {
        values.put(key, value);
    }

    public void putShort(String key, short value) {
        values.put(key, value);
    }

    public void putInt(String key, int value) {
        values.put(key, value);
    }

    public void putLong(String key, long value) {
        values.put(key, value);
    }

    public void putFloat(String key, float value) {
        values.put(key, value);
    }

    public void putDouble(String key, double value) {
        values.put(key, value);
    }

    public void putString(String key, String value) {
        values.put(key, Objects.requireNonNull(value, "Null string not allowed"));
    }

    public void putBoolean(String key, boolean value) {
        values.put(key, (byte) (value ? 1 : 0));
    }

    public void putByteArray(String key, byte[] value) {
        values.put(key, value.clone());
    }

    public void putIntArray(String key, int[] value) {
        values.put(key, value.clone());
    }

    public void put(String key, CompoundTag value) {
        values.put(key, Objects.requireNonNull(value));
    }

    private Optional<Number> number(String key) {
        return values.get(key) instanceof Number number ? Optional.of(number) : Optional.empty();
    }

    public Optional<Byte> getByte(String key) {
        return number(key).map(Number::byteValue);
    }

    public Optional<Short> getShort(String key) {
        return number(key).map(Number::shortValue);
    }

    public Optional<Integer> getInt(String key) {
        return number(key).map(Number::intValue);
    }

    public Optional<Long> getLong(String key) {
        return number(key).map(Number::longValue);
    }

    public Optional<Float> getFloat(String key) {
        return number(key).map(Number::floatValue);
    }

    public Optional<Double> getDouble(String key) {
        return number(key).map(Number::doubleValue);
    }

    public Optional<Boolean> getBoolean(String key) {
        return number(key).map(n -> n.byteValue() != 0);
    }

    public Optional<String> getString(String key) {
        return values.get(key) instanceof String s ? Optional.of(s) : Optional.empty();
    }

    public Optional<byte[]> getByteArray(String key) {
        return values.get(key) instanceof byte[] bytes ? Optional.of(bytes.clone()) : Optional.empty();
    }

    public Optional<int[]> getIntArray(String key) {
        return values.get(key) instanceof int[] ints ? Optional.of(ints.clone()) : Optional.empty();
    }

    public Optional<CompoundTag> getCompound(String key) {
        return values.get(key) instanceof CompoundTag tag ? Optional.of(tag) : Optional.empty();
    }

    public byte getByteOr(String key, byte fallback) {
        return getByte(key).orElse(fallback);
    }

    public int getIntOr(String key, int fallback) {
        return getInt(key).orElse(fallback);
    }

    public long getLongOr(String key, long fallback) {
        return getLong(key).orElse(fallback);
    }

    public float getFloatOr(String key, float fallback) {
        return getFloat(key).orElse(fallback);
    }

    public double getDoubleOr(String key, double fallback) {
        return getDouble(key).orElse(fallback);
    }

    public boolean getBooleanOr(String key, boolean fallback) {
        return getBoolean(key).orElse(fallback);
    }

    public String getStringOr(String key, String fallback) {
        return getString(key).orElse(fallback);
    }

    public CompoundTag getCompoundOrEmpty(String key) {
        return getCompound(key).orElseGet(CompoundTag::new);
    }

    public boolean contains(String key) {
        return values.containsKey(key);
    }

    public Set<String> keySet() {
        return values.keySet();
    }

    public int size() {
        return values.size();
    }

    public boolean isEmpty() {
        return values.isEmpty();
    }

    public void remove(String key) {
        values.remove(key);
    }

    public CompoundTag copy() {
        CompoundTag copy = new CompoundTag();
        values.forEach((key, value) -> copy.values.put(key, copyValue(value)));
        return copy;
    }

    /** Puts every entry of {@code other} into this tag (nested compounds merged). */
    public CompoundTag merge(CompoundTag other) {
        other.values.forEach((key, value) -> {
            if (value instanceof CompoundTag tag && values.get(key) instanceof CompoundTag mine) {
                mine.merge(tag);
            } else {
                values.put(key, copyValue(value));
            }
        });
        return this;
    }

    private static Object copyValue(Object value) {
        if (value instanceof CompoundTag tag) return tag.copy();
        if (value instanceof byte[] bytes) return bytes.clone();
        if (value instanceof int[] ints) return ints.clone();
        return value;
    }

    public void write(ByteBuf buf) {
        for (Map.Entry<String, Object> entry : values.entrySet()) {
            Object value = entry.getValue();
            buf.writeByte(typeOf(value));
            Utf8String.write(buf, entry.getKey(), MAX_KEY_LENGTH);
            writeValue(buf, value);
        }
        buf.writeByte(TAG_END);
    }

    public static CompoundTag read(ByteBuf buf) {
        return read(buf, 0);
    }

    private static CompoundTag read(ByteBuf buf, int depth) {
        if (depth > MAX_DEPTH) {
            throw new IllegalStateException("Tried to read NBT tag with too high complexity, depth > " + MAX_DEPTH);
        }
        CompoundTag tag = new CompoundTag();
        byte type;
        while ((type = buf.readByte()) != TAG_END) {
            String key = Utf8String.read(buf, MAX_KEY_LENGTH);
            tag.values.put(key, readValue(buf, type, depth));
        }
        return tag;
    }

    private static byte typeOf(Object value) {
        if (value instanceof Byte) return TAG_BYTE;
        if (value instanceof Short) return TAG_SHORT;
        if (value instanceof Integer) return TAG_INT;
        if (value instanceof Long) return TAG_LONG;
        if (value instanceof Float) return TAG_FLOAT;
        if (value instanceof Double) return TAG_DOUBLE;
        if (value instanceof byte[]) return TAG_BYTE_ARRAY;
        if (value instanceof String) return TAG_STRING;
        if (value instanceof CompoundTag) return TAG_COMPOUND;
        if (value instanceof int[]) return TAG_INT_ARRAY;
        throw new IllegalStateException("Unknown tag value " + value);
    }

    private static void writeValue(ByteBuf buf, Object value) {
        switch (value) {
            case Byte b -> buf.writeByte(b);
            case Short s -> buf.writeShort(s);
            case Integer i -> buf.writeInt(i);
            case Long l -> buf.writeLong(l);
            case Float f -> buf.writeFloat(f);
            case Double d -> buf.writeDouble(d);
            case byte[] bytes -> {
                buf.writeInt(bytes.length);
                buf.writeBytes(bytes);
            }
            case String s -> Utf8String.write(buf, s, Integer.MAX_VALUE / 3);
            case CompoundTag tag -> tag.write(buf);
            case int[] ints -> {
                buf.writeInt(ints.length);
                for (int i : ints) buf.writeInt(i);
            }
            default -> throw new IllegalStateException("Unknown tag value " + value);
        }
    }

    private static Object readValue(ByteBuf buf, byte type, int depth) {
        return switch (type) {
            case TAG_BYTE -> buf.readByte();
            case TAG_SHORT -> buf.readShort();
            case TAG_INT -> buf.readInt();
            case TAG_LONG -> buf.readLong();
            case TAG_FLOAT -> buf.readFloat();
            case TAG_DOUBLE -> buf.readDouble();
            case TAG_BYTE_ARRAY -> {
                int length = buf.readInt();
                if (length < 0 || length > buf.readableBytes()) throw new IllegalStateException("Bad byte array length " + length);
                byte[] bytes = new byte[length];
                buf.readBytes(bytes);
                yield bytes;
            }
            case TAG_STRING -> Utf8String.read(buf, Integer.MAX_VALUE / 3);
            case TAG_COMPOUND -> read(buf, depth + 1);
            case TAG_INT_ARRAY -> {
                int length = buf.readInt();
                if (length < 0 || length > buf.readableBytes() / 4) throw new IllegalStateException("Bad int array length " + length);
                int[] ints = new int[length];
                for (int i = 0; i < length; i++) ints[i] = buf.readInt();
                yield ints;
            }
            default -> throw new IllegalStateException("Unknown tag type " + type);
        };
    }

    @Override
    public boolean equals(Object other) {
        if (this == other) return true;
        if (!(other instanceof CompoundTag tag) || tag.values.size() != values.size()) return false;
        for (Map.Entry<String, Object> entry : values.entrySet()) {
            Object mine = entry.getValue();
            Object theirs = tag.values.get(entry.getKey());
            boolean same = mine instanceof byte[] a && theirs instanceof byte[] b ? Arrays.equals(a, b)
                : mine instanceof int[] c && theirs instanceof int[] d ? Arrays.equals(c, d)
                : Objects.equals(mine, theirs);
            if (!same) return false;
        }
        return true;
    }

    @Override
    public int hashCode() {
        int hash = 0;
        for (Map.Entry<String, Object> entry : values.entrySet()) {
            Object value = entry.getValue();
            int valueHash = value instanceof byte[] a ? Arrays.hashCode(a)
                : value instanceof int[] b ? Arrays.hashCode(b) : value.hashCode();
            hash += entry.getKey().hashCode() ^ valueHash;
        }
        return hash;
    }

    @Override
    public String toString() {
        StringBuilder builder = new StringBuilder("{");
        for (Map.Entry<String, Object> entry : values.entrySet()) {
            if (builder.length() > 1) builder.append(',');
            builder.append(entry.getKey()).append(':');
            Object value = entry.getValue();
            switch (value) {
                case String s -> builder.append('"').append(s.replace("\\", "\\\\").replace("\"", "\\\"")).append('"');
                case Byte b -> builder.append(b).append('b');
                case Short s -> builder.append(s).append('s');
                case Long l -> builder.append(l).append('L');
                case Float f -> builder.append(f).append('f');
                case Double d -> builder.append(d).append('d');
                case byte[] bytes -> builder.append(Arrays.toString(bytes));
                case int[] ints -> builder.append(Arrays.toString(ints));
                default -> builder.append(value);
            }
        }
        return builder.append('}').toString();
    }
}
