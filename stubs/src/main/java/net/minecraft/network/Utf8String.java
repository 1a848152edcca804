// Stand-in for Minecraft's Utf8String: a string as VarInt byte length + UTF-8 bytes, with the
// game's limit on characters (and 3 bytes per character).
package net.minecraft.network;

import io.netty.buffer.ByteBuf;

import java.nio.charset.StandardCharsets;

public final class Utf8String {
    private Utf8String() {
    }

    public static String read(ByteBuf buf, int maxLength) {
        int maxBytes = maxLength * 3;
        int length = VarInt.read(buf);
        if (length > maxBytes) {
            throw new IllegalStateException("The received encoded string buffer length is longer than maximum allowed (" + length + " > " + maxBytes + ")");
        }
        if (length < 0) {
            throw new IllegalStateException("The received encoded string buffer length is less than zero! Weird string!");
        }
        if (buf.readableBytes() < length) {
            throw new IllegalStateException("Not enough bytes in buffer, expected " + length + ", but got " + buf.readableBytes());
        }
        String string = buf.toString(buf.readerIndex(), length, StandardCharsets.UTF_8);
        buf.readerIndex(buf.readerIndex() + length);
        if (string.length() > maxLength) {
            throw new IllegalStateException("The received string length is longer than maximum allowed (" + string.length() + " > " + maxLength + ")");
        }
        return string;
    }

    public static void write(ByteBuf buf, CharSequence string, int maxLength) {
        if (string.length() > maxLength) {
            throw new IllegalArgumentException("String too big (was " + string.length() + " characters, max " + maxLength + ")");
        }
        byte[] bytes = string.toString().getBytes(StandardCharsets.UTF_8);
        if (bytes.length > maxLength * 3) {
            throw new IllegalArgumentException("String too big (was " + bytes.length + " bytes encoded, max " + maxLength * 3 + ")");
        }
        VarInt.write(buf, bytes.length);
        buf.writeBytes(bytes);
    }
}
