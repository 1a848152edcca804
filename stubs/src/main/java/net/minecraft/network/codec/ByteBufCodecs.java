// Stand-in for Minecraft's ByteBufCodecs: the primitive StreamCodecs payload codecs are built
// from, plus optional and list wrappers.
package net.minecraft.network.codec;

import io.netty.buffer.ByteBuf;
import net.minecraft.network.Utf8String;
import net.minecraft.network.VarInt;
import net.minecraft.network.VarLong;

import java.util.ArrayList;
import java.util.List;
import java.util.Optional;

public final class ByteBufCodecs {
    public static final int MAX_STRING_LENGTH = 32767;

    public static final StreamCodec<ByteBuf, Boolean> BOOL = StreamCodec.of(ByteBuf::writeBoolean, ByteBuf::readBoolean);
    public static final StreamCodec<ByteBuf, Byte> BYTE = StreamCodec.of((buf, v) -> buf.writeByte(v), ByteBuf::readByte);
    public static final StreamCodec<ByteBuf, Short> SHORT = StreamCodec.of((buf, v) -> buf.writeShort(v), ByteBuf::readShort);
    public static final StreamCodec<ByteBuf, Integer> INT = StreamCodec.of(ByteBuf::writeInt, ByteBuf::readInt);
    public static final StreamCodec<ByteBuf, Integer> VAR_INT = StreamCodec.of(VarInt::write, VarInt::read);
    public static final StreamCodec<ByteBuf, Long> LONG = StreamCodec.of(ByteBuf::writeLong, ByteBuf::readLong);
    public static final StreamCodec<ByteBuf, Long> VAR_LONG = StreamCodec.of(VarLong::write, VarLong::read);
    public static final StreamCodec<ByteBuf, Float> FLOAT = StreamCodec.of(ByteBuf::writeFloat, ByteBuf::readFloat);
    public static final StreamCodec<ByteBuf, Double> DOUBLE = StreamCodec.of(ByteBuf::writeDouble, ByteBuf::readDouble);
    public static final StreamCodec<ByteBuf, String> STRING_UTF8 = stringUtf8(MAX_STRING_LENGTH);
    public static final StreamCodec<ByteBuf, byte[]> BYTE_ARRAY = StreamCodec.of(ByteBufCodecs::writeByteArray, ByteBufCodecs::readByteArray);

    private ByteBufCodecs() {
    }

    public static StreamCodec<ByteBuf, String> stringUtf8(int maxLength) {
        return StreamCodec.of((buf, value) -> Utf8String.write(buf, value, maxLength), buf -> Utf8String.read(buf, maxLength));
    }

    /** A presence flag, then the value if present. */
    public static <B extends ByteBuf, V> StreamCodec<B, Optional<V>> optional(StreamCodec<? super B, V> codec) {
        return StreamCodec.of(
            (buf, value) -> {
                if (value.isPresent()) {
                    buf.writeBoolean(true);
                    codec.encode(buf, value.get());
                } else {
                    buf.writeBoolean(false);
                }
            },
            buf -> buf.readBoolean() ? Optional.of(codec.decode(buf)) : Optional.empty());
    }

    /** Turns an element codec into one for a list: a VarInt count, then each element. */
    public static <B extends ByteBuf, V> StreamCodec.CodecOperation<B, V, List<V>> list() {
        return codec -> StreamCodec.of(
            (buf, values) -> {
                VarInt.write(buf, values.size());
                for (V value : values) {
                    codec.encode(buf, value);
                }
            },
            buf -> {
                int size = VarInt.read(buf);
                if (size < 0) {
                    throw new IllegalStateException("Negative list size " + size);
                }
                List<V> values = new ArrayList<>(Math.min(size, 65536));
                for (int i = 0; i < size; i++) {
                    values.add(codec.decode(buf));
                }
                return values;
            });
    }

    static void writeByteArray(ByteBuf buf, byte[] bytes) {
        VarInt.write(buf, bytes.length);
        buf.writeBytes(bytes);
    }

    static byte[] readByteArray(ByteBuf buf) {
        int length = VarInt.read(buf);
        if (length < 0 || length > buf.readableBytes()) {
            throw new IllegalStateException("ByteArray with size " + length + " is bigger than allowed " + buf.readableBytes());
        }
        byte[] bytes = new byte[length];
        buf.readBytes(bytes);
        return bytes;
    }
}
