package com.dorlalix.network.payloads;

import net.minecraft.network.RegistryFriendlyByteBuf;
import net.minecraft.network.codec.StreamCodec;
import net.minecraft.network.protocol.common.custom.CustomPacketPayload;
import net.minecraft.resources.Identifier;

/**
 * The player showed interest in vanity URLs. Carries nothing.
 */
public record VanityInterestC2S() implements CustomPacketPayload {

    public static final CustomPacketPayload.Type<VanityInterestC2S> TYPE = new CustomPacketPayload.Type<>(
            Identifier.fromNamespaceAndPath("dorlalix", "vanity_interest_c2s"));

    /** No fields: every instance is equal, so decoding hands back one shared value. */
    public static final StreamCodec<RegistryFriendlyByteBuf, VanityInterestC2S> CODEC =
            StreamCodec.unit(new VanityInterestC2S());

    @Override
    public CustomPacketPayload.Type<VanityInterestC2S> type() {
        return TYPE;
    }
}
