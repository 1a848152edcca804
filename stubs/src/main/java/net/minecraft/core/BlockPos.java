// Stand-in for Minecraft's BlockPos: an immutable block position, sent in payloads through
// STREAM_CODEC (three ints).
package net.minecraft.core;

import io.netty.buffer.ByteBuf;
import net.minecraft.network.codec.StreamCodec;

public class BlockPos extends Vec3i {
    public static final StreamCodec<ByteBuf, BlockPos> STREAM_CODEC = StreamCodec.of(
        (buf, pos) -> {
            buf.writeInt(pos.getX());
            buf.writeInt(pos.getY());
            buf.writeInt(pos.getZ());
        },
        buf -> new BlockPos(buf.readInt(), buf.readInt(), buf.readInt()));

    public BlockPos(int x, int y, int z) {
        super(x, y, z);
    }

    /** The same position as a plain immutable BlockPos (positions here are never mutable). */
    public BlockPos immutable() {
        return this;
    }

    /** The neighbouring position on that side. */
    public BlockPos relative(Direction direction) {
        return new BlockPos(getX() + direction.getStepX(), getY() + direction.getStepY(), getZ() + direction.getStepZ());
    }
}
