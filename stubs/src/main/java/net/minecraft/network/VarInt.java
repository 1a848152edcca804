// Stand-in for Minecraft's VarInt: an int in 1-5 bytes, 7 bits per byte, high bit = more follows.
package net.minecraft.network;

import io.netty.buffer.ByteBuf;

public final class VarInt {
    public static final int MAX_VARINT_SIZE = 5;

    private VarInt() {
    }

    public static int read(ByteBuf buf) {
        int value = 0;
        int size = 0;
        byte b;
        do {
            b = buf.readByte();
            value |= (b & 0x7F) << size++ * 7;
            if (size > MAX_VARINT_SIZE) {
                throw new IllegalStateException("VarInt too big");
            }
        } while ((b & 0x80) != 0);
        return value;
    }

    public static ByteBuf write(ByteBuf buf, int value) {
        while ((value & ~0x7F) != 0) {
            buf.writeByte(value & 0x7F | 0x80);
            value >>>= 7;
        }
        buf.writeByte(value);
        return buf;
    }
}
