// Stand-in for Minecraft's StreamMemberEncoder: a value's own "write yourself" method
// (value first, buffer second), for StreamCodec.ofMember.
package net.minecraft.network.codec;

@FunctionalInterface
public interface StreamMemberEncoder<O, T> {
    void encode(T value, O buf);
}
