// Stand-in for NeoForge's NetworkRegistry: every registered payload type with its codec, handler,
// direction and network version. The host's connection uses it to turn a payload into bytes
// (sent with the type id), back into a payload, and to run its handler.
package net.neoforged.neoforge.network.registration;

import io.netty.buffer.ByteBuf;
import io.netty.buffer.Unpooled;
import net.minecraft.network.RegistryFriendlyByteBuf;
import net.minecraft.network.codec.StreamCodec;
import net.minecraft.network.protocol.PacketFlow;
import net.minecraft.network.protocol.common.custom.CustomPacketPayload;
import net.minecraft.resources.Identifier;
import net.neoforged.neoforge.network.handling.IPayloadContext;
import net.neoforged.neoforge.network.handling.IPayloadHandler;

import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

public final class NetworkRegistry {
    /** One registered type: its codec, handler, the way it travels and its registrar's version. */
    public record Entry<T extends CustomPacketPayload>(
        CustomPacketPayload.Type<T> type,
        StreamCodec<? super RegistryFriendlyByteBuf, T> codec,
        IPayloadHandler<T> handler,
        PacketFlow flow,
        String version) {
    }

    private static final Map<Identifier, Entry<?>> ENTRIES = new ConcurrentHashMap<>();

    private NetworkRegistry() {
    }

    static <T extends CustomPacketPayload> void register(CustomPacketPayload.Type<T> type,
            StreamCodec<? super RegistryFriendlyByteBuf, T> codec, IPayloadHandler<T> handler, PacketFlow flow, String version) {
        Entry<T> entry = new Entry<>(type, codec, handler, flow, version);
        if (ENTRIES.putIfAbsent(type.id(), entry) != null) {
            throw new IllegalStateException("Payload type " + type.id() + " is already registered");
        }
    }

    public static boolean isRegistered(CustomPacketPayload.Type<?> type) {
        return ENTRIES.containsKey(type.id());
    }

    public static boolean isRegistered(Identifier id) {
        return ENTRIES.containsKey(id);
    }

    /** The way this type travels (SERVERBOUND = client to server), or null if unregistered. */
    public static PacketFlow direction(CustomPacketPayload.Type<?> type) {
        Entry<?> entry = ENTRIES.get(type.id());
        return entry == null ? null : entry.flow();
    }

    public static Entry<?> entry(Identifier id) {
        return ENTRIES.get(id);
    }

    public static Set<Identifier> ids() {
        return Set.copyOf(ENTRIES.keySet());
    }

    /** The payload's body through its registered codec (the type id is not included). */
    public static byte[] encode(CustomPacketPayload payload) {
        Entry<?> entry = require(payload.type().id());
        ByteBuf raw = Unpooled.buffer();
        try {
            encodeWith(entry, new RegistryFriendlyByteBuf(raw), payload);
            byte[] bytes = new byte[raw.readableBytes()];
            raw.readBytes(bytes);
            return bytes;
        } finally {
            raw.release();
        }
    }

    /** The payload of this type read from its body; every byte must be used. */
    public static CustomPacketPayload decode(Identifier id, byte[] body) {
        Entry<?> entry = require(id);
        ByteBuf raw = Unpooled.wrappedBuffer(body);
        try {
            CustomPacketPayload payload = entry.codec().decode(new RegistryFriendlyByteBuf(raw));
            if (raw.isReadable()) {
                throw new IllegalStateException("Payload " + id + " was larger than its codec read: "
                    + raw.readableBytes() + " bytes left over");
            }
            return payload;
        } finally {
            raw.release();
        }
    }

    /** Runs the payload's registered handler (call on the game thread). */
    public static void handle(CustomPacketPayload payload, IPayloadContext context) {
        handleWith(require(payload.type().id()), payload, context);
    }

    private static Entry<?> require(Identifier id) {
        Entry<?> entry = ENTRIES.get(id);
        if (entry == null) {
            throw new IllegalStateException("Payload type " + id + " is not registered");
        }
        return entry;
    }

    @SuppressWarnings("unchecked")
    private static <T extends CustomPacketPayload> void encodeWith(Entry<T> entry, RegistryFriendlyByteBuf buf, CustomPacketPayload payload) {
        entry.codec().encode(buf, (T) payload);
    }

    @SuppressWarnings("unchecked")
    private static <T extends CustomPacketPayload> void handleWith(Entry<T> entry, CustomPacketPayload payload, IPayloadContext context) {
        entry.handler().handle((T) payload, context);
    }
}
