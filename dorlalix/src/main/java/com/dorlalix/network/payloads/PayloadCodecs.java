package com.dorlalix.network.payloads;

import io.netty.buffer.ByteBuf;
import net.minecraft.network.codec.ByteBufCodecs;
import net.minecraft.network.codec.StreamCodec;

import java.util.List;
import java.util.Optional;

/**
 * Field codecs shared by the payload records. The host's codecs reject null, so components that
 * the senders leave null (error texts, optional URLs, the voice secret on a refusal) go through
 * {@link #nullable}, which writes a presence flag first.
 */
final class PayloadCodecs {

    private PayloadCodecs() {}

    static final StreamCodec<ByteBuf, String> NULLABLE_STRING = nullable(ByteBufCodecs.STRING_UTF8);

    static final StreamCodec<ByteBuf, byte[]> NULLABLE_BYTE_ARRAY = nullable(ByteBufCodecs.BYTE_ARRAY);

    static final StreamCodec<ByteBuf, List<String>> STRING_LIST = ByteBufCodecs.STRING_UTF8.apply(ByteBufCodecs.list());

    /** Wraps a codec so that null survives the trip: encoded as an empty optional. */
    static <V> StreamCodec<ByteBuf, V> nullable(StreamCodec<ByteBuf, V> codec) {
        StreamCodec<ByteBuf, Optional<V>> optional = ByteBufCodecs.optional(codec);
        return StreamCodec.of(
                (buf, value) -> optional.encode(buf, Optional.ofNullable(value)),
                buf -> optional.decode(buf).orElse(null));
    }
}
