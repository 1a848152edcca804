package com.dorlalix.network.payloads;

import net.minecraft.network.RegistryFriendlyByteBuf;
import net.minecraft.network.codec.ByteBufCodecs;
import net.minecraft.network.codec.StreamCodec;
import net.minecraft.network.protocol.common.custom.CustomPacketPayload;
import net.minecraft.resources.Identifier;

/**
 * Claims a vanity slug; an empty slug only queries the current claim. Answered with {@link
 * VanityClaimResultS2C}.
 */
public record VanityClaimC2S(String slug) implements CustomPacketPayload {

    public static final CustomPacketPayload.Type<VanityClaimC2S> TYPE = new CustomPacketPayload.Type<>(
            Identifier.fromNamespaceAndPath("dorlalix", "vanity_claim_c2s"));

    public static final StreamCodec<RegistryFriendlyByteBuf, VanityClaimC2S> CODEC =
            StreamCodec.composite(
                    ByteBufCodecs.STRING_UTF8, VanityClaimC2S::slug,
                    VanityClaimC2S::new);

    @Override
    public CustomPacketPayload.Type<VanityClaimC2S> type() {
        return TYPE;
    }
}
