package com.dorlalix.network.payloads;

import net.minecraft.network.RegistryFriendlyByteBuf;
import net.minecraft.network.codec.ByteBufCodecs;
import net.minecraft.network.codec.StreamCodec;
import net.minecraft.network.protocol.common.custom.CustomPacketPayload;
import net.minecraft.resources.Identifier;

/**
 * The support page closed after {@code viewSeconds} seconds.
 */
public record SupportCloseC2S(int viewSeconds) implements CustomPacketPayload {

    public static final CustomPacketPayload.Type<SupportCloseC2S> TYPE = new CustomPacketPayload.Type<>(
            Identifier.fromNamespaceAndPath("dorlalix", "support_close_c2s"));

    public static final StreamCodec<RegistryFriendlyByteBuf, SupportCloseC2S> CODEC =
            StreamCodec.composite(
                    ByteBufCodecs.VAR_INT, SupportCloseC2S::viewSeconds,
                    SupportCloseC2S::new);

    @Override
    public CustomPacketPayload.Type<SupportCloseC2S> type() {
        return TYPE;
    }
}
