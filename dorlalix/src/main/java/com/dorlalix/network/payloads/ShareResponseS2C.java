package com.dorlalix.network.payloads;

import net.minecraft.network.RegistryFriendlyByteBuf;
import net.minecraft.network.codec.ByteBufCodecs;
import net.minecraft.network.codec.StreamCodec;
import net.minecraft.network.protocol.common.custom.CustomPacketPayload;
import net.minecraft.resources.Identifier;

/**
 * Answer to {@link RequestShareC2S}: the share code, viewer URL and expiry, or only {@code
 * error}.
 */
public record ShareResponseS2C(
        String code,
        String viewerUrl,
        long expiresAtEpochMillis,
        String error) implements CustomPacketPayload {

    public static final CustomPacketPayload.Type<ShareResponseS2C> TYPE = new CustomPacketPayload.Type<>(
            Identifier.fromNamespaceAndPath("dorlalix", "share_response_s2c"));

    public static final StreamCodec<RegistryFriendlyByteBuf, ShareResponseS2C> CODEC =
            StreamCodec.composite(
                    PayloadCodecs.NULLABLE_STRING, ShareResponseS2C::code,
                    PayloadCodecs.NULLABLE_STRING, ShareResponseS2C::viewerUrl,
                    ByteBufCodecs.LONG, ShareResponseS2C::expiresAtEpochMillis,
                    PayloadCodecs.NULLABLE_STRING, ShareResponseS2C::error,
                    ShareResponseS2C::new);

    @Override
    public CustomPacketPayload.Type<ShareResponseS2C> type() {
        return TYPE;
    }
}
