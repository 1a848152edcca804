package com.dorlalix.network.payloads;

import net.minecraft.network.RegistryFriendlyByteBuf;
import net.minecraft.network.codec.StreamCodec;
import net.minecraft.network.protocol.common.custom.CustomPacketPayload;
import net.minecraft.resources.Identifier;

/**
 * Restream state (STARTING / LIVE / STOPPED / FAILED) or an error text; either may be null.
 */
public record RestreamStatusS2C(String status, String error) implements CustomPacketPayload {

    public static final CustomPacketPayload.Type<RestreamStatusS2C> TYPE = new CustomPacketPayload.Type<>(
            Identifier.fromNamespaceAndPath("dorlalix", "restream_status_s2c"));

    public static final StreamCodec<RegistryFriendlyByteBuf, RestreamStatusS2C> CODEC =
            StreamCodec.composite(
                    PayloadCodecs.NULLABLE_STRING, RestreamStatusS2C::status,
                    PayloadCodecs.NULLABLE_STRING, RestreamStatusS2C::error,
                    RestreamStatusS2C::new);

    @Override
    public CustomPacketPayload.Type<RestreamStatusS2C> type() {
        return TYPE;
    }
}
