// Stand-in host: one message of the stand-in's own client/server protocol. The game's protocol
// is not reproduced; this one carries what the mod's code needs to cross between a client and a
// server: the login, the mod's payloads (their bodies made by the registered CODECs, sent with
// the type id), chat and commands, system messages, block states, block entity data and player
// positions. A frame is its type byte followed by the body, written with FriendlyByteBuf.
package stubhost.net;

import io.netty.buffer.ByteBuf;
import io.netty.buffer.Unpooled;

import java.util.function.Consumer;

import net.minecraft.network.FriendlyByteBuf;

public final class Frame {
    /** The stand-in wire's version; both ends send it in HELLO/LOGIN and refuse another. */
    public static final int WIRE_VERSION = 1;
    /** Largest frame either side accepts (a payload body plus its header). */
    public static final int MAX_FRAME = 8 * 1024 * 1024;

    /** What a frame is; the id is its first byte. */
    public enum Type {
        // client -> server
        HELLO(1),
        CHAT(2),
        COMMAND(3),
        MOVE(4),
        USE_BLOCK(5),
        // server -> client
        LOGIN(20),
        SYSTEM_MESSAGE(21),
        BLOCK_STATE(22),
        BLOCK_ENTITY_DATA(23),
        PLAYER_POSITION(24),
        PLAYER_REMOVED(25),
        DISCONNECT(26),
        // both ways
        PAYLOAD(40);

        private final int id;

        Type(int id) {
            this.id = id;
        }

        public int id() {
            return this.id;
        }

        static Type byId(int id) {
            for (Type type : values()) {
                if (type.id == id) return type;
            }
            throw new IllegalStateException("Unknown frame type " + id);
        }
    }

    private final Type type;
    private final FriendlyByteBuf body;

    private Frame(Type type, FriendlyByteBuf body) {
        this.type = type;
        this.body = body;
    }

    public Type type() {
        return this.type;
    }

    /** The body, positioned after the type byte. */
    public FriendlyByteBuf body() {
        return this.body;
    }

    /** Builds a frame's bytes: the type, then what the writer puts into the body. */
    public static byte[] build(Type type, Consumer<FriendlyByteBuf> writer) {
        ByteBuf raw = Unpooled.buffer();
        try {
            FriendlyByteBuf buf = new FriendlyByteBuf(raw);
            buf.writeByte(type.id());
            writer.accept(buf);
            if (raw.readableBytes() > MAX_FRAME) {
                throw new IllegalArgumentException(type + " frame of " + raw.readableBytes() + " bytes is larger than " + MAX_FRAME);
            }
            byte[] bytes = new byte[raw.readableBytes()];
            raw.readBytes(bytes);
            return bytes;
        } finally {
            raw.release();
        }
    }

    /** Reads a frame's type; the body is read by the handler of that type. */
    public static Frame parse(byte[] bytes) {
        FriendlyByteBuf buf = new FriendlyByteBuf(Unpooled.wrappedBuffer(bytes));
        return new Frame(Type.byId(buf.readUnsignedByte()), buf);
    }

    /** Whether the handler read the whole body; a frame with bytes left over is malformed. */
    public void expectEnd() {
        if (this.body.isReadable()) {
            throw new IllegalStateException(this.type + " frame has " + this.body.readableBytes() + " bytes left over");
        }
    }
}
